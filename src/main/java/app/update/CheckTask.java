/*
 * Runs one update check on AppUpdater's worker: clears leftover downloads, fetches the metadata,
 * downloads a newer version and hands the result to the main thread.
 */
package app.update;

import android.content.Context;
import android.util.Log;

import java.io.File;

public final class CheckTask implements Runnable {
    public final Context context;
    public final boolean manual;

    public CheckTask(Context context, boolean manual) {
        this.context = context;
        this.manual = manual;
    }

    @Override public void run() {
        try {
            File[] leftovers = context.getCacheDir().listFiles(new UpdateFileFilter());
            if (leftovers != null) for (File f : leftovers) f.delete();
            UpdateMetadata m = AppUpdater.fetchLatestInfo();
            StagedUpdate staged = null;
            if (m.versionCode > AppUpdater.getVersionCode(context)) staged = AppUpdater.downloadApk(context, m);
            AppUpdater.mainHandler.post(new UpdateStateTask(staged, null, manual));
        } catch (Exception e) {
            Log.w("PedometerUpdate", "Update check failed", e);
            AppUpdater.mainHandler.post(new UpdateStateTask(null, "업데이트를 확인하지 못했습니다.", manual));
        }
    }
}
