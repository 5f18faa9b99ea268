/*
 * Reads Intent.EXTRA_INTENT the API 33 way.
 */
package app.update;

import android.content.Intent;

public final class IntentExtraReader {
    public static Intent getExtraIntent(Intent intent) {
        return intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    }
}
