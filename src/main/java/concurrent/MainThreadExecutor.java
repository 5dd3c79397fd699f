/*
 * Executor that posts each command to the Android main thread's message queue, so execute returns
 * before the command runs.
 */
package concurrent;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

final class MainThreadExecutor implements Executor {

        public MainThreadExecutor() {
            handler = new Handler(Looper.getMainLooper());
        }

        private final Handler handler;

        @Override
        public final void execute(Runnable command) {
            handler.post(command);
        }
}
