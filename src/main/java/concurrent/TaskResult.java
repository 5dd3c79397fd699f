/*
 * Holds one value of any type, fixed at construction; callers cast it.
 */
package concurrent;

/**
 * The value that a Task hands to its listener.
 */
public class TaskResult {

  private final Object value;

  public TaskResult(Object value) {
    this.value = value;
  }

  public Object getValue() {
    return value;
  }
}
