package com.melnovio.common.user.entity;

import com.melnovio.common.api.base.BaseResponse;

/**
 * The user the server registered or logged in for this device.
 */
public class UserInfo extends BaseResponse {
    public int user_id;
    public boolean subscribed;
    public boolean is_vip;
    public boolean email_verified;

    @Override
    public String toString() {
        return "UserInfo{user_id=" + user_id + ", subscribed=" + subscribed + ", is_vip=" + is_vip
                + ", email_verified=" + email_verified + '}';
    }
}
