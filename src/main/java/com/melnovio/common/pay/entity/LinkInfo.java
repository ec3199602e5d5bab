/*
 * Carries five link strings (signup, payment, account center, email verification, password reset)
 * as private fields. Each has a plain getter and setter and stays null until set. No validation or
 * equality logic is defined, so instances compare by identity.
 */
package com.melnovio.common.pay.entity;

import com.tordevio.core.entity.IEntity;

public class LinkInfo implements IEntity {
  private String signup;
  private String payment;
  private String account_center;
  private String verify_email;
  private String forget_password;

  public String getAccount_center() {
    return account_center;
  }

  public String getForget_password() {
    return forget_password;
  }

  public String getPayment() {
    return payment;
  }

  public String getSignup() {
    return signup;
  }

  public String getVerify_email() {
    return verify_email;
  }

  public void setAccount_center(String account_center) {
    this.account_center = account_center;
  }

  public void setForget_password(String forget_password) {
    this.forget_password = forget_password;
  }

  public void setPayment(String payment) {
    this.payment = payment;
  }

  public void setSignup(String signup) {
    this.signup = signup;
  }

  public void setVerify_email(String verify_email) {
    this.verify_email = verify_email;
  }
}
