// Stand-in for Google Play services' GoogleAuthUtil, a sign-in service without Play services:
// any "com.google" account that AccountManager holds gets a made-up token.
package com.google.android.gms.auth;

import java.io.IOException;
import java.util.UUID;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

public class GoogleAuthUtil
{
    /**
     * scope is ignored, unlike Play services, which issues a token for that scope.
     */
    public static String getToken(Context context, String accountName, String scope)
            throws IOException, GoogleAuthException
    {
        if (accountName != null) {
            for (Account account : AccountManager.get(context).getAccountsByType("com.google")) {
                if (accountName.equals(account.name)) {
                    return "token-" + accountName + "-" + UUID.randomUUID();
                }
            }
        }
        throw new GoogleAuthException("BadUsername");
    }

    public static void invalidateToken(Context context, String token)
    {
    }
}
