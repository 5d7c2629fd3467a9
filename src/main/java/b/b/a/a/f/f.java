/*
 * Callback that each queued listener implements to learn that a task completed.
 */
package b.b.a.a.f;

interface f<TResult> {
    void a(b_2<TResult> task);
}
