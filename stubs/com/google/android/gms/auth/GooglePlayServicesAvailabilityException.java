// Stand-in for Google Play services' GooglePlayServicesAvailabilityException: the services are
// missing or outdated. Only its type is used (the served Drive client catches it); this
// stand-in's GoogleAuthUtil never throws it.
package com.google.android.gms.auth;

import android.content.Intent;

/**
 * Lacks getConnectionStatusCode(), which the Play services class has.
 */
public class GooglePlayServicesAvailabilityException extends UserRecoverableAuthException
{
    public GooglePlayServicesAvailabilityException(String message, Intent intent)
    {
        super(message, intent);
    }
}
