/*
 * Adapts a VpnConnector2 to ErrorConsumer so connect errors reach its onConnectError; onNext and
 * onError are handed to ErrorDispatcher together with this consumer.
 */
package com.melnovio.common.connect.g;

import com.melnovio.common.api.error.ErrorConsumer;
import com.melnovio.common.api.error.ErrorDispatcher;
import com.melnovio.common.api.error.ErrorWrapper;

public final class ConnectCallback implements ErrorConsumer {
    private final VpnConnector2 target;

    public ConnectCallback(VpnConnector2 target) {
        this.target = target;
    }

    @Override
    public final void invoke(ErrorWrapper error) {
        try {
            // Anything onConnectError throws, checked or not, propagates unchanged instead of
            // being wrapped.
            target.onConnectError(error);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public void onNext(Object result) throws Exception {
        ErrorDispatcher.dispatchNext(this, result);
    }

    @Override
    public void onError(Throwable throwable) throws Exception {
        ErrorDispatcher.dispatchError(this, throwable);
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is erased at runtime, so the original throwable is thrown; the RuntimeException
        // return type only lets callers write throw sneakyThrow(...).
        throw (T) thrown;
    }
}
