/*
 * Immutable update description whose constructor rejects inconsistent input with IOException.
 */
package app.update;

import java.io.IOException;

public final class UpdateMetadata {
    public final long versionCode;
    public final String versionName;
    public final long size;
    public final String sha256;
    public final String url;
    public UpdateMetadata(long versionCode, String versionName, long size,
            String sha256, String url) throws IOException {
        // Version parts must be 1–99, 0–99 and 0–99 with no leading zeros, the URL must be the
        // fixed download path built from versionName, and size must be from 1 byte to 32 MiB.
        if (!versionName.matches("[1-9][0-9]?\\.(0|[1-9][0-9]?)\\.(0|[1-9][0-9]?)")
                || !url.equals("https://downloads.example/downloads/autoclick/pedometer/example-pedometer-"
                + versionName + "-android.apk") || !sha256.matches("[0-9a-fA-F]{64}")
                || size < 1 || size > 33_554_432L)
            throw new IOException("Invalid update metadata");
        String[] parts = versionName.split("\\.");
        // Example: 1.2.3 gives 10000 + 200 + 3 = 10203; the two-digit part limits keep each
        // version's code distinct.
        long expectedCode = Long.parseLong(parts[0]) * 10_000L + Long.parseLong(parts[1]) * 100L
                + Long.parseLong(parts[2]);
        if (versionCode != expectedCode) throw new IOException("Inconsistent update version");
        this.versionCode = versionCode;
        this.versionName = versionName;
        this.size = size;
        this.sha256 = sha256;
        this.url = url;
    }
}
