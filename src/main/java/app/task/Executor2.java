/*
 * Runs a value-producing Task and returns its result.
 */
package app.task;

public interface Executor2 {
  interface Task<T> {
    T compute();
  }

  <T> T execute(Task<T> task);
}
