package b.b.a.a.f;

import java.util.concurrent.Executor;

public abstract class b_2<TResult>
{
    // Registers a listener that is run on the executor once the task completes.
    public abstract b_2<TResult> a(Executor executor, a_2<TResult> listener);

    // Returns the exception the task failed with, or null.
    public abstract Exception b();

    // True if the task completed without an exception.
    public abstract boolean c();
}
