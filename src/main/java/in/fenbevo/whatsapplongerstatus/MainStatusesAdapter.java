/*
 * A RecyclerView adapter that shows status thumbnails from a list of SessionHolder.StatusItem,
 * with one extra footer cell when SplitterInitializer.showSaved is set. Images load through a
 * private Picasso instance that carries a VideoThumbnailHandler, so video thumbnails are requested
 * as prefixed strings. Selection lives in a SparseBooleanArray keyed by adapter position:
 * toggleSelection changes it and onBindViewHolder reads it to show a check icon. deleteItem,
 * saveItem and shareItem index into SessionHolder's shared statuses list and branch on whether the
 * item carries a Uri or a file path. The "enable_grid" preference picks a grid or list layout;
 * only the list layout gets save and share buttons and age text.
 */
package in.fenbevo.whatsapplongerstatus;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.provider.DocumentsContract;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import model.SessionHolder;
import util.SplitterInitializer;
import util.VideoThumbnailHandler;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Shows status items as a grid or list of thumbnails, plus one footer cell when saved updates are
 * visible. Type 1 is an image and type 2 a video. An item is either a file path or a document Uri:
 * when uri is non-null it is used and path is ignored.
 */
public class MainStatusesAdapter extends RecyclerView.Adapter {
    /**
     * The list used for counting and binding; the constructor keeps the caller's reference, so
     * outside changes show only after a notify call.
     */
    private final List<SessionHolder.StatusItem> items;
    private final MainStatusesFragment.OnListFragmentInteractionListener clickListener;
    private final MainStatusesFragment.OnLongTouchListener longClickListener;
    /**
     * Used for toasts, the content resolver and dialogs; deleteItem and the footer call
     * MainActivity only when this context is one.
     */
    private Context context;
    SharedPreferences preferences;
    /**
     * Set by toggleSelection and cleared when the last selection is removed; while true, a short
     * tap goes to the long-touch listener instead of the click listener.
     */
    public boolean inSelectionMode = false;
    /**
     * Keys are adapter positions and only true values are stored, because deselecting deletes the
     * key, so size() equals the number of selected items.
     */
    private SparseBooleanArray selectedPositions;
    VideoThumbnailHandler thumbnailHandler;
    /**
     * A separate Picasso instance built on the application context, so the video thumbnail request
     * handler is registered for every load made here.
     */
    Picasso picasso;

    public MainStatusesAdapter(Context context, List<SessionHolder.StatusItem> items, MainStatusesFragment.OnListFragmentInteractionListener clickListener, MainStatusesFragment.OnLongTouchListener longClickListener) {
        this.items = items;
        this.clickListener = clickListener;
        this.context = context;
        this.longClickListener = longClickListener;
        thumbnailHandler = new VideoThumbnailHandler(context);
        picasso = new Picasso.Builder(context.getApplicationContext()).addRequestHandler(thumbnailHandler).build();
        // Read again on every view creation and bind to check "enable_grid", which defaults to
        // true (grid).
        preferences = this.context.getSharedPreferences("in.fenbevo.whatsapplongerstatus", Context.MODE_PRIVATE);
        selectedPositions = new SparseBooleanArray();
    }

    /**
     * Starts the adapter with nothing selected.
     */
    public void init() {
        inSelectionMode = false;
        // Nothing is notified here, so check icons already drawn stay visible until their rows are
        // rebound.
        selectedPositions.clear();
    }

    public void clearSelection() {
        // Each selected row is marked for rebind before the array is cleared, and the rebind runs
        // later against the emptied array, which hides its check icon; inSelectionMode is left
        // unchanged.
        for (int i = 0; i < selectedPositions.size(); i++) {
            notifyItemChanged(selectedPositions.keyAt(i));
        }
        selectedPositions.clear();
    }

    public void deleteItem(int pos) {
        // The position is checked against SessionHolder's statuses list, the same list the item is
        // read from and removed from below.
        if (pos >= 0 && pos < SessionHolder.getInstance().statuses.size()) {
            SessionHolder.StatusItem item = SessionHolder.getInstance().statuses.get(pos);
            String path = item.path;
            Uri uri = item.uri;

            // Uri items go through DocumentsContract; if that throws FileNotFoundException, a
            // toast is shown and the item is still removed from the list below.
            if(uri != null) {
                ContentResolver contentResolver = this.context.getContentResolver();
                try {
                    DocumentsContract.deleteDocument(contentResolver, uri);
                } catch (FileNotFoundException e) {
                    Toast.makeText(this.context, "Deleting Document Access Framework files is not supported", Toast.LENGTH_SHORT).show();
                }
            } else {
                File f = new File(path);
                // A path item is deleted only if the file exists; either way the list entry is
                // removed afterwards.
                if (f.exists()) {
                    f.delete();
                }
            }

            boolean isEmpty;
            // The removal and the emptiness check happen under one lock on the shared list, so
            // other code that locks the same list sees them as a single step.
            synchronized (SessionHolder.getInstance().statuses) {
                SessionHolder.getInstance().statuses.remove(pos);
                isEmpty = SessionHolder.getInstance().statuses.isEmpty();
            }
            // Notify the adapter about the removal
            notifyItemRemoved(pos);
            // Notify about the range change to update positions
            notifyItemRangeChanged(pos, getItemCount());

            // If the list is now empty, refresh the activity
            if (isEmpty && context instanceof MainActivity) {
                ((MainActivity) context).refreshStatuses();
            }
        } else {
            Log.e("AdapterMainStatuses", "Invalid position for delete: " + pos);
        }
    }

    /**
     * SparseBooleanArray keeps its keys in ascending order, so the result is sorted whatever order
     * the rows were selected in. For example, toggling 5 then 2 returns [2, 5].
     */
    public List<Integer> getSelectedPositions() {
        List<Integer> selectedItems = new ArrayList<>(selectedPositions.size());
        for (int i = 0; i < selectedPositions.size(); i++) {
            selectedItems.add(selectedPositions.keyAt(i));
        }
        return selectedItems;
    }

    public boolean saveItem(int pos, boolean showToast) {
        // While saved updates are being shown, saving is refused and false is returned before any
        // position check.
        if (SplitterInitializer.showSaved) {
            Toast.makeText(context, "This is already in saved updates!", Toast.LENGTH_LONG).show();
            return false;
        }

        if (pos >= 0 && pos < SessionHolder.getInstance().statuses.size()) {
            SessionHolder.StatusItem item = SessionHolder.getInstance().statuses.get(pos);
            String path = item.path;
            Uri uri = item.uri;

            String finalDirectoryName = context.getResources().getString(R.string.app_name);
            // Type 2 goes under the public Movies directory and every other type under Pictures,
            // each in a subfolder named by the app_name string.
            File rootDir = item.type == 2 ? Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES) : Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            File finalDir = new File(rootDir, finalDirectoryName);
            // The folder is created only when missing; if mkdirs fails the save stops with false
            // and no copy is attempted.
            if (!finalDir.exists() && !finalDir.isDirectory()) {
                if (finalDir.mkdirs()) {
                    Log.i("CreateDir", "App dir created");
                } else {
                    Log.w("CreateDir", "Unable to create app dir!");
                    Toast.makeText(context, "Error occurred creating directory", Toast.LENGTH_LONG).show();
                    return false;
                }
            } else {
                Log.i("CreateDir", "App dir already exists");
            }

            try {
                // The prefix runs from year down to milliseconds, joined by underscores, so two
                // saves of the same item get different file names.
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss_SSS");
                String mimeType = item.type == 2 ? "video/*" : "image/*";

                if(uri != null) {
                    //Handle DAF files by opening an inputstream to the uri
                    String name = item.toString();
                    // The item's toString text becomes the name suffix; when that text is the
                    // placeholder "Document Access Framework file", a generic "status" name with
                    // .mp4 for videos or .jpg otherwise is used.
                    name = name != null && !name.equals("Document Access Framework file") ? dateFormat.format(new Date()) + "_" + name :
                            dateFormat.format(new Date()) + "_" + "status" + (item.type == 2 ? ".mp4" : ".jpg");
                    File file = new File(finalDir, name);
                    // Uri content can only be read as a stream, so it is copied in 4 KB chunks
                    // until read returns -1; both streams are closed however the copy ends.
                    try (InputStream in = context.getContentResolver().openInputStream(uri);
                         OutputStream out = new FileOutputStream(file)) {
                        byte[] buf = new byte[4096];
                        int len;
                        while ((len = in.read(buf)) != -1) {
                            out.write(buf, 0, len);
                        }
                    }
                    if (showToast) Toast.makeText(context, "Status saved", Toast.LENGTH_SHORT).show();
                    // The media scanner is told about the new file so gallery apps can list it;
                    // the MIME type is the wildcard chosen from the item type.
                    MediaScannerConnection.scanFile(context, new String[] { file.getAbsolutePath() }, new String[] { mimeType }, null);
                    return true;
                } else {
                    // The name is the timestamp plus the path's last five characters, which keeps
                    // the extension. For example, a path ending "abc.jpg" gives the timestamp
                    // followed by "c.jpg".
                    String name = dateFormat.format(new Date()) + path.substring(path.length() - 5, path.length());
                    File file = new File(finalDir, name);
                    SplitterInitializer.copyFile(new File(path), file);
                    if (showToast) Toast.makeText(context, "Status saved", Toast.LENGTH_SHORT).show();
                    MediaScannerConnection.scanFile(context, new String[] { file.getAbsolutePath() }, new String[] { mimeType }, null);
                    return true;
                }
            } catch (IOException e) {
                // An IOException from either copy branch ends up here; the method then falls
                // through to return false.
                Log.wtf("SAVEFEATURE", e.toString());
                e.printStackTrace();
                if (showToast) Toast.makeText(context, "Save to device failed!!", Toast.LENGTH_SHORT).show();
            }
        } else {
            Log.e("AdapterMainStatuses", "Invalid position for save: " + pos);
            Toast.makeText(context, "The selected item could not be saved.", Toast.LENGTH_SHORT).show();
        }
        return false;
    }

    public void shareItem(int pos) {
        if (pos >= 0 && pos < SessionHolder.getInstance().statuses.size()) {
            // The indeterminate dialog appears before any copying and is dismissed by the delayed
            // task below whether or not sharing succeeded.
            final ProgressDialog progress = new ProgressDialog(this.context);
            progress.setMessage("Loading...");
            progress.setIndeterminate(true);
            progress.show();
            SessionHolder.StatusItem item = SessionHolder.getInstance().statuses.get(pos);
            int type = item.type;
            String path = item.path;
            Uri uri = item.uri;

            // Types other than 1 and 2 share nothing, but the dialog is still shown and later
            // dismissed.
            if (type == 1) {
                try {
                    if(uri == null) {
                        // A path item is copied to a fixed cache file, so each image share
                        // overwrites the previous copy. That file is then exposed through the
                        // FileProvider authority, which has to match a provider declared for the
                        // app.
                        File temp = new File(context.getCacheDir(), "images");
                        temp.mkdirs();
                        temp = new File(temp + File.separator + "image.jpg");

                        SplitterInitializer.copyFile(new File(path), temp);
                        uri = FileProvider.getUriForFile(context, "in.fenbevo.whatsapplongerstatus.provider", temp);
                    }

                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_SEND);
                    // The read grant lets the app chosen in the chooser open the content Uri.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.setDataAndType(uri, "image/*");
                    intent.putExtra(Intent.EXTRA_STREAM, uri);
                    intent.putExtra(Intent.EXTRA_TEXT, "Shared using statusapp.example ");
                    context.startActivity(Intent.createChooser(intent, "Share status"));
                } catch (Exception e) {
                    Toast.makeText(context, "Error occurred!", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            } else if (type == 2) {
                try {
                    if(uri == null) {
                        File temp = new File(context.getCacheDir(), "images");
                        temp.mkdirs();
                        // Videos use the same "images" cache folder but their own fixed name,
                        // video.mp4, so an image share and a video share do not overwrite each
                        // other.
                        temp = new File(temp + File.separator + "video.mp4");

                        SplitterInitializer.copyFile(new File(path), temp);
                        uri = FileProvider.getUriForFile(context, "in.fenbevo.whatsapplongerstatus.provider", temp);
                    }

                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_SEND);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.setDataAndType(uri, "video/*");
                    intent.putExtra(Intent.EXTRA_STREAM, uri);
                    intent.putExtra(Intent.EXTRA_TEXT, "Shared using statusapp.example ");
                    intent.putExtra(Intent.EXTRA_SUBJECT, "Shared WhatsApp Status");
                    context.startActivity(Intent.createChooser(intent, "Share status"));
                } catch (Exception e) {
                    Toast.makeText(context, "Error occurred!", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }
            // A no-argument Handler posts to the calling thread's Looper; the dialog is closed one
            // second later, and any exception from dismiss is swallowed.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (progress != null && progress.isShowing()) {
                        try {
                            progress.dismiss();
                        } catch (final Exception e) {
                        }
                    }
                }
            }, 1000);
        } else {
            Toast.makeText(context, "Selected items cannot be shared.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Selection is a toggle. For example, selecting 3 gives {3} and turns selection mode on;
     * toggling 3 again empties the array and turns the mode off. Only that row is rebound.
     */
    public void toggleSelection(int pos) {
        inSelectionMode = true;

        if (selectedPositions.get(pos, false)) {
            selectedPositions.delete(pos);
        } else {
            selectedPositions.put(pos, true);
        }

        if (selectedPositions.size() == 0) {
            inSelectionMode = false;
        }

        notifyItemChanged(pos);
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero items. The footer adds one, so 4 items with showSaved set
        // gives 5, and position 4 is the footer.
        int count = items != null ? items.size() : 0;
        if (SplitterInitializer.showSaved) {
            count++; // Add 1 for the footer
        }
        Log.d("AdapterMainStatuses", "getItemCount called, returning: " + count);
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        // The footer takes the slot just past the last item; view type 1 here has to match the
        // footer branch in onCreateViewHolder.
        if (SplitterInitializer.showSaved && position == items.size()) {
            return 1; // Footer view type
        }
        return 0; // Regular item view type
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 1) {
            // Footer view
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_status_additional, parent, false);
            return new FooterViewHolder(view);
        } else {
            // Regular item view
            View view;
            // The layout is fixed when the holder is created, so holders made before the
            // preference changed keep their old layout until the list is rebuilt.
            if(preferences.getBoolean("enable_grid", true)) {
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_status_grid, parent, false);
            } else {
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_status, parent, false);
            }
            Log.d("AdapterMainStatuses", "Created ViewHolder with view type: " +
                    (preferences.getBoolean("enable_grid", true) ? "grid" : "line"));

            return new StatusViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // Positions outside the count, footer included, are logged and skipped.
        if (position < 0 || position >= getItemCount()) {
            Log.e("AdapterMainStatuses", "Invalid position: " + position + ", itemCount: " + getItemCount());
            return;
        }

        // The footer only opens import, and only when the context is MainActivity; it returns
        // before any item binding.
        if (holder instanceof FooterViewHolder) {
            FooterViewHolder footerHolder = (FooterViewHolder) holder;
            footerHolder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (context instanceof MainActivity) {
                        ((MainActivity) context).onImportClicked();
                    }
                }
            });
            return;
        }

        // Regular item handling
        StatusViewHolder statusHolder = (StatusViewHolder) holder;
        // This guard keeps items.get from being called for a position past the list.
        if (position >= items.size()) {
            Log.e("AdapterMainStatuses", "Position out of mValues range: " + position + ", list size: " + items.size());
            return;
        }

        // The item is stored on the holder so the listeners below read whatever item is bound when
        // they fire, not a copy taken earlier.
        statusHolder.status = items.get(position);
        Log.d("AdapterMainStatuses", "Binding item at position " + position + ", type: " + statusHolder.status.type + ", filepath: " + statusHolder.status.path);

        statusHolder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returning true consumes the long press even when no listener is set, so no click
                // fires after it.
                if (null != longClickListener) {
                    longClickListener.onLongTouch(statusHolder.status);
                }
                return true;
            }
        });

        // Images load straight from their Uri or file. Videos load as a string made of
        // VideoThumbnailHandler.PREFIX, a colon and the Uri or path, which that handler serves.
        // fit and centerCrop fill the thumbnail view.
        if (statusHolder.status.type == 1) { // Image
            Log.d("AdapterMainStatuses", "Loading image for position " + position);
            if (statusHolder.status.uri != null) {
                picasso.load(statusHolder.status.uri)
                        .fit()
                        .centerCrop()
                        .into(statusHolder.thumbnail);
            } else {
                picasso.load(new File(statusHolder.status.path))
                        .fit()
                        .centerCrop()
                        .into(statusHolder.thumbnail);
            }
            statusHolder.playIcon.setVisibility(View.INVISIBLE);
        } else if (statusHolder.status.type == 2) { // Video
            Log.d("AdapterMainStatuses", "Loading video thumbnail for position " + position);
            if (statusHolder.status.uri != null) {
                picasso.load(VideoThumbnailHandler.PREFIX + ":" + statusHolder.status.uri.toString())
                        .fit()
                        .centerCrop()
                        .into(statusHolder.thumbnail);
            } else {
                picasso.load(VideoThumbnailHandler.PREFIX + ":" + statusHolder.status.path)
                        .fit()
                        .centerCrop()
                        .into(statusHolder.thumbnail);
            }
            statusHolder.playIcon.setVisibility(View.VISIBLE);
        }

        // GONE rather than INVISIBLE, so an unselected row gives up the icon's space.
        if (selectedPositions.get(position, false)) {
            statusHolder.selectedIcon.setVisibility(View.VISIBLE);
        } else {
            statusHolder.selectedIcon.setVisibility(View.GONE);
        }

        statusHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (null != clickListener) {
                    // In selection mode a tap is forwarded to the long-touch listener, so it acts
                    // like a long press; both routes run only when clickListener is non-null.
                    if(inSelectionMode) {
                        longClickListener.onLongTouch(statusHolder.status);
                    } else {
                        clickListener.onListFragmentInteraction(statusHolder.status);
                    }
                }
            }
        });

        // The grid layout stops here: it gets no save or share listeners and no age text.
        if (preferences.getBoolean("enable_grid", true)) return;

        statusHolder.saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // position is captured when the row is bound, which is why deleteItem asks for
                // positions from the removed index onward to be rebound.
                saveItem(position, true);
            }
        });

        statusHolder.shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareItem(position);
            }
        });

        // set status time
        long timeDifferenceInHours = statusHolder.status.hoursAgo;
        // Age is shown in days only above 24 hours, using integer division. For example, 50 hours
        // gives 50 / 24 = 2, shown as "2 days ago"; exactly 24 shows "24 hrs ago"; and 0 hours
        // falls through to minutesAgo.
        if (timeDifferenceInHours > 24) {
            timeDifferenceInHours = timeDifferenceInHours / 24;
            statusHolder.timeText.setText(String.format("%s days ago", timeDifferenceInHours));
        } else if (timeDifferenceInHours > 0) {
            statusHolder.timeText.setText(String.format("%s hrs ago", timeDifferenceInHours));
        } else {
            statusHolder.timeText.setText(String.format("%s min ago", statusHolder.status.minutesAgo));
        }
    }

    /**
     * Holds one regular cell's child views, looked up once when the holder is created, plus the
     * StatusItem last bound to it, which the click listeners read.
     */
    public class StatusViewHolder extends RecyclerView.ViewHolder {
        public final View itemView;
        public final ImageView thumbnail;
        public final ImageView playIcon;
        public final ImageView selectedIcon;
        public final TextView timeText;
        public final LinearLayout saveButton;
        public final LinearLayout shareButton;
        public SessionHolder.StatusItem status;

        public StatusViewHolder(View view) {
            super(view);
            itemView = view;
            thumbnail = view.findViewById(R.id.thumbnail);
            timeText = view.findViewById(R.id.status_time);
            saveButton = view.findViewById(R.id.save_layout);
            shareButton = view.findViewById(R.id.share_layout);
            playIcon = view.findViewById(R.id.play_icon);
            selectedIcon = view.findViewById(R.id.selected_icon);
        }

        @Override
        public String toString() {
            // Appends a single quote to the default ViewHolder text.
            return super.toString() + "'";
        }
    }

    /**
     * The container is the view that onBindViewHolder wires to the import action.
     */
    public class FooterViewHolder extends RecyclerView.ViewHolder {
        public final LinearLayout container;

        public FooterViewHolder(View view) {
            super(view);
            container = view.findViewById(R.id.item_additional);
        }
    }
}
