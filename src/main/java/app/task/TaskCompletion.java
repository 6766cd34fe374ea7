/*
 * Holds a Task that is completed at most once. trySetException sets the completion under the
 * task's lock and notifies listeners after releasing it. The callback constructor registers a
 * listener on the callback's target task, run on ExportEvent.executor.
 */
package app.task;

import callbacks.CountDownCallback;
import checks.Preconditions;

public final class TaskCompletion {
    public final Task source;

    public TaskCompletion() {
        this.source = new Task();
    }

    public TaskCompletion(CountDownCallback callback) {
        this();
        CountDownCallback countDown = new CountDownCallback(5, this);
        callback.getClass();
        CountDownCallback wrapped = new CountDownCallback(2, countDown);
        Executor executor = ExportEvent.executor;
        Task task = (Task) callback.target;
        task.getClass();
        TaskListener listener = new TaskListener(executor, wrapped);
        task.listeners.add(listener);
        task.flushIfComplete();
    }

    public final boolean trySetException(Exception exc) {
        Task task = this.source;
        task.getClass();
        Preconditions.checkNotNull("Exception must not be null", exc);
        synchronized (task.lock) {
            // The first completion wins; later calls return false and keep the earlier exception.
            if (task.complete) {
                return false;
            }
            task.complete = true;
            task.exception = exc;
        }
        task.listeners.flush(task);
        return true;
    }
}
