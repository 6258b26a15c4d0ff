// Stand-in for Google Play services' GooglePlayServicesAvailabilityException: the services are
// missing or outdated (never thrown by this stand-in's GoogleAuthUtil).
package com.google.android.gms.auth;

import android.content.Intent;

public class GooglePlayServicesAvailabilityException extends UserRecoverableAuthException
{
    private final int connectionStatusCode;

    public GooglePlayServicesAvailabilityException(int connectionStatusCode, String message, Intent intent)
    {
        super(message, intent);
        this.connectionStatusCode = connectionStatusCode;
    }

    public int getConnectionStatusCode()
    {
        return connectionStatusCode;
    }
}
