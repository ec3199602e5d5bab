/*
 * Holds one order record as a serializable data object: mostly public fields, with created_at_time
 * the only private one, and a getter and setter for each field. The item is referenced both by
 * goods_id and by a full GoodsInfo, and nothing here keeps the two in step. equals and hashCode
 * are not overridden, so two orders compare by identity.
 */
package com.melnovio.common.pay.entity;

import com.tordevio.core.entity.IEntity;

import java.io.Serializable;

public class OrderInfo implements Serializable, IEntity {

  /**
   * amount and unit_price are ints, so they cannot hold fractional prices, unlike the double
   * prices in GoodsInfo.
   */
  public int amount;
  public int charge_id;
  /**
   * created_at is kept as text and created_at_time as a separate long; neither is derived from the
   * other here.
   */
  public String created_at;
  private long created_at_time;
  public int goods_id;
  /**
   * Serialising an order also serialises this GoodsInfo, so GoodsInfo has to remain Serializable.
   */
  public GoodsInfo goods;

  public String goods_name;
  public int id;
  public String nickname;
  public String order_no;
  public int quantity;
  public String state;
  public int unit_price;
  public int user_id;

  public int getAmount() {
    return amount;
  }

  public int getCharge_id() {
    return charge_id;
  }

  public String getCreated_at() {
    return created_at;
  }

  public long getCreated_at_time() {
    return created_at_time;
  }

  public GoodsInfo getGoods() {
    return goods;
  }

  public int getGoods_id() {
    return goods_id;
  }

  public String getGoods_name() {
    return goods_name;
  }

  public int getId() {
    return id;
  }

  public String getNickname() {
    return nickname;
  }

  public String getOrder_no() {
    return order_no;
  }

  public int getQuantity() {
    return quantity;
  }

  public String getState() {
    return state;
  }

  public int getUnit_price() {
    return unit_price;
  }

  public int getUser_id() {
    return user_id;
  }

  public void setAmount(int amount) {
    this.amount = amount;
  }

  public void setCharge_id(int charge_id) {
    this.charge_id = charge_id;
  }

  public void setCreated_at(String created_at) {
    this.created_at = created_at;
  }

  public void setCreated_at_time(long created_at_time) {
    this.created_at_time = created_at_time;
  }

  public void setGoods(GoodsInfo goods) {
    this.goods = goods;
  }

  public void setGoods_id(int goods_id) {
    this.goods_id = goods_id;
  }

  public void setGoods_name(String goods_name) {
    this.goods_name = goods_name;
  }

  public void setId(int id) {
    this.id = id;
  }

  public void setNickname(String nickname) {
    this.nickname = nickname;
  }

  public void setOrder_no(String order_no) {
    this.order_no = order_no;
  }

  public void setQuantity(int quantity) {
    this.quantity = quantity;
  }

  public void setState(String state) {
    this.state = state;
  }

  public void setUnit_price(int unit_price) {
    this.unit_price = unit_price;
  }

  public void setUser_id(int user_id) {
    this.user_id = user_id;
  }
}
