/*
 * Keeps the current user in memory and in prefs. The constructor reloads the last saved JSON,
 * fetchUserInfo() replaces both copies with each user the API returns, and the getters read the
 * volatile field. Without a user, the id is 0, the user is not logged in, not VIP and not
 * email-verified.
 */
package com.melnovio.common.user;

import com.tordevio.core.util.JsonUtils;
import com.tordevio.core.util.PrefsUtils;
import com.melnovio.common.api.AdApi;
import com.melnovio.common.user.entity.UserInfo;

import io.reactivex.Observable;

/**
 * The current user, fetched from the API and kept in prefs so the id survives a restart.
 */
public class UserManager {
    private static final String KEY_USER_INFO = "KEY_USER_INFO";
    private static volatile UserManager instance;
    private volatile UserInfo userInfo;
    private final UserService userService = new UserService();

    private UserManager() {
        // Only the double-checked getInstance() calls this constructor, so prefs are read once per
        // process.
        userInfo = JsonUtils.fromJson(PrefsUtils.get(KEY_USER_INFO, ""), UserInfo.class);
    }

    public static UserManager getInstance() {
        if (instance == null) {
            synchronized (UserManager.class) {
                if (instance == null) {
                    instance = new UserManager();
                }
            }
        }
        return instance;
    }

    public Observable<UserInfo> fetchUserInfo() {
        // doOnNext runs only as items arrive, so nothing is stored until a caller subscribes, and
        // a failed fetch leaves the saved user in place.
        return AdApi.getInstance().getUserInfo().doOnNext(info -> {
            userInfo = info;
            PrefsUtils.put(KEY_USER_INFO, JsonUtils.toJson(info));
        });
    }

    /**
     * 0 until a user is known.
     */
    public int getUserId() {
        // The volatile field is read once, so the null check and the id come from the same object
        // even if a fetch lands in between.
        UserInfo info = userInfo;
        return info != null ? info.user_id : 0;
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }

    public boolean isLogin() {
        return getUserId() > 0;
    }

    public boolean isVip() {
        UserInfo info = userInfo;
        return info != null && info.is_vip;
    }

    public boolean isEmailVerified() {
        UserInfo info = userInfo;
        return info != null && info.email_verified;
    }

    public UserService getUserService() {
        return userService;
    }
}
