/*
 * Publishes the result of an update check into AppUpdater's static fields and then lets the
 * current updater instance advance, if there is one.
 */
package app.update;

public final class UpdateStateTask implements Runnable {
    public final StagedUpdate info;
    public final String version;
    public final boolean force;

    public UpdateStateTask(StagedUpdate info, String version, boolean force) {
        this.info = info;
        this.version = version;
        this.force = force;
    }

    @Override
    public final void run() {
        AppUpdater.installing = false;
        AppUpdater.downloadedUpdate = info;
        AppUpdater.pendingMessage = version;
        // A status appears only when nothing was downloaded and either the check was forced or a
        // version came back; a null version selects the fixed text, and a non-null one clears the
        // text.
        if (info == null && (force || version != null)) {
            AppUpdater.setStatus(version == null ? "\ucd5c\uc2e0 \ubc84\uc804\uc744 \uc0ac\uc6a9\ud558\uace0 \uc788\uc2b5\ub2c8\ub2e4."
                    : null, -1);
        }
        if (AppUpdater.instance != null) {
            AppUpdater.instance.advance(false, false);
        }
    }
}
