/*
 * A Runnable that decides what to do with the install session it was built for. It reads the
 * "auto_update" preferences through the updater's activity. If that session is still tracked,
 * still active and has no pending flag, it only posts a status. Otherwise it abandons the session,
 * clears the stored session, resets the status and asks the updater to check again.
 */
package app.update;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;

public final class SessionCleanupTask implements Runnable {
    public final AppUpdater updater;
    public final PackageInstaller installer;
    public final int sessionId;

    public SessionCleanupTask(AppUpdater updater, PackageInstaller installer, int sessionId) {
        this.updater = updater;
        this.installer = installer;
        this.sessionId = sessionId;
    }

    @Override
    public final void run() {
        Context context = updater.activity;
        SharedPreferences p = context.getSharedPreferences("auto_update", Context.MODE_PRIVATE);
        // A stored id of -1 (the default when none is saved) or another session's id makes this
        // task stale, so it does nothing.
        if (p.getInt("session", -1) != sessionId) return;
        PackageInstaller.SessionInfo info = installer.getSessionInfo(sessionId);
        // A null SessionInfo means the installer no longer knows the session, so control falls
        // through to cleanup.
        if (info != null && info.isActive()
                && !p.getBoolean("pending", false)) {
            AppUpdater.setStatus("Android\uac00 \uc544\uc9c1 \uc124\uce58 \uc911\uc785\ub2c8\ub2e4.", -1);
        } else {
            // Negative ids are never passed to abandonSession, but the stored state below is
            // still cleared for them.
            if (sessionId >= 0) {
                try {
                    installer.abandonSession(sessionId);
                } catch (RuntimeException e) {
                    /* a failure to abandon the session is ignored */
                }
            }
            // This runs after the abandon attempt, so the stored session is cleared even when
            // abandonSession threw.
            AppUpdater.clearSession(context);
            AppUpdater.setStatus(null, 0);
            updater.recheck();
        }
    }
}
