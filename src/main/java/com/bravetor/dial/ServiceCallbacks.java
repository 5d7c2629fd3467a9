package com.bravetor.dial;

/**
 * Callbacks of the beta dialog (Application.showBetaDialog).
 */
public interface ServiceCallbacks {
    /**
     * One method per outcome of the beta dialog; implementations decide what each outcome does.
     */
    void onDonateOpened();

    void onRefreshed();

    void onDismissed();
}
