/*
 * Thread factory that builds threads through the platform default factory and names each thread
 * with the given name followed by a bracketed counter.
 */
package com.google.android.gms.common.util.h;

import com.google.android.gms.common.internal.r;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class b_2
        implements ThreadFactory
{
    private final String a;
    private final int b;
    private final AtomicInteger c = new AtomicInteger();
    private final ThreadFactory d = Executors.defaultThreadFactory();

    public b_2(String name)
    {
        this(name, 0);
    }

    @Override
    public Thread newThread(Runnable runnable)
    {
        Thread thread = this.d.newThread(new c(runnable, 0));
        String name = this.a;
        // The counter starts at 0, so with the name worker the first thread is worker[0] and the
        // next is worker[1].
        int threadNum = this.c.getAndIncrement();
        // A capacity of name length plus 13 fits the two brackets and up to 11 characters of an
        // int, such as -2147483648.
        thread.setName(new StringBuilder(String.valueOf(name).length() + 13).append(name).append("[").append(threadNum).append("]").toString());
        return thread;
    }

    private b_2(String name, int priority)
    {
        this.a = r.h(name, "Name must not be null");
        this.b = 0;
    }
}
