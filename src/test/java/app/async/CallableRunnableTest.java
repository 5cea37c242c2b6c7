/*
 * Checks that CallableRunnable hands a callable's outcome to a ResultCallback whose two methods
 * only store into this test's fields. The success case runs on its own thread; the failure case
 * calls run() directly.
 */
package app.async;

import static org.junit.Assert.*;

import java.io.IOException;

import org.junit.Test;

public class CallableRunnableTest {
    Object result;
    Exception error;

    ResultCallback callback = new ResultCallback() {
        public void setResult(Object r) { result = r; }
        public void setException(Exception e) { error = e; }
    };

    @Test
    public void resultOrExceptionReachesCallback() throws Exception {
        Thread t = new Thread(new CallableRunnable(callback, () -> "done"));
        t.start();
        t.join();
        assertEquals("done", result);
        assertNull(error);

        // Cleared so the final assertNull shows the failing run never called setResult.
        result = null;
        IOException fail = new IOException("x");
        new CallableRunnable(callback, () -> { throw fail; }).run();
        assertSame(fail, error);
        assertNull(result);
    }
}
