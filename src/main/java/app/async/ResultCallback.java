/*
 * Package-private, so only classes in app.async can implement or call it.
 */
package app.async;

/**
 * Receives what a CallableRunnable's callable returned, or the exception it threw.
 */
interface ResultCallback {
    void setResult(Object result);

    void setException(Exception e);
}
