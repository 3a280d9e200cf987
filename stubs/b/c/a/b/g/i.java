package b.c.a.b.g;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/**
 * Stand-in (own code, not Google Play services) for the minified gms Task that the heartbeat
 * files name: a result computed once, handing on to java.util.concurrent.FutureTask.
 */
public class i<T> extends FutureTask<T> {

    i(Callable<T> callable) {
        super(callable);
    }
}
