// Stand-in for the Android support library's ActivityCompat (no registry here serves it): hands on to the framework.
package android.support.v4.app;

import android.app.Activity;

public class ActivityCompat {
    /**
     * Always calls the API 23 method; the library also handles older versions.
     */
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
