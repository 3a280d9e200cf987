package b.c.a.b.g;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

/**
 * Stand-in (own code, not Google Play services) for the minified gms Tasks that the heartbeat
 * files name: a task already done, or one that runs on an executor.
 */
public final class l {

    private l() {
    }

    /** A task completed with the result (Tasks.forResult). */
    public static <T> i<T> e(final T result) {
        i<T> task = new i<T>(() -> result);
        task.run();
        return task;
    }

    /** A task that runs the callable on the executor (Tasks.call). */
    public static <T> i<T> c(Executor executor, Callable<T> callable) {
        i<T> task = new i<T>(callable);
        executor.execute(task);
        return task;
    }
}
