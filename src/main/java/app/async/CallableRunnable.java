/*
 * Wraps a Callable as a Runnable: run calls it once and passes its result, or any Exception it
 * throws, to the ResultCallback.
 */
package app.async;

import java.util.concurrent.Callable;

final class CallableRunnable implements Runnable {
    private final ResultCallback callback;

    private final Callable callable;

    CallableRunnable(ResultCallback resultCallback, Callable callable) {
        callback = resultCallback;
        this.callable = callable;
    }

    @Override
    public final void run() {
        try {
            Object result = callable.call();
            callback.setResult(result);
        } catch (Exception e) {
            callback.setException(e);
        }
    }
}
