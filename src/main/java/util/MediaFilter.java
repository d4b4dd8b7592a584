package util;

/**
 * Which statuses the lists show; the index is the row of the media type dialog.
 */
public enum MediaFilter {
    Both, Videos, Images;

    public static MediaFilter fromIndex(int index) {
        // An index outside 0 to 2 throws ArrayIndexOutOfBoundsException. Reordering the constants
        // moves the dialog rows.
        return values()[index];
    }

    public int getIndex() {
        return ordinal();
    }
}
