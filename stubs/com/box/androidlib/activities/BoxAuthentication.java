// Stand-in for the Box Android library v1: the sign-in screen; there is no server to sign in to,
// so it returns result code 1 with a generated "AUTH_TOKEN" at once.
package com.box.androidlib.activities;

import java.math.BigInteger;
import java.security.SecureRandom;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class BoxAuthentication extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Intent data = new Intent();
        data.putExtra("AUTH_TOKEN", new BigInteger(130, new SecureRandom()).toString(32));
        setResult(1, data);
        finish();
    }
}
