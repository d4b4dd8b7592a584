// Stand-in for ffmpeg-kit (not served on Maven Central): a finished ffmpeg run.
package com.arthenica.ffmpegkit;

public final class FFmpegSession {

    private final ReturnCode returnCode;
    private final String output;

    FFmpegSession(ReturnCode returnCode, String output) {
        this.returnCode = returnCode;
        this.output = output;
    }

    public ReturnCode getReturnCode() {
        return returnCode;
    }

    /** Combined stdout and stderr of the ffmpeg process. */
    public String getOutput() {
        return output;
    }
}
