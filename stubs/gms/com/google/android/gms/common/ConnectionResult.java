/*
 * Stand-in for Google Play services, which no registry serves: only the result code that
 * MainActivity compares against.
 */
package com.google.android.gms.common;

public class ConnectionResult {
    /**
     * Only SUCCESS is defined. The real class has many more result codes.
     */
    public static final int SUCCESS = 0;
}
