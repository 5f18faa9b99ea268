/*
 * When run, sets the downloading status, passing the stored messageId as setStatus's second
 * argument.
 */
package app.update;

public final class DownloadProgressTask implements Runnable {
    public final int messageId;
    public DownloadProgressTask(int messageId) {
        this.messageId = messageId;
    }
    @Override public void run() {
        AppUpdater.setStatus("업데이트 다운로드 중", messageId);
    }
}
