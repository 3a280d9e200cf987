/*
 * Builds a version-2 JSON payload from stored entries, gzips and Base64-encodes it, and records
 * new entries, running both on a private single-thread executor. The static b() registers a
 * factory that builds the instance from the container. The package-private constructor takes every
 * collaborator directly, while the private one supplies a lambda that creates an l from context
 * and key, plus the executor. d() reads and g() writes through the l supplied by b_4, and both
 * hold this instance's monitor so a read-then-b() pass never interleaves with a write.
 */
package com.google.firebase.heartbeat;

import android.content.Context;
import android.util.Base64OutputStream;

import com.google.firebase.components.n;
import com.google.firebase.components.o;
import com.google.firebase.components.u;
import com.google.firebase.o.b_2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class g_2 implements j, k {

    private final b_2<l> b_4;

    private final Set<h> e;

    private final Executor f;

    private final b_2<com.google.firebase.q.i> d;

    private final Context c;

    private static final ThreadFactory a_5 = (Runnable runnable) -> new Thread(runnable, "heartbeat-information-executor");

    private g_2(Context context, String key, Set<h> set, b_2<com.google.firebase.q.i> infoProvider) {
        // Core size 0, maximum 1 and an unbounded queue mean at most one worker runs, tasks wait
        // in submission order, and the idle worker exits after 30 seconds.
        this(
                () -> new l(context, key),
                set,
                new ThreadPoolExecutor(
                        0,
                        1,
                        30L,
                        TimeUnit.SECONDS,
                        new LinkedBlockingQueue<>(),
                        a_5),
                infoProvider,
                context);
    }

    public static n<g_2> b() {
        return n.b(g_2.class, j.class, k.class).b(u.i(Context.class)).b(u.i(com.google.firebase.h.class)).b(u.k(h.class)).b(u.j(com.google.firebase.q.i.class)).e((o container) -> {
            return new g_2(
                    container.a(Context.class),
                    container.a(com.google.firebase.h.class).l(),
                    container.b(h.class),
                    container.c(com.google.firebase.q.i.class));
        }).c();
    }

    g_2(
            b_2<l> storageProvider, Set<h> set, Executor executor, b_2<com.google.firebase.q.i> infoProvider, Context context) {
        this.b_4 = storageProvider;
        this.e = set;
        this.f = executor;
        this.d = infoProvider;
        this.c = context;
    }

    private String d() throws IOException, JSONException {
        synchronized (this) {
            l storage = this.b_4.get();
            // Entries are read through c() before b() is called on the same l, and the JSON below
            // is built only from that list.
            List<m> entries = storage.c();
            storage.b();
            JSONArray array = new JSONArray();
            for (int index = 0; index < entries.size(); index++) {
                m entry = entries.get(index);
                JSONObject object = new JSONObject();
                object.put("agent", entry.c());
                // Each entry becomes {"agent": c(), "dates": [b()...]}, and an empty list still
                // yields "heartbeats": [].
                object.put("dates", new JSONArray(entry.b()));
                array.put(object);
            }
            JSONObject payload = new JSONObject();
            payload.put("heartbeats", array);
            payload.put("version", "2");
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            // URL-safe, unpadded, unwrapped Base64 of the gzipped JSON
            Base64OutputStream base64Stream =
                    new Base64OutputStream(byteStream, 11);
            // The nested catches close each stream on failure, attach any close error as
            // suppressed, and rethrow the original, as try-with-resources would.
            try {
                GZIPOutputStream gzipStream = new GZIPOutputStream(base64Stream);
                try {
                    gzipStream.write(payload.toString().getBytes("UTF-8"));
                } catch (Throwable error) {
                    try {
                        gzipStream.close();
                    } catch (Throwable closeError) {
                        error.addSuppressed(closeError);
                    }
                    throw error;
                }
                gzipStream.close();
            } catch (Throwable outerError) {
                try {
                    base64Stream.close();
                } catch (Throwable closeError) {
                    outerError.addSuppressed(closeError);
                }
                throw outerError;
            }
            // Closing gzip writes its trailer and closing Base64 flushes the last partial group,
            // so byteStream is read only after both; reading it earlier would give a truncated
            // string.
            base64Stream.close();
            return byteStream.toString("UTF-8");
        }
    }

    private Void g() {
        synchronized (this) {
            // Passes the current wall-clock milliseconds and the a() value from provider d to e()
            // on the l from b_4.
            this.b_4
                    .get()
                    .e(System.currentTimeMillis(), this.d.get().a());
        }
        return null;
    }

    @Override
    public b.c.a.b.g.i<String> a() {
        // When the context check fails, the result is b.c.a.b.g.l.e("") and the executor is not
        // used; otherwise d() is queued on f and runs off the caller's thread.
        return !a.e.f.h.a(this.c)
                ? b.c.a.b.g.l.e("")
                : b.c.a.b.g.l.c(this.f, () -> d());
    }

    public b.c.a.b.g.i<Void> j() {
        // With an empty set, or when the context check fails, both paths return
        // b.c.a.b.g.l.e(null) and e_2 is never queued.
        if (this.e.size() <= 0) {
            return b.c.a.b.g.l.e(null);
        }
        if (!a.e.f.h.a(this.c)) {
            return b.c.a.b.g.l.e(null);
        }
        return b.c.a.b.g.l.c(this.f, new e_2(this));
    }

    /**
     * Runs g() on the calling thread rather than through the executor.
     */
    public Void h() {
        g();
        return null;
    }
}
