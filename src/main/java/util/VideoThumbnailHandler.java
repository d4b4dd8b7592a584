/*
 * Lets Picasso load a video frame for URIs of the form videothumbnail:<source>. canHandleRequest
 * claims that scheme, and load passes the rest to MediaMetadataRetriever as either a file path or
 * a content Uri.
 */
package util;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;
import com.squareup.picasso.RequestHandler;

import java.io.IOException;

/**
 * Picasso handler for "PREFIX:&lt;uri or path&gt;" requests: a frame of the video.
 */
public class VideoThumbnailHandler extends RequestHandler {

    public static final String PREFIX = "videothumbnail";
    private final Context context;

    public VideoThumbnailHandler(Context context) {
        // Holding the application context keeps any activity out of this long-lived handler.
        this.context = context.getApplicationContext();
    }

    @Override
    public boolean canHandleRequest(Request data) {
        return PREFIX.equals(data.uri.getScheme());
    }

    @Override
    public Result load(Request request, int networkPolicy) throws IOException {
        // Takes the part after the scheme: videothumbnail:/sdcard/a.mp4 gives /sdcard/a.mp4, read
        // as a path. A source not starting with a slash is parsed as a Uri.
        String source = request.uri.getEncodedSchemeSpecificPart();
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (source.startsWith("/")) {
                retriever.setDataSource(source);
            } else {
                retriever.setDataSource(context, Uri.parse(source));
            }
            Bitmap frame = retriever.getFrameAtTime();
            if (frame == null) {
                throw new IOException("No frame in " + source);
            }
            return new Result(frame, Picasso.LoadedFrom.DISK);
        } catch (RuntimeException e) {
            throw new IOException("Cannot read " + source, e);
        } finally {
            // Runs on success and on every failure path, so the retriever is always released.
            retriever.release();
        }
    }
}
