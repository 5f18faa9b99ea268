/*
 * Runnable that, when run, shows one of two fixed AppUpdater statuses or aborts, chosen by kind.
 */
package app.update;

public final class UpdateStatusTask implements Runnable {
    public final int kind;
    public UpdateStatusTask(int kind) {
        this.kind = kind;
    }
    @Override public void run() {
        switch (kind) {
            case 0: AppUpdater.setStatus("Android에서 업데이트 설치 중", -1);
                break;
            case 1: AppUpdater.abortWith(null);
                break;
            // Any kind other than 0 or 1 shows the file-check status.
            default: AppUpdater.setStatus("업데이트 파일 확인 중", -1);
        }
    }
}
