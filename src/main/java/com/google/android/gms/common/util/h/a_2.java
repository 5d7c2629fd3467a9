/*
 * Executor that runs each task by posting it to a handler bound to the given looper's thread.
 */
package com.google.android.gms.common.util.h;

import android.os.Handler;
import android.os.Looper;

import b.b.a.a.d.b.d;

import java.util.concurrent.Executor;

public class a_2
        implements Executor
{
    private final Handler a;

    public a_2(Looper looper)
    {
        this.a = new d(looper);
    }

    @Override
    public void execute(Runnable task)
    {
        this.a.post(task);
    }
}
