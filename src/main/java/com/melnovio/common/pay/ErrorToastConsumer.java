/*
 * Shows an error's message as a toast; the shared INSTANCE handles errors from the user-info fetch
 * that buySubscription in PayManager waits on.
 */
package com.melnovio.common.pay;

import com.tordevio.core.util.ToastUtils;
import com.melnovio.common.api.error.ErrorConsumer;
import com.melnovio.common.api.error.ErrorWrapper;

/**
 * 充值支付相关的Error处理.  通用的Error 处理是一样的
 */
public final class ErrorToastConsumer implements ErrorConsumer {

    public static final ErrorToastConsumer INSTANCE = new ErrorToastConsumer();

    @Override
    public void accept(ErrorWrapper errorWrapper) {
        ToastUtils.show(errorWrapper.getMessage());
    }
}
