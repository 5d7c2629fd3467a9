// Stand-in for Google Play services (no registry here serves it): the result of a failed connection. Nothing fails in-process.
package com.google.android.gms.common;

public class ConnectionResult {
}
