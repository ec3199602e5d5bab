/*
 * Shows an error's message as a toast; the shared INSTANCE is the error handler for the official
 * payment fetch in PayManager's requestOfficialPayment.
 */
package com.melnovio.common.pay;

import com.tordevio.core.util.ToastUtils;
import com.melnovio.common.api.error.ErrorConsumer;
import com.melnovio.common.api.error.ErrorWrapper;

/**
 * 充值支付相关的Error处理.  通用的Error 处理是一样的
 */
public final class ChargeErrorToastConsumer implements ErrorConsumer {

    public static final ChargeErrorToastConsumer INSTANCE = new ChargeErrorToastConsumer();

    @Override
    public void accept(ErrorWrapper errorWrapper) {
        ToastUtils.show(errorWrapper.getMessage());
    }
}
