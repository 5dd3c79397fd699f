/*
 * Delivers a stored TaskResult to its Task's listener, checking and calling it while holding the
 * task's lock.
 */
package concurrent;

final class CallbackRunnable implements Runnable {

  CallbackRunnable(Task task, TaskResult result) {
    this.owner = task;
    this.result = result;
  }

  final Task owner;

  final TaskResult result;

  @Override
  public final void run() {
    synchronized (Task.getLock(this.owner)) {
        if (Task.getListener(owner) != null) {
          Task.getListener(owner).onResult(this.result);
        }
    }
  }
}
