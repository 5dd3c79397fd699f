/*
 * Delivers a result to a listener on the main thread: setResult posts a CallbackRunnable to
 * MainThreadExecutor, and the listener is read when that runs, not when the result is set. getLock
 * and getListener let code in the package reach the lock and listener.
 */
package concurrent;

import java.util.concurrent.Executor;

/**
 * A unit of work whose result reaches its listener on the main thread.
 */
public class Task {

  public interface Listener {
    void onResult(TaskResult result);
  }

  private final Object lock = new Object();

  private final Executor executor = new MainThreadExecutor();

  private Listener listener;

  public void setListener(Listener listener) {
    synchronized (lock) {
      this.listener = listener;
    }
  }

  /** Hands the result on; the listener set at delivery time gets it on the main thread. */
  public void setResult(TaskResult result) {
    executor.execute(new CallbackRunnable(this, result));
  }

  static Object getLock(Task task) {
    return task.lock;
  }

  static Listener getListener(Task task) {
    return task.listener;
  }
}
