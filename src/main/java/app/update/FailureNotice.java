/*
 * Ends an install (kind 2: AppUpdater.abortWith with the message) or finishes a receiver's
 * pending broadcast result (kind 1).
 */
package app.update;

import android.content.BroadcastReceiver;

public final class FailureNotice implements Runnable {
    public final Object value;
    public final int kind;

    public FailureNotice(Object value, int kind) {
        this.value = value;
        this.kind = kind;
    }

    @Override public void run() {
        if (kind == 1) ((BroadcastReceiver.PendingResult) value).finish();
        else AppUpdater.abortWith((String) value);
    }
}
