/*
 * Robolectric shadow that makes PackageMonitor.register do nothing, so building the contextual
 * action bar with its share provider does not fail. isInAndroidSdk is false because PackageMonitor
 * is an internal framework class outside the public SDK.
 */
package dev.mark.timelycleaner.ui.media;

import android.content.Context;
import android.os.Handler;
import android.os.UserHandle;

import com.android.internal.content.PackageMonitor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host has no package-monitor service: the framework ShareActionProvider that the contextual
 * action bar creates registers one, which Robolectric does not support. Registering is a no-op.
 */
@Implements(value = PackageMonitor.class, isInAndroidSdk = false)
public class PackageMonitorShadow {
    /**
     * The signature must match the framework method for Robolectric to put this empty body in its
     * place.
     */
    @Implementation
    protected void register(Context context, UserHandle user, Handler handler) {
    }
}
