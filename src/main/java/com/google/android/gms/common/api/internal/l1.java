/*
 * Handles incoming results under a private lock, branching on result.j().m(). In one branch, when
 * field a is set, the result is wrapped in an m1 and submitted through g1.a(). In the other, the
 * result's status is recorded and the result is released.
 */
package com.google.android.gms.common.api.internal;

import android.util.Log;

import com.google.android.gms.common.api.Status;

import java.lang.ref.WeakReference;

import javax.annotation.concurrent.GuardedBy;

public final class l1<R extends com.google.android.gms.common.api.i> extends com.google.android.gms.common.api.m<R>
        implements com.google.android.gms.common.api.j<R>
{
    com.google.android.gms.common.api.l<? super R, ? extends com.google.android.gms.common.api.i> a;
    private volatile com.google.android.gms.common.api.k<? super R> b;
    /**
     * Lock object guarding d and the checks on a and b.
     */
    private final Object c = new Object();
    private Status d;

    WeakReference<com.google.android.gms.common.api.f> e;
    n1 f;

    /**
     * Releases results that implement h by calling their a(). A RuntimeException from that call is
     * logged with the result's text and swallowed, so a failed release never stops the caller.
     */
    static void c(com.google.android.gms.common.api.i result)
    {
        if ((result instanceof com.google.android.gms.common.api.h)) {
            try {
                ((com.google.android.gms.common.api.h)result).a();
            } catch (RuntimeException e) {
                String valueOf = String.valueOf(result);
                // The builder's capacity is the result text's length plus 18, the length of
                // "Unable to release ".
                Log.w("TransformedResultImpl", new StringBuilder(valueOf.length() + 18).append("Unable to release ").append(valueOf).toString(), e);
            }
        }
    }

    @GuardedBy("mSyncToken")
    private final boolean e() {
        // e holds the client only weakly, so a collected client makes this check false.
        com.google.android.gms.common.api.f apiClient = this.e.get();
        return (this.b != null) && (apiClient != null);
    }

    private final void h(Status status) {
        synchronized (this.c) {
            this.d = status;
            j(this.d);
        }
    }

    private final void j(Status status) {
        synchronized (this.c) {
            if (this.a != null) {
                throw null;
            }
            if (e()) {
                throw null;
            }
        }
    }

    @Override
    public final void a(R result) {
        synchronized (this.c) {
            if (result.j().m()) {
                if (this.a != null) {
                    g1.a().submit(new m1(this, result));
                } else if (e()) {
                    throw null;
                }
            }
            else {
                // The status is stored in d first; the result is released by c only afterwards.
                h(result.j());
                c(result);
            }
        }
    }

    final void d() {
    }
}
