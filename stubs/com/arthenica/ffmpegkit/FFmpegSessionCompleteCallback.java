// Stand-in for ffmpeg-kit (not served on Maven Central): what executeAsync hands the finished
// session to.
package com.arthenica.ffmpegkit;

public interface FFmpegSessionCompleteCallback {

    void apply(FFmpegSession session);
}
