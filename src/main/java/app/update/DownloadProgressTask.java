/*
 * When run, sets the downloading status with the stored progress percentage.
 */
package app.update;

public final class DownloadProgressTask implements Runnable {
    public final int progress;
    public DownloadProgressTask(int progress) {
        this.progress = progress;
    }
    @Override public void run() {
        AppUpdater.setStatus("업데이트 다운로드 중", progress);
    }
}
