/*
 * Checks that Task hands a result set on any thread to its listener on the main thread, and only
 * to a listener that is still set when delivery runs.
 */
package concurrent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TaskTest {

    @Test
    public void resultReachesListenerOnMainThread() throws Exception {
        Task task = new Task();
        TaskResult[] got = new TaskResult[1];
        Thread[] thread = new Thread[1];
        task.setListener(result -> {
            got[0] = result;
            thread[0] = Thread.currentThread();
        });
        Thread worker = new Thread(() -> task.setResult(new TaskResult("done")));
        worker.start();
        worker.join();
        // The worker has finished, yet nothing has arrived, so setResult only posts, and delivery
        // waits for the main looper.
        assertNull(got[0]);

        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("done", got[0].getValue());
        assertSame(Looper.getMainLooper().getThread(), thread[0]);
    }

    @Test
    public void noListenerNoDelivery() {
        Task task = new Task();
        TaskResult[] got = new TaskResult[1];
        task.setListener(result -> got[0] = result);
        task.setResult(new TaskResult(1));
        // Clearing the listener before the looper runs drops the posted result, so the listener is
        // read at delivery, not when setResult is called.
        task.setListener(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(got[0]);
    }
}
