/*
 * Pairs one completion listener with the executor it runs on; when notified, it hands the task to
 * that executor unless the listener field is already null.
 */
package b.b.a.a.f;

import java.util.concurrent.Executor;

import javax.annotation.concurrent.GuardedBy;

final class d<TResult> implements f<TResult>
{
    private final Executor a;

    final Object b = new Object();

    @GuardedBy("mLock")
    a_2<TResult> c;

    public d(Executor executor, a_2<TResult> listener) {
        this.a = executor;
        this.c = listener;
    }

    @Override
    public final void a(b_2<TResult> task) {
        synchronized (this.b) {
            if (this.c == null) {
                return;
            }
        }
        this.a.execute(new e(this, task));
    }
}
