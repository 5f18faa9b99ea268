/*
 * Runs the app's self-update: it fetches version metadata as JSON, downloads the APK into the
 * cache directory while hashing it, and accepts the file only if its SHA-256 hash, package name,
 * version and signer set all match. On the main thread, advance then hands a staged file to an
 * installer task on the worker and follows the PackageInstaller session until it succeeds, fails
 * or needs a retry. State is kept in static fields shared by every instance and in the
 * "auto_update" SharedPreferences (session id, target version, pending and submitted flags,
 * install error), so a recreated activity picks up where the last one stopped. Only the object
 * stored in instance drives the UI, and static entry points such as abortWith, handleInstallResult
 * and setStatus reach it through advance and statusRefresher. The network helpers block, so they
 * belong on the worker thread, which is single-threaded and therefore runs checks and installs one
 * at a time.
 */
package app.update;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kr.co.bridator.pedometer.MainActivity;

import org.json.JSONException;
import org.json.JSONObject;

public final class AppUpdater {
    /**
     * The instance whose advance, setAction and status refreshes are honoured; any other
     * instance's advance returns at once.
     */
    public static AppUpdater instance;
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    public static final ExecutorService worker = Executors.newSingleThreadExecutor();
    public static StagedUpdate downloadedUpdate;
    public static Intent confirmationIntent;
    public static String statusMessage;
    public static int statusProgress;
    public static String pendingMessage;
    /**
     * While true, advance does nothing; it is set before queuing a check or install and cleared by
     * abortWith.
     */
    public static boolean installing;
    public static boolean pendingRetry;
    public static boolean blocked;
    /**
     * Starts one minute in the past so the first automatic check passes the throttle: at
     * elapsedRealtime 0, 0 - (-60000) = 60000, which is not below 60000.
     */
    public static long lastCheckTime = -60_000L;
    public final MainActivity activity;
    public final StatusTask statusRefresher;
    public String actionLabel;
    public Runnable actionCallback;
    /**
     * Re-posted every 500 ms while an install session is open, and removed at the start of each
     * advance so at most one poll is queued.
     */
    public final ActionTask pollTask = new ActionTask(this, 2);
    public AppUpdater(MainActivity activity, StatusTask statusRefresher) {
        this.activity = activity;
        this.statusRefresher = statusRefresher;
    }

    /**
     * A single state step, run again by polls, results and retries: finish or follow an open
     * session, then report a stored error or message, then install or expire a staged download,
     * and finally start a check if asked to. Manual means the user asked; automatic is throttled.
     */
    public final void advance(boolean automatic, boolean manual) {
        mainHandler.removeCallbacks(pollTask);
        if (instance != this || activity.isFinishing() || installing) return;
        Context ctx = activity.getApplicationContext();
        SharedPreferences p = prefs(ctx);
        int session = p.getInt("session", -1);
        // A stored session id means an install was handed to PackageInstaller and is not yet
        // resolved.
        if (session >= 0) {
            long target = p.getLong("target", 0L);
            // If the running version already reached the target, the install succeeded even though
            // no result intent arrived.
            if (target > 0L && getVersionCode(ctx) >= target) {
                markUpdated(ctx, target, session);
            } else {
                PackageInstaller pi = ctx.getPackageManager().getPackageInstaller();
                PackageInstaller.SessionInfo si = pi.getSessionInfo(session);
                boolean pending = p.getBoolean("pending", false);
                boolean shown = p.getInt("confirmation_session", -1) == session;
                // Show the system confirmation screen once per session
                if (pending && !shown && confirmationIntent != null) {
                    // The shown marker is committed before startActivity, so a re-entry into
                    // advance cannot open the screen twice; if the commit fails, nothing is shown
                    // and the poll path below runs.
                    if (p.edit().putInt("confirmation_session", session).commit()) {
                        try {
                            setStatus("Android 설치 확인 대기 중", -1);
                            setAction(null, null);
                            activity.startActivity(confirmationIntent);
                            return;
                        } catch (RuntimeException e) {
                            Log.w("PedometerUpdate", "Could not show system update confirmation", e);
                            // If the screen cannot be started, the marker is cleared and the
                            // intent dropped, so this pass offers a retry instead.
                            p.edit().remove("confirmation_session").commit();
                            confirmationIntent = null;
                        }
                    }
                }
                // When no start time was stored, the default 0 makes the session count as timed
                // out at once.
                boolean timedOut = System.currentTimeMillis() - p.getLong("started", 0L) >= 60_000L;
                boolean submitted = p.getBoolean("submitted", false);
                // A session counts as never submitted when it was not flagged submitted and
                // PackageInstaller either no longer knows it or has not sealed it.
                boolean notSubmitted = !submitted && (si == null || !si.isSealed());
                String label = pending ? "Android 설치 확인 대기 중" : si == null ? "Android 설치 결과 확인 중" : "Android에서 업데이트 설치 중";
                setStatus(label, -1);
                // Retry is offered when the session was not submitted, after 60 seconds, or when
                // confirmation is pending but there is no intent to show.
                if (notSubmitted || timedOut || pending && !shown && confirmationIntent == null) {
                    setAction("다시 시도", new SessionCleanupTask(this, pi, session));
                } else {
                    setAction(null, null);
                }
                mainHandler.postDelayed(pollTask, 500L);
                return;
            }
        }
        // The updated flag is reported once and then removed.
        if (p.getBoolean("updated", false)) {
            p.edit().remove("updated").apply();
            Log.i("PedometerUpdate", "Main screen opened on updated version " + getVersionCode(ctx));
            setStatus("만보기가 업데이트됐습니다.", -1);
        }
        String error = p.getString("install_error", null);
        // A stored install error takes priority over an in-memory message from abortWith; both are
        // consumed here and paired with a retry action.
        String reason = error != null ? error : pendingMessage;
        if (reason != null) {
            pendingMessage = null;
            p.edit().remove("install_error").apply();
            setStatus(reason, -1);
            setAction("다시 시도", new ActionTask(this, 0));
        } else {
            StagedUpdate staged = downloadedUpdate;
            if (staged != null) {
                setStatus("업데이트 다운로드 완료", 100);
                // While blocked, a download is shown as complete but is neither installed nor
                // expired.
                if (blocked) return;
            }
            if (staged != null) {
                // A downloaded update is only installed within five minutes of being staged
                if (SystemClock.elapsedRealtime() - staged.startedAt >= 300_000L) {
                    setAction(null, null);
                    StagedUpdate old = downloadedUpdate;
                    if (old != null) old.file.delete();
                    downloadedUpdate = null;
                    // An expired file is deleted; a plain refresh shows an expiry message, while a
                    // manual or automatic call falls through to a new check.
                    if (!manual && !automatic) {
                        setStatus("준비된 업데이트가 만료됐습니다. 다시 확인해 주세요.", -1);
                        setAction("다시 시도", new ActionTask(this, 0));
                        return;
                    }
                } else {
                    // Without permission to install packages, the staged file is kept and the user
                    // is offered a settings action.
                    if (!activity.getPackageManager().canRequestPackageInstalls()) {
                        setStatus("Android에서 앱 설치 허용이 필요합니다.", -1);
                        setAction("설정 열기", new ActionTask(this, 1));
                        return;
                    }
                    setAction(null, null);
                    // downloadedUpdate is read again and cleared before the hand-off, so the same
                    // file is never queued twice.
                    staged = downloadedUpdate;
                    if (staged == null) return;
                    downloadedUpdate = null;
                    installing = true;
                    setStatus("업데이트 설치 준비 중", -1);
                    worker.execute(new UpdateInstaller(ctx, staged));
                    return;
                }
            }
            // Automatic checks are throttled to one per minute
            if (manual || (automatic && SystemClock.elapsedRealtime() - lastCheckTime >= 60_000L)) {
                lastCheckTime = SystemClock.elapsedRealtime();
                installing = true;
                if (manual) setStatus("새 버전을 확인하는 중", -1);
                worker.execute(new CheckTask(ctx, manual));
            }
        }
    }

    /**
     * Ends the current check or install; a non-null message clears the status and is shown by the
     * next advance as an error with a retry action.
     */
    public static void abortWith(String message) {
        installing = false;
        if (message != null) {
            setStatus(null, 0);
            pendingMessage = message;
        }
        AppUpdater u = instance;
        if (u != null) u.advance(false, false);
    }

    public static HttpURLConnection openConnection(String urlText) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(urlText).openConnection();
        // Redirects are not followed, so a 3xx response reaches openStreamChecked and fails as a
        // non-200 code.
        c.setInstanceFollowRedirects(false);
        c.setConnectTimeout(10000);
        c.setReadTimeout(20000);
        c.setRequestProperty("Cache-Control", "no-cache");
        c.setRequestProperty("DNT", "1");
        return c;
    }

    public static InputStream openStreamChecked(HttpURLConnection c) throws IOException {
        int code = c.getResponseCode();
        if (code != 200) throw new IOException("HTTP " + code);
        return c.getInputStream();
    }

    /**
     * Copies the stream to out and returns the byte count, throwing as soon as the running total
     * passes max; for example, with max 8192, reads of 8000 and 500 bytes reach 8500 and throw
     * before the second chunk is written. The earlier chunks stay written in out.
     */
    public static long copyLimited(InputStream in, OutputStream out, long max, MessageDigest digest, ProgressConsumer progress) throws IOException {
        byte[] buffer = new byte[16 * 1024];
        long total = 0L;
        int n;
        while ((n = in.read(buffer)) != -1) {
            total += n;
            if (total > max) throw new IOException("Update response exceeded its limit");
            out.write(buffer, 0, n);
            if (digest != null) digest.update(buffer, 0, n);
        }
        return total;
    }

    public static UpdateMetadata fetchLatestInfo() throws IOException, JSONException {
        HttpURLConnection c = openConnection("https://updates.example/downloads/autoclick/pedometer/latest.json");
        try (InputStream in = openStreamChecked(c); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            // Metadata is capped at 8 KiB; larger bodies throw before any JSON is parsed.
            copyLimited(in, out, 8192L, null, null);
            JSONObject o = new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
            return new UpdateMetadata(o.getLong("versionCode"), o.getString("versionName"), o.getLong("size"), o.getString("sha256"), o.getString("url"));
        } finally {
            c.disconnect();
        }
    }

    /**
     * Streams the APK to a temp file, posting whole-percent progress, and returns it staged only
     * after size, hash and package checks pass; on any failure the finally block deletes the
     * partial file.
     */
    public static StagedUpdate downloadApk(Context ctx, UpdateMetadata m) throws IOException, NoSuchAlgorithmException, PackageManager.NameNotFoundException {
        HttpURLConnection c = openConnection(m.url);
        MessageDigest digest;
        File file = null;
        boolean ok = false;
        try {
            digest = MessageDigest.getInstance("SHA-256");
            file = File.createTempFile("pedometer-update-", ".apk", ctx.getCacheDir());
            try (InputStream in = openStreamChecked(c); OutputStream out = new FileOutputStream(file)) {
                int lastProgress = 0;
                byte[] buffer = new byte[16 * 1024];
                long total = 0L;
                int n;
                while ((n = in.read(buffer)) != -1) {
                    total += n;
                    // The declared size caps the download, which also guards the division below:
                    // with size 0, any byte throws here first.
                    if (total > m.size) throw new IOException("Update response exceeded its limit");
                    out.write(buffer, 0, n);
                    digest.update(buffer, 0, n);
                    // Progress is posted only when the whole percent changes; for example, with
                    // size 2,000,000, 16,384 bytes give 0% and no post, while 20,000 bytes give
                    // 1%.
                    int p = (int) (total * 100L / m.size);
                    if (p != lastProgress) {
                        lastProgress = p;
                        postProgress(p);
                    }
                }
                // A short body is rejected just as an oversized one is.
                if (total != m.size) throw new IOException("Incomplete APK");
            }
            mainHandler.post(new UpdateStatusTask(2));
            verifyChecksum(digest, m.sha256);
            verifyPackage(ctx, file, m);
            ok = true;
            return new StagedUpdate(m, file);
        } finally {
            c.disconnect();
            if (!ok && file != null) file.delete();
        }
    }

    /**
     * Formats the digest as lowercase two-digit hex, masking each byte with 255 so negative bytes
     * do not sign-extend, and compares it to the expected value ignoring case.
     */
    public static void verifyChecksum(MessageDigest digest, String expected) throws IOException {
        StringBuilder actual = new StringBuilder();
        for (byte b : digest.digest())
            actual.append(String.format(Locale.ROOT, "%02x", b & 255));
        if (!expected.equalsIgnoreCase(actual.toString())) throw new IOException("APK checksum mismatch");
    }

    // Accepts only a newer build of this app, matching the metadata and signed by the same signers
    public static void verifyPackage(Context ctx, File apk, UpdateMetadata m) throws IOException, PackageManager.NameNotFoundException {
        PackageManager pm = ctx.getPackageManager();
        // API 28 and later read signing certificates; older releases read the legacy signatures
        // field.
        int flags = Build.VERSION.SDK_INT >= 28 ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
        PackageInfo cur = pm.getPackageInfo(ctx.getPackageName(), flags);
        PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), flags);
        if (archive == null || !ctx.getPackageName().equals(archive.packageName) || (Build.VERSION.SDK_INT >= 28 ? archive.getLongVersionCode() : archive.versionCode) != m.versionCode || !m.versionName.equals(archive.versionName))
            throw new IOException("Unexpected APK package or version");
        long currentVersion = Build.VERSION.SDK_INT >= 28 ? cur.getLongVersionCode() : cur.versionCode;
        if (m.versionCode <= currentVersion) throw new IOException("Unexpected APK package or version");
        Signature[] curSigners, archiveSigners;
        if (Build.VERSION.SDK_INT < 28) {
            curSigners = cur.signatures;
            archiveSigners = archive.signatures;
        } else {
            curSigners = cur.signingInfo == null ? null : cur.signingInfo.getApkContentsSigners();
            archiveSigners = archive.signingInfo == null ? null : archive.signingInfo.getApkContentsSigners();
        }
        // Signers are compared as sets, so order and duplicates do not matter; the app must have
        // at least one signer, while an archive with none fails the equality.
        if (curSigners == null || curSigners.length == 0 || archiveSigners == null || !new HashSet<>(Arrays.asList(curSigners)).equals(new HashSet<>(Arrays.asList(archiveSigners))))
            throw new IOException("Unexpected APK signer");
    }

    public static void postProgress(int progress) {
        mainHandler.post(new DownloadProgressTask(progress));
    }

    public static void clearSession(Context ctx) {
        // commit writes synchronously, so the cleared session is visible to the next advance
        // straight away.
        prefs(ctx).edit().remove("session").remove("target").remove("started").remove("submitted").remove("pending").remove("confirmation_session").commit();
        confirmationIntent = null;
    }

    public static void markUpdated(Context ctx, long version, int session) {
        // Besides clearing the session, this drops any stored error and deferral and records which
        // session and version succeeded, so late result intents can still be recognised.
        prefs(ctx).edit().remove("session").remove("target").remove("started").remove("submitted").remove("pending").remove("confirmation_session").remove("install_error").remove("deferred").remove("deferred_until").putInt("updated_session", session).putLong("updated_version", version).putBoolean("updated", true).commit();
        confirmationIntent = null;
        setStatus(null, 0);
        Log.i("PedometerUpdate", "Installed version " + version);
    }

    /**
     * Returns true only when the intent proves the target version is installed; errors, pending
     * confirmations and unrelated intents return false.
     */
    public static boolean handleInstallResult(Context ctx, Intent i) {
        if (i == null) return false;
        SharedPreferences p = prefs(ctx);
        int active = p.getInt("session", -1);
        long target = p.getLong("target", 0L);
        if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(i.getAction())) {
            if (active >= 0 && target > 0L && getVersionCode(ctx) >= target) {
                markUpdated(ctx, target, active);
                return true;
            }
            return false;
        }
        if (!"kr.co.bridator.pedometer.UPDATE_RESULT".equals(i.getAction())) return false;
        int session = i.getIntExtra("pedometer_session", -1);
        // A missing EXTRA_SESSION_ID defaults to the app's own id and passes; a differing one
        // rejects the intent.
        if (session < 0 || i.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, session) != session) return false;
        int status = i.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        if (active != session) {
            // A result for an older session counts only if it reports success for the session and
            // version already recorded by markUpdated.
            if (status == PackageInstaller.STATUS_SUCCESS && p.getInt("updated_session", -1) == session && p.getLong("updated_version", 0L) == getVersionCode(ctx))
                return true;
            return false;
        }
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            // The system's confirmation screen arrives as an extra intent; advance shows it once
            // and then polls the session.
            confirmationIntent = Build.VERSION.SDK_INT >= 33 ? IntentExtraReader.getExtraIntent(i) : i.getParcelableExtra(Intent.EXTRA_INTENT);
            p.edit().putBoolean("pending", true).commit();
        } else {
            if (status == PackageInstaller.STATUS_SUCCESS && target > 0L && getVersionCode(ctx) >= target) {
                markUpdated(ctx, target, session);
                return true;
            }
            clearSession(ctx);
            setStatus(null, 0);
            String message = i.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
            // Integer.MIN_VALUE marks a missing legacy status in the log and stored fields.
            int legacy = i.getIntExtra("android.content.pm.extra.LEGACY_STATUS", Integer.MIN_VALUE);
            Log.w("PedometerUpdate", "Install session " + session + " target " + target + " status " + status + " legacy " + legacy + " message " + message);
            String reason;
            if (status == PackageInstaller.STATUS_FAILURE_BLOCKED)
                reason = "Android가 업데이트 설치를 차단했습니다. 휴대전화의 설치 확인 안내를 확인해 주세요.";
            else if (status == PackageInstaller.STATUS_FAILURE_STORAGE)
                reason = "저장 공간이 부족해 업데이트를 설치하지 못했습니다.";
            else if (status == PackageInstaller.STATUS_FAILURE_ABORTED)
                reason = "Android에서 업데이트 설치가 중단됐습니다.";
            else
                reason = "Android에서 업데이트 설치를 완료하지 못했습니다.";
            // The error text is picked up by the next advance; the other fields keep the raw
            // result for diagnosis.
            p.edit()
                    .putString("install_error", reason)
                    .putInt("install_status", status)
                    .putInt("install_legacy_status", legacy)
                    .putInt("install_result_session", session)
                    .putLong("install_result_target", target)
                    .putString("install_status_message", message)
                    .putString("install_other_package", i.getStringExtra(PackageInstaller.EXTRA_OTHER_PACKAGE_NAME))
                    .commit();
        }
        AppUpdater u = instance;
        if (u != null) u.advance(false, false);
        return false;
    }

    public static boolean isUpdatedTo(SharedPreferences p, long version) {
        // True only when no instance is live, so the update is announced by this check only while
        // the app's screen is not driving the updater.
        return instance == null && p.getBoolean("updated", false) && p.getLong("updated_version", 0L) == version;
    }

    public static void showUpdatedNotification(Context ctx) {
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        // Nothing is posted when notifications are disabled or, on API 33 and later, when the
        // notification permission is missing.
        if (nm == null || !nm.areNotificationsEnabled()) return;
        if (Build.VERSION.SDK_INT >= 33 && ctx.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
            return;
        nm.createNotificationChannel(new NotificationChannel("pedometer_update", "업데이트 완료", NotificationManager.IMPORTANCE_HIGH));
        // The request code 102 matches the notification id; FLAG_UPDATE_CURRENT reuses one
        // PendingIntent for repeated notices.
        PendingIntent pi = PendingIntent.getActivity(ctx, 102,
                new Intent(ctx, MainActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        nm.notify(102, new Notification.Builder(ctx, "pedometer_update")
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle("만보기 업데이트 완료")
                .setContentText("눌러서 만보기 열기")
                .setAutoCancel(true)
                .setContentIntent(pi)
                .addAction(new Notification.Action.Builder(null, "열기", pi).build())
                .build());
    }

    public static long getVersionCode(Context c) {
        try {
            PackageInfo info = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
            return Build.VERSION.SDK_INT >= 28 ? info.getLongVersionCode() : info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // The app's own package is always installed, so a lookup failure is treated as a
            // broken state rather than a checked error.
            throw new IllegalStateException(e);
        }
    }

    public static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("auto_update", Context.MODE_PRIVATE);
    }

    /**
     * Runs a manual check only when nothing is in progress and this is the live instance, clearing
     * any stale action first.
     */
    public final void recheck() {
        if (!installing && instance == this) {
            setAction(null, null);
            advance(false, true);
        }
    }

    /**
     * A call with the same message and progress as the current ones is ignored, and only a changed
     * message is logged; a null message also clears the action button.
     */
    public static void setStatus(String message, int progress) {
        if (Objects.equals(message, statusMessage) && progress == statusProgress) return;
        if (message != null && !message.equals(statusMessage)) Log.i("PedometerUpdate", message);
        statusMessage = message;
        statusProgress = progress;
        AppUpdater u = instance;
        if (u != null) {
            if (message == null) u.setAction(null, null);
            u.statusRefresher.run();
        }
    }

    public final void setAction(String label, Runnable callback) {
        boolean changed = !Objects.equals(actionLabel, label);
        actionLabel = label;
        actionCallback = callback;
        // Only a label change triggers a refresh; a new callback with the same label is stored
        // silently.
        if (changed && instance == this) statusRefresher.run();
    }

}
