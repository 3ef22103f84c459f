// Stands in for io.microshow.rxffmpeg.RxFFmpegInvoke: runs the system's ffmpeg (/usr/bin/ffmpeg) with a
// command's arguments on a background thread and reports progress (read from ffmpeg's output when the
// input duration is known), finish, cancel or error.
package io.microshow.rxffmpeg;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class RxFFmpegInvoke {
    private static final String FFMPEG = "/usr/bin/ffmpeg";
    private static final Pattern DURATION = Pattern.compile("Duration: (\\d+):(\\d+):(\\d+(?:\\.\\d+)?)");
    private static final Pattern TIME = Pattern.compile("time=(\\d+):(\\d+):(\\d+(?:\\.\\d+)?)");
    private static final RxFFmpegInvoke INSTANCE = new RxFFmpegInvoke();

    private RxFFmpegInvoke() {}

    public static RxFFmpegInvoke getInstance() { return INSTANCE; }

    /** A command such as {"ffmpeg", "-i", in, out} (the leading "ffmpeg" is optional); it runs once subscribed. */
    public Command runCommandRxJava(String[] args) { return new Command(args); }

    public static final class Command {
        private final String[] args;

        private Command(String[] args) { this.args = args; }

        public void subscribe(RxFFmpegSubscriber s) {
            new Thread(() -> run(args, s), "rxffmpeg").start();
        }
    }

    private static void run(String[] args, RxFFmpegSubscriber s) {
        List<String> cmd = new ArrayList<>(Arrays.asList(FFMPEG, "-nostdin", "-hide_banner"));
        int from = args.length > 0 && (args[0].equals("ffmpeg") || args[0].endsWith("/ffmpeg")) ? 1 : 0;
        cmd.addAll(Arrays.asList(args).subList(from, args.length));
        Deque<String> tail = new ArrayDeque<>();
        try {
            Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
            long total = 0;
            boolean readingInputs = true;
            try (BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
                // readLine also ends at '\r', which ends each of ffmpeg's progress lines
                for (String line; (line = in.readLine()) != null; ) {
                    if (line.isEmpty()) continue;
                    if (tail.size() == 5) tail.removeFirst();
                    tail.addLast(line);
                    if (line.startsWith("Output #")) readingInputs = false;
                    Matcher m = (readingInputs ? DURATION : TIME).matcher(line);
                    if (!m.find()) continue;
                    if (readingInputs) total += millis(m);
                    else if (total > 0) s.onProgress((int) Math.min(100, millis(m) * 100 / total), millis(m));
                }
            }
            int code = p.waitFor();
            // 255: ffmpeg ended on SIGINT/SIGTERM; 137: killed
            if (code == 0) s.onFinish();
            else if (code == 255 || code == 137) s.onCancel();
            else s.onError("ffmpeg exited with " + code + ":\n" + String.join("\n", tail));
        } catch (IOException | InterruptedException e) {
            s.onError(e.toString());
        }
    }

    private static long millis(Matcher m) {
        return (Long.parseLong(m.group(1)) * 3600 + Long.parseLong(m.group(2)) * 60) * 1000
                + Math.round(Double.parseDouble(m.group(3)) * 1000);
    }
}
