/*
 * Installs a staged APK through a PackageInstaller session and records the session in the
 * auto_update preferences. run verifies the file, creates and records a session, streams the APK
 * into it while hashing, checks the hash, and commits with a PendingIntent that opens the result
 * activity. The submitted flag separates failures before that point, which abandon the session and
 * clear stored state, from failures after it, which leave both alone. The finally block deletes
 * the staged file and posts a status task on the main handler.
 */
package app.update;

import android.app.ActivityOptions;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;

import kr.co.bridator.pedometer.PedometerInstallResultActivity;

public final class UpdateInstaller implements Runnable {
    public final Context context;
    public final StagedUpdate staged;
    public UpdateInstaller(Context context, StagedUpdate staged) {
        this.context = context;
        this.staged = staged;
    }
    @Override public void run() {
        PackageInstaller installer = context.getPackageManager().getPackageInstaller();
        // -1 means no session exists yet, and the catch abandons only non-negative ids.
        int sessionId = -1;
        boolean submitted = false;
        // 예외로 실패한 경우에만 실패 안내로 바뀐다.
        Runnable done = new UpdateStatusTask(1);
        try {
            File apk = staged.file;
            // Throws before any session exists, so a verification failure only clears stored
            // state.
            AppUpdater.verifyPackage(context, apk, staged.metadata);
            long length = staged.metadata.size; // 검증 값 사용해 패키지 설치 수행

            PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            params.setAppPackageName(context.getPackageName());
            params.setSize(length); // 설치 크기 지정해 패키지 설치 수행
            if (Build.VERSION.SDK_INT >= 31) SessionParamsCompat.configure(params);

            sessionId = installer.createSession(params);
            SharedPreferences preferences = context.getSharedPreferences("auto_update", Context.MODE_PRIVATE);
            // commit() writes synchronously, and a false result aborts before any bytes are
            // written. Removing pending and confirmation_session drops any values stored for an
            // earlier session.
            if (!preferences.edit().putInt("session", sessionId)
                    .putLong("target", staged.metadata.versionCode)
                    .putLong("started", System.currentTimeMillis())
                    .putBoolean("submitted", false)
                    .remove("pending")
                    .remove("confirmation_session")
                    .commit()) throw new IOException("Could not record install session");
            try (PackageInstaller.Session session = installer.openSession(sessionId)) {
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                try (InputStream in = new FileInputStream(apk);
                     OutputStream out = session.openWrite("base.apk", 0, staged.metadata.size)) {
                    // Copies at most metadata.size bytes into the session while feeding the
                    // digest; a shorter copy fails as incomplete.
                    if (AppUpdater.copyLimited(in, out, staged.metadata.size, digest, null) != length)
                        throw new IOException("Incomplete APK");
                    // Flushes the written bytes to the session before the stream closes.
                    session.fsync(out);
                }
                // Compares the digest built during the copy with the expected hash before anything
                // is committed.
                AppUpdater.verifyChecksum(digest, staged.metadata.sha256);

                int flags = PendingIntent.FLAG_UPDATE_CURRENT;
                // Android 12+ requires an explicit mutability flag, and mutable lets the installer
                // add its status extras to the intent.
                if (Build.VERSION.SDK_INT >= 31) flags |= PendingIntent.FLAG_MUTABLE;
                Intent result = new Intent(context, PedometerInstallResultActivity.class)
                        .setAction("kr.co.bridator.pedometer.UPDATE_RESULT")
                        .putExtra("pedometer_session", sessionId)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                ActivityOptions options = ActivityOptions.makeBasic();
                if (Build.VERSION.SDK_INT >= 35) ActivityOptionsCompat.configure(options);
                // Using sessionId as the request code keeps one PendingIntent per session, and
                // FLAG_UPDATE_CURRENT refreshes its extras.
                PendingIntent pending = PendingIntent.getActivity(context, sessionId, result,
                        flags, options.toBundle());
                // Persisted before session.commit; once submitted is true, a later exception no
                // longer abandons the session or clears stored state.
                if (!preferences.edit().putBoolean("submitted", true).commit())
                    throw new IOException("Could not record install submission");
                submitted = true;

                // The installing status is queued before commit hands control to the system
                // installer.
                AppUpdater.mainHandler.post(new UpdateStatusTask(0));
                session.commit(pending.getIntentSender());
            }
        } catch (Exception error) {
            Log.w("PedometerUpdate", "Could not stage update", error);
            String status = null;
            if (!submitted) {
                // 설치가 제출되기 전에 실패한 경우에만 세션을 폐기한다.
                if (sessionId >= 0) {
                    try {
                        installer.abandonSession(sessionId);
                    } catch (RuntimeException abandon) {
                        // 세션 폐기 실패는 무시한다.
                    }
                }
                AppUpdater.clearSession(context);
                status = "업데이트 설치를 시작하지 못했습니다.";
            }
            // After submission status stays null, so FailureNotice receives no message.
            done = new FailureNotice(status, 2);
        } finally {
            // Deletes the staged APK whether or not installation started.
            staged.file.delete();
            AppUpdater.mainHandler.post(done);
        }
    }
}
