/*
 * Producer-side handle over one task: it completes the task with a result or an exception, and the
 * boolean variants report whether completion took effect.
 */
package b.b.a.a.f;

public class c<TResult> {
    private final h<TResult> a = new h<>();

    public b_2<TResult> a() {
        return a;
    }

    public void b(Exception e) {
        a.d(e);
    }

    public void c(TResult taskResult) {
        a.e(taskResult);
    }

    public boolean d(Exception e) {
        return a.f(e);
    }

    public boolean e(TResult taskResult) {
        return a.g(taskResult);
    }
}
