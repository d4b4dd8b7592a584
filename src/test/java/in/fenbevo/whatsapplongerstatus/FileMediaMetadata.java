package in.fenbevo.whatsapplongerstatus;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * The platform's part for tests and the start command: Robolectric's MediaMetadataRetriever knows only
 * what was added to it, so for a local file with nothing added the duration is read from the file
 * with Debian's ffprobe, as a device reads it (milliseconds; none for a file that is no media).
 */
@Implements(MediaMetadataRetriever.class)
public class FileMediaMetadata extends ShadowMediaMetadataRetriever {

    private String path;

    @Implementation
    @Override
    protected void setDataSource(String path) {
        this.path = path;
        // super still records the source, so metadata added for this path takes precedence.
        super.setDataSource(path);
    }

    @Implementation
    @Override
    protected void setDataSource(Context context, Uri uri) {
        // Only scheme-less and file Uris have a path ffprobe can read; other Uris rely on the
        // shadow alone.
        path = uri.getScheme() == null || "file".equals(uri.getScheme()) ? uri.getPath() : null;
        super.setDataSource(context, uri);
    }

    @Implementation
    @Override
    protected String extractMetadata(int keyCode) {
        String value = super.extractMetadata(keyCode);
        // Added metadata wins; only a local file's absent duration goes to ffprobe.
        if (value != null || path == null || keyCode != MediaMetadataRetriever.METADATA_KEY_DURATION) {
            return value;
        }
        return durationMs(path);
    }

    /** The file's duration in milliseconds as Debian's ffprobe reads it; null for a file that is no media. */
    static String durationMs(String path) {
        try {
            // csv=p=0 prints only the seconds, such as "3.504000".
            Process ffprobe = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format=duration",
                    "-of", "csv=p=0", path).start();
            // The output is read in full before waitFor, so a full pipe cannot stall the process.
            String seconds = new String(ffprobe.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
            // Seconds become rounded milliseconds: 3.5046 gives 3505. A non-zero exit, absent
            // ffprobe or non-number gives null.
            return ffprobe.waitFor() == 0 ? String.valueOf(Math.round(Double.parseDouble(seconds) * 1000)) : null;
        } catch (IOException | InterruptedException | NumberFormatException e) {
            return null;
        }
    }
}
