/*
 * Task that completes once, with either a result or an exception, and then drains its listener
 * queue. Completion fields are written under the lock, and delivery runs after the lock is
 * released. Adding a listener after completion triggers a delivery at once, so late listeners
 * still get called.
 */
package b.b.a.a.f;

import com.google.android.gms.common.internal.r;

import java.util.concurrent.Executor;

import javax.annotation.concurrent.GuardedBy;

final class h<TResult> extends b_2<TResult>
{
    private final Object a = new Object();
    private final g<TResult> b = new g<>();

    @GuardedBy("mLock")
    private boolean c;

    /**
     * Read only in c(), where a true value makes the task count as unsuccessful even if it
     * completed without an exception.
     */
    private volatile boolean d;

    @GuardedBy("mLock")
    private TResult e;

    @GuardedBy("mLock")
    private Exception f;

    /**
     * Must be called while holding the lock; it asserts through r.j that the task has not
     * completed, so d() and e() can each complete the task only once.
     */
    @GuardedBy("mLock")
    private final void h() {
        r.j(!this.c, "Task is already complete");
    }

    // Delivers to the listeners only if the task has already completed.
    private final void i()
    {
        synchronized (this.a) {
            if (!this.c) {
                return;
            }
        }
        this.b.a(this);
    }

    @Override
    public final b_2<TResult> a(Executor executor, a_2<TResult> listener) {
        // The listener is enqueued before the completion check, so it is reached either by a drain
        // already running or by this call.
        this.b.b(new d<TResult>(executor, listener));
        i();
        return this;
    }

    @Override
    public final Exception b() {
        synchronized (this.a) {
            return this.f;
        }
    }

    @Override
    public final boolean c() {
        synchronized (this.a) {
            // A task is successful only if it completed, d is false, and no exception was stored;
            // a task that has not completed yet returns false.
            return (this.c) && (!this.d) && (this.f == null);
        }
    }

    public final void d(Exception exception) {
        r.h(exception, "Exception must not be null");
        synchronized (this.a) {
            h();
            this.c = true;
            this.f = exception;
        }
        this.b.a(this);
    }

    public final void e(TResult result) {
        synchronized (this.a) {
            h();
            this.c = true;
            this.e = result;
        }
        this.b.a(this);
    }

    /**
     * Unlike d(), this returns false instead of asserting when the task is already complete, so
     * the first of several racing completions wins.
     */
    public final boolean f(Exception exception) {
        r.h(exception, "Exception must not be null");
        synchronized (this.a) {
            if (this.c) {
                return false;
            }
            this.c = true;
            this.f = exception;
        }
        this.b.a(this);
        return true;
    }

    public final boolean g(TResult result) {
        synchronized (this.a) {
            if (this.c) {
                return false;
            }
            this.c = true;
            this.e = result;
        }
        this.b.a(this);
        return true;
    }
}
