package dev.mark.timelycleaner.utilities;

import android.content.Context;
import android.content.Intent;

import dev.mark.timelycleaner.R;

public class ShareIntents {

    private final Context context;

    public ShareIntents(Context context) {
        this.context = context;
    }

    /**
     * Returns the first supported WhatsApp package for the share feature to use, if any.
     *
     * @return String representing the package name of the supported WhatsApp version that the
     * share feature should use. A null value is returned if none are available.
     */
    public String getWhatsAppPackage() {
        String whatsAppPackage = context.getString(R.string.whatsapp_package_name);
        String whatsAppBusinessPackage = context.getString(R.string.whatsapp_business_package_name);
        String gbWhatsAppPackage = context.getString(R.string.gb_whatsapp_package_name);

        // The order of elements in this array are important. Whichever packages
        // that appear at a lower array index first, will take first preference
        // as the WhatsApp package to open
        String[] packageNames = {whatsAppPackage, gbWhatsAppPackage, whatsAppBusinessPackage};

        Intent intent = new Intent();
        // The same intent is reused, and each setPackage overwrites the previous package before
        // the check.
        for (String packageName : packageNames) {
            intent.setPackage(packageName);

            if (canResolve(intent))
                return packageName;
        }

        // Callers must handle null when none of the three packages resolves.
        return null;
    }

    /**
     * Creates a share intent that will allow users to share a Play Store link of
     * this app.
     *
     * @return a share intent targeting the first available WhatsApp package. The
     * headline and Play Store link will be shared with the share feature
     */
    public Intent createShareIntent() {
        String headLine = context.getString(R.string.share_app_headline);
        String infoLine = context.getString(R.string.timely_cleaner_playstore_web_uri);
        String separator = "\n\n";
        // Gives the headline, one blank line, then the store web link.
        String messageToShare = headLine + separator + infoLine;

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_TEXT, messageToShare);
        shareIntent.setType("text/plain");
        // If no package resolves, this passes null, which leaves the share unrestricted, so any
        // text-sharing app can handle it.
        shareIntent.setPackage(getWhatsAppPackage());
        return shareIntent;
    }

    /**
     * Determines if the given {@code Intent} can resolve to an actual activity
     * @return true if the Intent can be resolved, and false if not
     */
    private boolean canResolve(Intent intent) {
        // resolveActivity returns null when no activity matches the intent.
        return intent.resolveActivity(context.getPackageManager()) != null;
    }
}
