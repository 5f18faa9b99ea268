/*
 * An activity that receives install-result intents and passes them to AppUpdater only when they
 * belong to this app's tracked update session, then reopens MainActivity. On every path it
 * finishes itself without animation. Both onCreate and onNewIntent go through handleIntent.
 */
package kr.co.bridator.pedometer;

import app.update.AppUpdater;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.os.Bundle;

public final class PedometerInstallResultActivity extends Activity {
    public final void handleIntent(Intent intent) {
        if (intent != null && "kr.co.bridator.pedometer.UPDATE_RESULT".equals(intent.getAction())) {
            int sessionId = intent.getIntExtra("pedometer_session", -1);
            // The system id defaults to the app's own extra, so an intent without EXTRA_SESSION_ID
            // still matches, while a different id rejects it.
            int systemId = intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, sessionId);
            // Intents without the app's extra get -1 and are rejected here.
            if (sessionId >= 0 && systemId == sessionId) {
                SharedPreferences prefs = getSharedPreferences("auto_update", MODE_PRIVATE);
                // The result is accepted when the stored "session" matches, or when the install
                // succeeded and both the stored updated session and the updated version equal this
                // id and the running version code; the second case accepts a success even after
                // "session" no longer holds the id.
                boolean owned = prefs.getInt("session", -1) == sessionId
                        || (intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
                                PackageInstaller.STATUS_FAILURE)
                                        == PackageInstaller.STATUS_SUCCESS
                                && prefs.getInt("updated_session", -1) == sessionId
                                && prefs.getLong("updated_version", 0)
                                        == AppUpdater.getVersionCode(this));
                if (owned) {
                    AppUpdater.handleInstallResult(this, intent);
                    startActivity(new Intent(this, MainActivity.class)
                            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                                    | Intent.FLAG_ACTIVITY_SINGLE_TOP
                                    | Intent.FLAG_ACTIVITY_NO_ANIMATION));
                }
            }
        }
        // This is reached on every path, so an unmatched intent leaves no screen behind.
        finish();
        overridePendingTransition(0, 0);
    }

    @Override public final void onCreate(Bundle state) {
        super.onCreate(state);
        handleIntent(getIntent());
    }

    @Override public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent() in step with the latest delivery.
        setIntent(intent);
        handleIntent(intent);
    }
}
