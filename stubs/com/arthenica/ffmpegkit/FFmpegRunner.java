// Stand-in for ffmpeg-kit (not served on Maven Central): runs the system's ffmpeg binary as a
// child process. Shared by the ffmpeg-kit and mobile-ffmpeg stand-ins.
package com.arthenica.ffmpegkit;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class FFmpegRunner {

    private FFmpegRunner() {
    }

    /**
     * Runs {@code ffmpeg} with exactly these arguments, stdin from /dev/null, stderr merged into
     * stdout. Returns the exit code and the combined output; code 1 if ffmpeg could not be run.
     */
    public static FFmpegSession run(List<String> arguments) {
        List<String> command = new ArrayList<>();
        command.add("ffmpeg");
        command.addAll(arguments);
        ProcessBuilder builder = new ProcessBuilder(command)
                .redirectInput(ProcessBuilder.Redirect.from(new File("/dev/null")))
                .redirectErrorStream(true);
        try {
            Process process = builder.start();
            String output;
            try (InputStream in = process.getInputStream()) {
                output = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            int exitCode = process.waitFor();
            return new FFmpegSession(new ReturnCode(exitCode), output);
        } catch (IOException e) {
            return new FFmpegSession(new ReturnCode(1), String.valueOf(e.getMessage()));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return new FFmpegSession(new ReturnCode(ReturnCode.CANCEL), "Interrupted");
        }
    }
}
