/*
 * Turns the category and direction toggles stored in shared preferences into one
 * MediaCleaningService intent per cleaning job. buildCleaningIntents walks every MediaType, and
 * every MessageDirection for categories that have one. For each it asks isCategoryEnabledFor,
 * which combines the category toggle with the sent or received toggle from isSubCategoryEnabled.
 * Each intent carries the enum as an extra, plus its name as bytes under a separate back-up key.
 */
package dev.mark.timelycleaner.cleaning;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import dev.mark.timelycleaner.ui.settings.MediaCategoriesSettingsActivity;
import dev.mark.timelycleaner.utilities.MediaType;
import dev.mark.timelycleaner.utilities.MediaType.MessageDirection;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds intents for MediaCleaningService based on the user's preferences.
 *
 * Voice notes and databases get one intent without a sub category when enabled; the other
 * categories get one intent per enabled sub category.
 */
public class MediaCleaningIntentBuilder {
    private final Context context;
    private final SharedPreferences preferences;

    public MediaCleaningIntentBuilder(Context context) {
        // MediaFileDeleter and the scheduling worker open this same preference file name, so all
        // three read one set of settings.
        String preferenceName =
                "dev.mark.timelycleaner.ui.SettingsActivity.shared_preference";

        this.context = context;
        preferences =
                context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
    }

    public List<Intent> buildCleaningIntents() {
        MediaType[] mediaCategories = MediaType.values();
        MessageDirection[] subDirections = MessageDirection.values();
        // Each key names an extra on the intent; a reader must use the identical string to find
        // the value.
        final String serviceCategoryKey =
                "dev.mark.timelycleaner.cleaning.MediaCleaningService.media_category_identifier";

        String serviceCategoryBackUpKey =
                "dev.mark.timelycleaner.cleaning.MediaCleaningService.media_category_identifier_back_up";

        String serviceSubCategoryKey =
                "dev.mark.timelycleaner.cleaning.MediaCleaningService.media_sub_category_identifier";

        String serviceSubCategoryBackUpKey =
                "dev.mark.timelycleaner.cleaning.MediaCleaningService.media_sub_category_identifier_back_up";

        List<Intent> intents = new ArrayList<>();
        Intent intent;

        // Intents come out in MediaType declaration order, and within a category in
        // MessageDirection order. Example, with no saved settings and only SENT and RECEIVED
        // directions: images, videos, gifs, audio and documents give two intents each and voice
        // notes give one, 11 in all. Databases add one more only once enabled.
        for (MediaType category : mediaCategories) {
            // Voice notes and databases do not have a sub category
            if (category.equals(MediaType.VOICE_NOTES) ||
                    category.equals(MediaType.DATABASES)) {
                // The direction is null here because these categories skip the direction check.
                // isSubCategoryEnabled would throw a NullPointerException if it switched on null.
                if (!isCategoryEnabledFor(category, null)) continue;
                intent = new Intent(context, MediaCleaningService.class);
                intent.putExtra(serviceCategoryKey, category);
                // The category name is also stored as a byte array, in addition to the enum extra.
                intent.putExtra(serviceCategoryBackUpKey,
                        category.name().getBytes());
                intents.add(intent);
            } else {
                for (MessageDirection subDirection : subDirections) {
                    // A directional category adds an intent for a direction only when both its own
                    // toggle and that direction's toggle are on.
                    if (isCategoryEnabledFor(category, subDirection)) {
                        intent = new Intent(context, MediaCleaningService.class);
                        intent.putExtra(serviceCategoryKey, category);
                        intent.putExtra(serviceCategoryBackUpKey,
                                category.name().getBytes());
                        intent.putExtra(serviceSubCategoryKey,
                                subDirection);
                        intent.putExtra(serviceSubCategoryBackUpKey,
                                subDirection.name().getBytes());
                        intents.add(intent);
                    }
                }
            }
        }
        return intents;
    }

    /**
     * A missing key returns defaultValue, which is how toggles that were never saved read as on.
     */
    private boolean readBooleanSetting(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    /**
     * Every category defaults to enabled except databases, which defaults to disabled until the
     * user turns it on. Voice notes and databases take no sub category, so it may be null.
     */
    private boolean isCategoryEnabledFor(MediaType category,
                                         MessageDirection subCategory) {
        String enableOrDisableMediaImageCleaningKey =
                "dev.mark.timelycleaner.ui.settings.MediaCategoriesSettingsActivity.image_cleaning_enabled";

        String enableOrDisableMediaVideoCleaningKey =
                "dev.mark.timelycleaner.ui.settings.MediaCategoriesSettingsActivity.video_cleaning_enabled";

        String enableOrDisableMediaAudioCleaningKey =
                "dev.mark.timelycleaner.ui.settings.MediaCategoriesSettingsActivity.audio_cleaning_enabled";

        String enableOrDisableMediaGifCleaningKey =
                "dev.mark.timelycleaner.ui.settings.MediaCategoriesSettingsActivity.gif_cleaning_enabled";

        String enableOrDisableMediaVoiceNoteCleaningKey =
                "dev.mark.timelycleaner.ui.settings.MediaCategoriesSettingsActivity.voice_note_cleaning_enabled";

        String enableOrDisableMediaDocumentCleaningKey =
                "dev.mark.timelycleaner.ui.settings.MediaCategoriesSettingsActivity.documents_cleaning_enabled";

        String enableOrDisableMediaDatabaseCleaningKey =
                "dev.mark.timelycleaner.ui.settings.MediaCategoriesSettingsActivity.databases_cleaning_enabled";

        // For directional categories the && short-circuits, so a disabled category never reads the
        // direction setting.
        switch (category) {
            case IMAGES:
                return
                        readBooleanSetting(enableOrDisableMediaImageCleaningKey, true) &&
                        isSubCategoryEnabled(subCategory);
            case VIDEOS:
                return
                        readBooleanSetting(enableOrDisableMediaVideoCleaningKey, true) &&
                        isSubCategoryEnabled(subCategory);
            case GIFS:
                return
                        readBooleanSetting(enableOrDisableMediaGifCleaningKey, true) &&
                        isSubCategoryEnabled(subCategory);
            case AUDIO:
                return
                        readBooleanSetting(enableOrDisableMediaAudioCleaningKey, true) &&
                        isSubCategoryEnabled(subCategory);
            // subCategory is not read for voice notes, so the null passed for them is never
            // switched on.
            case VOICE_NOTES:
                return
                        readBooleanSetting(enableOrDisableMediaVoiceNoteCleaningKey, true);
            case DOCUMENTS:
                return
                        readBooleanSetting(enableOrDisableMediaDocumentCleaningKey, true) &&
                        isSubCategoryEnabled(subCategory);
            case DATABASES:
                return
                        readBooleanSetting(enableOrDisableMediaDatabaseCleaningKey, false);
            // A MediaType without a case here makes buildCleaningIntents throw, because every
            // category is checked through this switch.
            default:
                throw new IllegalArgumentException("Unknown Media Cleaning Category");
        }
    }

    /**
     * The two direction toggles are shared by every directional category. Turning off sent media
     * drops the sent intents for images, videos, gifs, audio and documents together.
     */
    private boolean isSubCategoryEnabled(MessageDirection subDirection) {
        switch (subDirection) {
            case SENT:
                return readBooleanSetting(
                        MediaCategoriesSettingsActivity.sentMediaCleaningEnabledKey, true);
            case RECEIVED:
                return readBooleanSetting(
                        MediaCategoriesSettingsActivity.receivedMediaCleaningEnabledKey, true);
            // A direction other than SENT or RECEIVED throws. That aborts the whole
            // buildCleaningIntents call rather than skipping one intent.
            default:
                throw new IllegalArgumentException("Unknown media sub category");
        }
    }
}
