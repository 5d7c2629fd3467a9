/*
 * Runnable handed to the executor; under the wrapper's lock, it calls the listener with the task
 * if one is still set.
 */
package b.b.a.a.f;

final class e implements Runnable
{
    private final d c;
    private final b_2 b_4;

    e(d wrapper, b_2 task) {
        this.c = wrapper;
        this.b_4 = task;
    }

    @Override
    public final void run() {
        synchronized (this.c.b) {
            if (this.c.c != null) {
                this.c.c.a(this.b_4);
            }
        }
    }
}
