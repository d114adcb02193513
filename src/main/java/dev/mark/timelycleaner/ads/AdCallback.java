/*
 * Declares a single no-argument callback method, onAction, for implementers to run.
 */
package dev.mark.timelycleaner.ads;

public interface AdCallback {

    void onAction();

}
