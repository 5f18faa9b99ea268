/*
 * Publishes the result of an update check into AppUpdater's static fields and then lets the
 * current updater instance advance, if there is one.
 */
package app.update;

public final class UpdateStateTask implements Runnable {
    public final StagedUpdate update;
    public final String message;
    public final boolean manual;

    public UpdateStateTask(StagedUpdate update, String message, boolean manual) {
        this.update = update;
        this.message = message;
        this.manual = manual;
    }

    @Override
    public final void run() {
        AppUpdater.installing = false;
        AppUpdater.downloadedUpdate = update;
        AppUpdater.pendingMessage = message;
        // A status appears only when nothing was downloaded and either the check was manual or a
        // message came back; a null message selects the fixed text, and a non-null one clears the
        // text.
        if (update == null && (manual || message != null)) {
            AppUpdater.setStatus(message == null ? "\ucd5c\uc2e0 \ubc84\uc804\uc744 \uc0ac\uc6a9\ud558\uace0 \uc788\uc2b5\ub2c8\ub2e4."
                    : null, -1);
        }
        if (AppUpdater.instance != null) {
            AppUpdater.instance.advance(false, false);
        }
    }
}
