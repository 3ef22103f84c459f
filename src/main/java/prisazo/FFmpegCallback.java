/*
 * Callback for an ffmpeg run; DownVideoItem waits for finish, error or cancel.
 */
package prisazo;

public interface FFmpegCallback {
    void onProgress(long cr, long all);
    void onFinish();
    void onError(String err);
    void onCancel();
}
