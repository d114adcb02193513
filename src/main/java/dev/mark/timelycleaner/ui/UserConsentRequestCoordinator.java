package dev.mark.timelycleaner.ui;

/**
 * A {@link UserConsentRequestCoordinator} decides whether a request for user consent may be made.
 */
public interface UserConsentRequestCoordinator {

    /**
     * Requests the user for permission. The behavior of this method varies greatly depending on
     * the implementation.
     *
     * @param consentCallback a callback that will be invoked when a request may be made
     * @return {@code true} to indicate that a consent was requested; {@code false} otherwise
     */
    boolean requestConsent(UserConsentCallback consentCallback);

    /**
     * Implemented by callers to carry out the actual consent request once the coordinator allows
     * it.
     */
    interface UserConsentCallback {

        /**
         * Called when a request for consent may be made.
         */
        void onConsentGranted();
    }
}
