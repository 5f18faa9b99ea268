/*
 * Pairs update metadata with its downloaded file, stamping creation time from the monotonic
 * elapsed-realtime clock.
 */
package app.update;

import android.os.SystemClock;

import java.io.File;

public final class StagedUpdate {
    public final UpdateMetadata metadata;
    public final File file;
    public final long startedAt = SystemClock.elapsedRealtime();
    public StagedUpdate(UpdateMetadata metadata, File file) {
        this.metadata = metadata;
        this.file = file;
    }
}
