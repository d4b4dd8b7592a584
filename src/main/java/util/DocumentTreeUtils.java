package util;

import android.content.Context;
import android.content.UriPermission;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;

import model.SessionHolder;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

/**
 * Access to status folders through a document tree the user granted.
 */
public class DocumentTreeUtils {

    /**
     * The children of a granted tree, listed through its documents provider. Throws when the tree
     * cannot be listed.
     */
    public static List<SessionHolder.SourceFile> listFiles(Context context, Uri treeUri) throws FileNotFoundException {
        // Lists only the tree's root document, not the folders below it.
        Uri children = DocumentsContract.buildChildDocumentsUriUsingTree(treeUri, DocumentsContract.getTreeDocumentId(treeUri));
        String[] columns = {DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_DISPLAY_NAME};
        List<SessionHolder.SourceFile> files = new ArrayList<>();
        // The query-arguments form is what a documents provider serves; a device's resolver turns the
        // other forms into it, Robolectric's hands them on as they are.
        try (Cursor cursor = context.getContentResolver().query(children, columns, null, null)) {
            // A null cursor means the provider gave nothing; it is reported like an unreadable
            // folder. The try closes the cursor either way.
            if (cursor == null) {
                throw new FileNotFoundException("Cannot list " + treeUri);
            }
            while (cursor.moveToNext()) {
                // Columns are read by index, in the order of columns: 0 is the id, 1 the display
                // name.
                Uri uri = DocumentsContract.buildDocumentUriUsingTree(treeUri, cursor.getString(0));
                // The provider gives no file path, so path stays null.
                files.add(new SessionHolder.SourceFile(uri, cursor.getString(1), null));
            }
        }
        return files;
    }

    /**
     * Android 11 and later keep other apps' media folders from plain file access.
     */
    public static boolean needsTreeAccess() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
    }

    /**
     * True while the app holds a persisted read grant for the tree.
     */
    public static boolean canAccess(Context context, Uri treeUri) {
        for (UriPermission permission : context.getContentResolver().getPersistedUriPermissions()) {
            // The Uri must match exactly; a grant on another tree or Uri form does not count.
            if (permission.getUri().equals(treeUri) && permission.isReadPermission()) {
                return true;
            }
        }
        return false;
    }
}
