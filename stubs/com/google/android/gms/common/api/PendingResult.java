// Stand-in for Google Play services' PendingResult (no registry here serves it): the in-process result is there at once.
package com.google.android.gms.common.api;

public class PendingResult<R> {
    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    /**
     * Returns at once on any thread; Play services' await blocks and throws on the main thread.
     */
    public R await() {
        return result;
    }
}
