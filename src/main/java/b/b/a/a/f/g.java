/*
 * Holds the listeners waiting on one task and drains them in the order they were added, removing
 * each one before it is called.
 */
package b.b.a.a.f;

import java.util.ArrayDeque;
import java.util.Queue;

import javax.annotation.concurrent.GuardedBy;

final class g<TResult>
{
    private final Object a = new Object();

    @GuardedBy("mLock")
    private Queue<f<TResult>> b;

    @GuardedBy("mLock")
    private boolean c;

    // Delivers the task to all queued listeners; re-entrant calls return at once.
    public final void a(b_2<TResult> task)
    {
        synchronized (this.a) {
            if (this.b == null || this.c) {
                return;
            }
            // While this flag is set, other callers return early, and the running drain's poll
            // loop still picks up listeners added in the meantime.
            this.c = true;
        }

        f<TResult> listener;
        for (;;)
        {
            synchronized (this.a) {
                listener = this.b.poll();
                if (listener == null) {
                    this.c = false;
                    return;
                }
            }
            // The listener is called outside the lock, so a slow listener does not block other
            // threads that are adding listeners.
            listener.a(task);
        }
    }

    public final void b(f<TResult> listener) {
        synchronized (this.a) {
            // The queue is created on the first listener, so a delivery attempted before then
            // returns at once.
            if (this.b == null) {
                this.b = new ArrayDeque<f<TResult>>();
            }
            this.b.add(listener);
        }
    }
}
