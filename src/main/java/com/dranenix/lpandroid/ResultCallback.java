/*
 * Handles a string result, or null, expected to hold two locally encrypted parts joined by "|". It
 * decrypts them as username and password, then either verifies them against the stored key hash,
 * running onSuccess if they match, or logs in with them. A malformed result or a failed
 * verification posts a SaveSiteRunnable on the UI handler.
 */
package com.dranenix.lpandroid;

import android.content.Context;

import com.dranenix.VaultClient;

final class ResultCallback extends StringCallbackTask {
    final LP activity;
    final boolean verify;
    final Runnable onSuccess;
    final Context context;
    final Runnable onFailure;
    final boolean autoLogin;

    ResultCallback(LP lp, boolean v, Runnable run, Context ctx, Runnable run1, boolean b) {
        activity = lp;
        verify = v;
        onSuccess = run;
        context = ctx;
        onFailure = run1;
        autoLogin = b;
    }

    @Override
    final void onResult(String result) {
        boolean fail;

        if(result != null && result.indexOf("|") != -1) {
            String[] parts = result.split("\\|");

            // For example, "a|b" proceeds, while "a|b|c" gives three parts and "a|" gives only one
            // because split drops trailing empty strings, so both fail.
            if(parts.length != 2)
                fail = true;
            else {
                String userName = activity.decryptLocal(parts[0]);
                String password = activity.decryptLocal(parts[1]);

                fail = false;

                if(verify) {
                    fail = !VaultClient.current.verifyKeyHash(userName, password);

                    if(!fail && onSuccess != null) {
                        onSuccess.run();
                    }
                } else
                    activity.login(userName, password, 0);
            }
        } else
            fail = true;

        if(fail) {
            activity.getUiHandler().post(new SaveSiteRunnable(this));
        }
    }
}
