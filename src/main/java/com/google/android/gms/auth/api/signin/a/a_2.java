/*
 * Process-wide store that reads a saved sign-in account from the app's shared preferences. The
 * single instance is created lazily under a static lock, and each preference read goes through an
 * instance lock. Looking up the default account first reads an account id stored under a fixed
 * key, then reads the JSON stored under a key built from that id, and parses it. A missing or
 * empty id, missing JSON, or a parse failure each yields null.
 */
package com.google.android.gms.auth.api.signin.a;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.internal.r;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.annotation.Nullable;
import javax.annotation.concurrent.GuardedBy;

import org.json.JSONException;

public class a_2
{

    @GuardedBy("sLk")
    private static a_2 b;
    private static final Lock a = new ReentrantLock();

    private final Lock c = new ReentrantLock();

    @GuardedBy("mLk")
    private final SharedPreferences d;

    private a_2(Context context)
    {
        d = context.getSharedPreferences("com.google.android.gms.signin", 0);
    }

    public static a_2 a(Context context)
    {
        r.g(context);
        a.lock();
        try{
            if (b == null) {
                // The application context is used here, so the singleton does not keep a reference
                // to whatever shorter-lived context the caller passed in.
                b = new a_2(context.getApplicationContext());
            }
            a_2 store = b;
            return store;
        } finally {
            a.unlock();
        }
    }

    // Builds a preference key of the form "prefix:suffix".
    private static String c(String prefix, String field) {
        // For example, the prefix googleSignInAccount and the id 42 give the key
        // googleSignInAccount:42.
        return new StringBuilder(String.valueOf(prefix).length() + 1 + String.valueOf(field).length()).append(prefix).append(":").append(field).toString();
    }

    @Nullable
    private final GoogleSignInAccount d(String accountId)
    {
        if (TextUtils.isEmpty(accountId)) {
            return null;
        }
        String json = e(c("googleSignInAccount", accountId));
        if (json != null) {
            try
            {
                GoogleSignInAccount account = GoogleSignInAccount.t(json);
                return account;
            } catch (JSONException e) {}
        }
        return null;
    }

    @Nullable
    private final String e(String key)
    {
        this.c.lock();
        try {
            String str = this.d.getString(key, null);
            return str;
        } finally {
            this.c.unlock();
        }
    }

    @Nullable
    public GoogleSignInAccount b() {
        return d(e("defaultGoogleSignInAccount"));
    }
}
