/*
 * A broadcast receiver for install results. Once AppUpdater accepts the intent, it keeps the
 * broadcast alive with goAsync. For each installed version it makes one attempt to reopen
 * MainActivity, then schedules a RestartTask that gets the pending result. Early exits finish the
 * pending result through the FailureNotice wrapped around it.
 */
package kr.co.bridator.pedometer;

import app.update.AppUpdater;
import app.update.FailureNotice;
import app.update.RestartTask;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

public final class PedometerUpdateReceiver extends BroadcastReceiver {
    @Override public final void onReceive(Context context, Intent intent) {
        if (!AppUpdater.handleInstallResult(context, intent)) return;

        PendingResult pending = goAsync();
        Context application = context.getApplicationContext();
        FailureNotice done = new FailureNotice(pending, 1);
        SharedPreferences p = AppUpdater.prefs(application);
        long version = p.getLong("updated_version", 0);
        // The restart is skipped unless the recorded version is nonzero, equals the running
        // version code, passes isUpdatedTo and has not been tried yet. commit() writes
        // synchronously, so a failed write also skips, which limits attempts to one per version.
        if (version == 0
                || AppUpdater.getVersionCode(application) != version
                || !AppUpdater.isUpdatedTo(p, version)
                || p.getLong("restart_attempt_version", 0) == version
                || !p.edit().putLong("restart_attempt_version", version).commit()) {
            // goAsync was already called, so the pending result must be finished before returning.
            done.run();
            return;
        }

        /* Reopening the app is best-effort; a refused launch must not abort
         * the restart. */
        try {
            application.startActivity(new Intent(application, MainActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_SINGLE_TOP
                            | Intent.FLAG_ACTIVITY_NO_ANIMATION)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (RuntimeException e) {
            Log.i("PedometerUpdate", "Android did not reopen the app after installation", e);
        }
        // RestartTask is posted 900 ms later on the main handler and receives the same pending
        // result through done.
        AppUpdater.mainHandler.postDelayed(
                new RestartTask(p, version, application, done, 1), 900);
    }
}
