/*
 * Services the host app gives Prisazo code: network state, paths, server host, version, update
 * prompt and ffmpeg.
 */
package prisazo;

public interface GoApplication {
    void      willExit();
    boolean   isWifi();
    String    host();
    long      appVersion();
    String    appPath();
    String    sdCardPath();
    String    sdAppPath();
    void      needUpapk(String apkpath);
    void      exFFmpeg(StringArray args, FFmpegCallback cb);
}
