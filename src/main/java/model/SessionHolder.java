package model;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * The one session list of statuses shown by the main screen and paged by the viewer. The list is
 * reassigned on every load, so callers always read it through the field.
 */
public class SessionHolder {

    /**
     * Created eagerly, so every thread gets the same instance.
     */
    private static final SessionHolder instance = new SessionHolder();

    /**
     * Replaced on each load, not cleared: a caller keeping an older list keeps the older contents.
     */
    public List<StatusItem> statuses = new ArrayList<>();

    public static SessionHolder getInstance() {
        return instance;
    }

    /**
     * One status: a file path or a document Uri, type 1 image or 2 video.
     */
    public static class StatusItem {
        public final String id;
        public final String path;
        public final Uri uri;
        public final String name;
        /**
         * loadPaths sets hoursAgo to whole hours, not a remainder: 125 minutes gives hoursAgo 2
         * and minutesAgo 125.
         */
        public final long hoursAgo;
        public final long minutesAgo;
        /**
         * loadPaths sets position to the item's index in the list and id to that index as text.
         */
        public final int position;
        public final int type;

        public StatusItem(String id, String path, Uri uri, String name, long hoursAgo, long minutesAgo, int position, int type) {
            this.id = id;
            this.path = path;
            this.uri = uri;
            this.name = name;
            this.hoursAgo = hoursAgo;
            this.minutesAgo = minutesAgo;
            this.position = position;
            this.type = type;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * A file listed from a document tree.
     */
    public static class SourceFile {
        public final Uri uri;
        public final String name;
        public final String path;

        /**
         * path may be null; listFiles gives only the Uri.
         */
        public SourceFile(Uri uri, String name, String path) {
            this.uri = uri;
            this.name = name;
            this.path = path;
        }
    }
}
