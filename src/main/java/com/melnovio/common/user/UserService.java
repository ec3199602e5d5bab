package com.melnovio.common.user;

import com.tordevio.core.log.LogUtils;
import com.melnovio.common.api.error.ErrorConsumer;
import com.melnovio.common.api.error.ErrorWrapper;

/**
 * Background refresh of the user, e.g. after a purchase; failures are only logged.
 */
public class UserService {

    public void refreshUserInfo() {
        UserManager.getInstance().fetchUserInfo().subscribe(
                userInfo -> LogUtils.i("refreshUserInfo => " + userInfo),
                new ErrorConsumer() {
                    @Override
                    public void invoke(ErrorWrapper error) {
                        LogUtils.w("refreshUserInfo error => " + error);
                    }
                });
    }
}
