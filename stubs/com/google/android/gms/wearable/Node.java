// Stand-in for Google Play services' Node (no registry here serves it): a paired device.
package com.google.android.gms.wearable;

public interface Node {
}
