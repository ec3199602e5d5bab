/*
 * Response carrying a goods list, which is null until assigned, plus string constants for the
 * goods kinds subscription, boost service and sponsor.
 */
package com.melnovio.common.pay.entity;

import com.melnovio.common.api.base.BaseResponse;

import java.util.List;

public class GoodListInfo extends BaseResponse {

  public interface GoodsType {
    String subscription = "subscription";
    String boostService = "boost_service";
    String sponsor = "sponsor";
  }

  public List<GoodsInfo> goods;

}
