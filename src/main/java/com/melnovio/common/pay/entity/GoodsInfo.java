/*
 * Describes one purchasable item as a serializable data holder, with public catalogue fields (ids,
 * prices, texts, day counts) next to private price strings and UI flags that are reached through
 * getters and setters. equals and hashCode look only at id, name, the two double prices,
 * service_days and ads_free_days. Two items with the same core data therefore compare equal even
 * when their localized prices, discount or selection state differ.
 */
package com.melnovio.common.pay.entity;

import com.tordevio.core.entity.IEntity;

import java.io.Serializable;

public class GoodsInfo implements Serializable, IEntity {
  public int id;
  public String google_product_id;
  public double regular_price;
  public double present_price;
  public String name;
  public String description;
  public String en_name;
  public String icon_url;
  /**
   * type is a free-form string, and nothing in this class checks it against a fixed set of values.
   */
  public String type;
  public int service_days;
  public int sold_quantity;
  public int ads_free_days;
  public int related_good_id;

  /**
   * Price details are kept as raw strings and never parsed here; each stays null until its setter
   * runs.
   */
  private String google_price;
  private String exchange_src;
  private String exchange_price;
  private String local_price;
  private String price_currency_code;

  /**
   * These five fields and the price strings above are left out of equals and hashCode. Calling
   * setSelect or setRecommend on an item held in a HashSet or used as a HashMap key therefore does
   * not move it.
   */
  private String gp_price;
  private int discount;
  private double sub_price;
  private boolean isSelect;
  private boolean recommend;

  /**
   * The doubles are compared with !=, so prices must match exactly. name may be null on either
   * side, and two nulls count as equal. Because the check uses instanceof, subclasses are
   * accepted.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof GoodsInfo)) return false;

    GoodsInfo goodsInfo = (GoodsInfo) o;

    if (id != goodsInfo.id) return false;
    if (regular_price != goodsInfo.regular_price) return false;
    if (present_price != goodsInfo.present_price) return false;
    if (service_days != goodsInfo.service_days) return false;
    if (ads_free_days != goodsInfo.ads_free_days) return false;
    return name != null ? name.equals(goodsInfo.name) : goodsInfo.name == null;
  }

  /**
   * Folds the same fields as equals with the usual 31 multiplier, but adds each double price to
   * the running int and truncates back to int. Example: id 3 and a null name give 93. A
   * regular_price of 9.99 then gives (int)(2883 + 9.99) = 2892, and a present_price of 4.99 gives
   * (int)(89652 + 4.99) = 89656.
   */
  @Override
  public int hashCode() {
    int result = id;
    result = 31 * result + (name != null ? name.hashCode() : 0);
    result = (int) (31 * result + regular_price);
    result = (int) (31 * result + present_price);
    result = 31 * result + service_days;
    result = 31 * result + ads_free_days;
    return result;
  }


  public int getAds_free_days() {
    return ads_free_days;
  }

  public String getDescription() {
    return description;
  }

  public int getDiscount() {
    return discount;
  }

  public String getEn_name() {
    return en_name;
  }

  public String getExchange_price() {
    return exchange_price;
  }

  public String getExchange_src() {
    return exchange_src;
  }

  public String getGoogle_price() {
    return google_price;
  }

  public String getGoogle_product_id() {
    return google_product_id;
  }

  public String getGp_price() {
    return gp_price;
  }

  public String getIcon_url() {
    return icon_url;
  }

  public int getId() {
    return id;
  }

  public String getLocal_price() {
    return local_price;
  }

  public String getName() {
    return name;
  }

  public double getPresent_price() {
    return present_price;
  }

  public String getPrice_currency_code() {
    return price_currency_code;
  }

  public double getRegular_price() {
    return regular_price;
  }

  public int getRelated_good_id() {
    return related_good_id;
  }

  public int getService_days() {
    return service_days;
  }

  public int getSold_quantity() {
    return sold_quantity;
  }

  public double getSub_price() {
    return sub_price;
  }

  public String getType() {
    return type;
  }

  public boolean isRecommend() {
    return recommend;
  }

  /**
   * The accessors for isSelect are named isSelect and setSelect, so bean tools see a property
   * called select.
   */
  public boolean isSelect() {
    return isSelect;
  }

  public void setAds_free_days(int ads_free_days) {
    this.ads_free_days = ads_free_days;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public void setDiscount(int discount) {
    this.discount = discount;
  }

  public void setEn_name(String en_name) {
    this.en_name = en_name;
  }

  public void setExchange_price(String exchange_price) {
    this.exchange_price = exchange_price;
  }

  public void setExchange_src(String exchange_src) {
    this.exchange_src = exchange_src;
  }

  public void setGoogle_price(String google_price) {
    this.google_price = google_price;
  }

  public void setGoogle_product_id(String google_product_id) {
    this.google_product_id = google_product_id;
  }

  public void setGp_price(String gp_price) {
    this.gp_price = gp_price;
  }

  public void setIcon_url(String icon_url) {
    this.icon_url = icon_url;
  }

  public void setId(int id) {
    this.id = id;
  }

  public void setLocal_price(String local_price) {
    this.local_price = local_price;
  }

  public void setName(String name) {
    this.name = name;
  }

  public void setPresent_price(double present_price) {
    this.present_price = present_price;
  }

  public void setPrice_currency_code(String price_currency_code) {
    this.price_currency_code = price_currency_code;
  }

  public void setRecommend(boolean recommend) {
    this.recommend = recommend;
  }

  public void setRegular_price(double regular_price) {
    this.regular_price = regular_price;
  }

  public void setRelated_good_id(int related_good_id) {
    this.related_good_id = related_good_id;
  }

  public void setSelect(boolean select) {
    isSelect = select;
  }

  public void setService_days(int service_days) {
    this.service_days = service_days;
  }

  public void setSold_quantity(int sold_quantity) {
    this.sold_quantity = sold_quantity;
  }

  public void setSub_price(double sub_price) {
    this.sub_price = sub_price;
  }

  public void setType(String type) {
    this.type = type;
  }
}
