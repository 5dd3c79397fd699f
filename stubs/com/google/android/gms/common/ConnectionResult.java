// Stand-in for Google Play services' ConnectionResult (the services app can't be had here): only SUCCESS.
package com.google.android.gms.common;

public final class ConnectionResult {
    public static final int SUCCESS = 0;
}
