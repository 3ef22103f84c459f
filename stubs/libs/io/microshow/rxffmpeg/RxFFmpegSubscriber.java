// Stands in for io.microshow.rxffmpeg.RxFFmpegSubscriber: what an ffmpeg run reports to. Its methods are
// called on the run's background thread.
package io.microshow.rxffmpeg;

public abstract class RxFFmpegSubscriber {
    /** ffmpeg exited with 0. */
    public abstract void onFinish();

    /** progress: percent of the input duration done; progressTime: media time done, in ms. */
    public abstract void onProgress(int progress, long progressTime);

    /** ffmpeg was stopped by a signal. */
    public abstract void onCancel();

    /** ffmpeg failed (or could not start); message ends with its last output lines. */
    public abstract void onError(String message);
}
