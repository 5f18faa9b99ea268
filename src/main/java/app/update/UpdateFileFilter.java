/*
 * Accepts only entries whose names begin with the update-file prefix, ignoring the directory.
 */
package app.update;

import java.io.File;
import java.io.FilenameFilter;

public final class UpdateFileFilter implements FilenameFilter {
    @Override public boolean accept(File directory, String entry) {
        return entry.startsWith("pedometer-update-");
    }
}
