package b.b.a.a.f;

// Called once the given task has completed.
public interface a_2<TResult> {
    public void a(b_2<TResult> task);
}
