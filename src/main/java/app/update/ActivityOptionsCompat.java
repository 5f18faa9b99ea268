/*
 * API 35+: lets the installer start the result activity through the app's PendingIntent.
 */
package app.update;

import android.app.ActivityOptions;

public final class ActivityOptionsCompat {
    public static void configure(ActivityOptions options) {
        options.setPendingIntentCreatorBackgroundActivityStartMode(ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED);
    }
}
