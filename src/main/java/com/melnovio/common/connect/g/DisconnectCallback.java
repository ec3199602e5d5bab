/*
 * Adapts a VpnConnector2 to ErrorConsumer for disconnect errors, routing them through the static
 * VpnConnector2.handleDisconnectError; onNext and onError go to ErrorDispatcher.
 */
package com.melnovio.common.connect.g;

import com.melnovio.common.api.error.ErrorConsumer;
import com.melnovio.common.api.error.ErrorDispatcher;
import com.melnovio.common.api.error.ErrorWrapper;

public final class DisconnectCallback implements ErrorConsumer {
    private final VpnConnector2 target;

    public DisconnectCallback(VpnConnector2 target) {
        this.target = target;
    }

    @Override
    public final void invoke(ErrorWrapper error) {
        // There is no catch here, so unchecked exceptions from the handler propagate as they are.
        VpnConnector2.handleDisconnectError(target, error);
    }

    @Override
    public void onNext(Object result) throws Exception {
        ErrorDispatcher.dispatchNext(this, result);
    }

    @Override
    public void onError(Throwable throwable) throws Exception {
        ErrorDispatcher.dispatchError(this, throwable);
    }
}
