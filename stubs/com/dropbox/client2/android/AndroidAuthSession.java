// Stand-in for the Dropbox Android SDK v1: a session whose sign-in opens AuthActivity and then
// hands out a generated token pair (the local-folder DropboxAPI does not check tokens).
package com.dropbox.client2.android;

import java.math.BigInteger;
import java.security.SecureRandom;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;

public class AndroidAuthSession implements Session
{
    private static final SecureRandom RANDOM = new SecureRandom();

    private AccessTokenPair accessTokenPair;
    private boolean loginPending;

    /**
     * Both arguments are dropped here, while the SDK session keeps the app key pair and the access
     * type.
     */
    public AndroidAuthSession(AppKeyPair appKeyPair, Session.AccessType type)
    {
    }

    public synchronized void startAuthentication(Context context)
    {
        Intent intent = new Intent(context, AuthActivity.class);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
        loginPending = true;
    }

    /** True only between a started login and finishAuthentication(). */
    public synchronized boolean authenticationSuccessful()
    {
        return loginPending;
    }

    public synchronized String finishAuthentication()
    {
        if (!loginPending) {
            throw new IllegalStateException("No Dropbox login to finish");
        }
        loginPending = false;
        accessTokenPair = new AccessTokenPair(randomToken(), randomToken());
        // Returns the new access key, where the SDK returns the user id.
        return accessTokenPair.key;
    }

    public synchronized AccessTokenPair getAccessTokenPair()
    {
        return accessTokenPair;
    }

    public synchronized void setAccessTokenPair(AccessTokenPair accessTokenPair)
    {
        this.accessTokenPair = accessTokenPair;
    }

    public synchronized void unlink()
    {
        accessTokenPair = null;
        loginPending = false;
    }

    private static String randomToken()
    {
        return new BigInteger(130, RANDOM).toString(32);
    }
}
