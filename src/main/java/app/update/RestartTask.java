/*
 * Posted after the receiver tried to reopen the main screen: when no screen took the update
 * over, it posts the "update done" notification; it always runs done last.
 */
package app.update;

import android.content.Context;
import android.content.SharedPreferences;

public final class RestartTask implements Runnable {
    public final SharedPreferences prefs;
    public final long version;
    public final Context context;
    public final FailureNotice done;
    public final int kind;

    public RestartTask(SharedPreferences prefs, long version, Context context, FailureNotice done, int kind) {
        this.prefs = prefs;
        this.version = version;
        this.context = context;
        this.done = done;
        this.kind = kind;
    }

    @Override public void run() {
        try {
            if (AppUpdater.isUpdatedTo(prefs, version)) AppUpdater.showUpdatedNotification(context);
        } finally {
            done.run();
        }
    }
}
