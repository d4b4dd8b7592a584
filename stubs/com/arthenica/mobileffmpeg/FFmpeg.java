// Stand-in for mobile-ffmpeg (not served on Maven Central): synchronous execution through the
// system's ffmpeg binary (via the ffmpeg-kit stand-in's FFmpegRunner); keeps the last result.
package com.arthenica.mobileffmpeg;

import com.arthenica.ffmpegkit.FFmpegRunner;
import com.arthenica.ffmpegkit.FFmpegSession;

import java.util.List;

public final class FFmpeg {

    private static int lastReturnCode = 0;
    private static String lastCommandOutput = "";

    private FFmpeg() {
    }

    /** Runs ffmpeg with these arguments and returns its exit code. */
    public static int execute(String[] arguments) {
        FFmpegSession session = FFmpegRunner.run(List.of(arguments));
        synchronized (FFmpeg.class) {
            lastReturnCode = session.getReturnCode().getValue();
            lastCommandOutput = session.getOutput();
            return lastReturnCode;
        }
    }

    public static synchronized int getLastReturnCode() {
        return lastReturnCode;
    }

    public static synchronized String getLastCommandOutput() {
        return lastCommandOutput;
    }
}
