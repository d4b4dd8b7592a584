/*
 * Shows one entry of the shared SessionHolder status list as either a zoomable photo or a video,
 * and warms the Picasso cache for the photos on either side of it. newInstance stores the page
 * index in the arguments, onCreate reads it back, and onCreateView inflates the layout, finds both
 * views and calls showItem for that page. Once showItem has set mediaType to 2, onResume, onPause
 * and setUserVisibleHint start and pause the video. Every read of the statuses list happens inside
 * a block synchronized on that list.
 */
package app.resources;

import model.SessionHolder;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.fragment.app.Fragment;

import com.github.chrisbanes.photoview.PhotoView;
import com.squareup.picasso.Picasso;

import in.fenbevo.whatsapplongerstatus.R;

import java.io.File;

public class PageFragment extends Fragment {

    PhotoView photoView;
    VideoView videoView;
    MediaController mediaController;
    /**
     * Type of the item last shown, 0 until showItem sets it; the lifecycle callbacks act only when
     * it is 2, so they do nothing for photos or before the first showItem.
     */
    int mediaType;
    String mediaPath;
    int pendingIndex = 0;
    private MediaFragmentListener listener;
    /**
     * Index into SessionHolder statuses that this page displays, read from the arguments in
     * onCreate.
     */
    private int page;
    /**
     * Captured in onCreate and used later for the MediaController and the error toast.
     */
    private Context context;

    public PageFragment(){

    }

    /**
     * The page index is stored under "param1", the key that onCreate reads back; with no arguments the
     * page is 0.
     */
    public static PageFragment newInstance(int page){

        PageFragment pageFragment = new PageFragment();
        Bundle args = new Bundle();
        args.putInt("param1", page);
        pageFragment.setArguments(args);
        return pageFragment;
    }

    public void showItem(int i){

        // showItem needs both views, which exist only after onCreateView has found them; calling
        // it earlier does nothing.
        if(photoView == null || videoView == null) return;

        SessionHolder.StatusItem statusItem = null;

        // The size check and the get share one lock, so the index is checked against the list it
        // is read from; an out-of-range index, e.g. 5 in a list of 5, returns and leaves the views
        // unchanged.
        synchronized (SessionHolder.getInstance().statuses) {
            if (i >= 0 && i < SessionHolder.getInstance().statuses.size())
                statusItem = SessionHolder.getInstance().statuses.get(i);
            else return;
        }


        mediaPath = statusItem.path;
        Uri uri = statusItem.uri;
        mediaType = statusItem.type;

        // 1 = photo, 2 = video
        if(mediaType == 1){
            videoView.setVisibility(View.GONE);
            photoView.setVisibility(View.VISIBLE);

            // A content Uri takes priority over a file path; with neither, the photo view stays
            // visible but nothing is loaded.
            if(uri != null) Picasso.get().load(uri).noFade().into(photoView);
            else if (mediaPath != null) Picasso.get().load(new File(mediaPath)).noFade().into(photoView);
        }
        else if(mediaType == 2){
            photoView.setVisibility(View.GONE);
            videoView.setVisibility(View.VISIBLE);

            try {
                // A new controller is built and anchored to the video on each showItem call for a
                // video.
                mediaController = new MediaController(context);
                mediaController.setAnchorView(videoView);

                // A missing Uri falls back to a file Uri built from the path; with no path either,
                // the method returns here and skips the neighbour prefetch below.
                if(uri == null){
                    if(mediaPath == null) return;

                    uri = Uri.fromFile(new File(mediaPath));
                }

                videoView.setMediaController(mediaController);
                videoView.setVideoURI(uri);
                videoView.requestFocus();
                // Playback starts 100 ms later on this thread, and only if isResumed() is true at that
                // moment.
                videoView.seekTo(100);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(isResumed()) videoView.start();
                    }
                }, 100);

            } catch (Exception e) {
                // A failure in video setup is logged and shown as a toast, and the method then
                // continues to the neighbour prefetch.
                Log.e("Error", e.getMessage());
                e.printStackTrace();
                Toast.makeText(context, "Couldn't play video!", Toast.LENGTH_SHORT).show();

            }
        }

        // Previous item
        if(i > 0) {

            statusItem = null;
            synchronized (SessionHolder.getInstance().statuses) {
                int previousIndex = i - 1;
                // The list is read again under a fresh lock, so previousIndex is checked against
                // its current size before get.
                if (i > 0 && previousIndex < SessionHolder.getInstance().statuses.size())
                    statusItem = SessionHolder.getInstance().statuses.get(previousIndex);
            }
            if (statusItem != null && statusItem.type == 1) {
                // fetch() loads the image into Picasso's cache without a target, so a neighbouring
                // photo can appear quickly when its page opens; videos are not prefetched.
                if (statusItem.uri != null) Picasso.get().load(statusItem.uri).fetch();
                else if (statusItem.path != null) Picasso.get().load(new File(statusItem.path)).fetch();
            }
        }

        // Next item
        statusItem = null;
        synchronized (SessionHolder.getInstance().statuses) {
            // A next item exists only when i is below size minus one: with 3 items, i = 1
            // prefetches item 2 and i = 2 prefetches nothing.
            if (i < SessionHolder.getInstance().statuses.size() - 1)
                statusItem = SessionHolder.getInstance().statuses.get(i + 1);
        }
        if(statusItem != null && statusItem.type == 1){
            if(statusItem.uri != null) Picasso.get().load(statusItem.uri).fetch();
            else if (statusItem.path != null) Picasso.get().load(new File(statusItem.path)).fetch();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host Context must implement MediaFragmentListener; any other host makes attach
        // throw.
        if (context instanceof MediaFragmentListener) {
            listener = (MediaFragmentListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement MediaFragmentListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = getContext();
        if (getArguments() != null) {
            page = getArguments().getInt("param1");
        } else page = 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_page, container, false);
        photoView = view.findViewById(R.id.frag_photo);
        videoView = view.findViewById(R.id.frag_video);

        showItem(page);
        
        return view;
    }

    // The pager's mode 1 never calls setUserVisibleHint: it resumes the page shown and pauses the
    // page left, so the video plays and pauses here.
    @Override
    public void onResume() {
        super.onResume();
        if (mediaType == 2 && videoView != null) videoView.start();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mediaType == 2 && videoView != null) {
            videoView.pause();
            // Hiding the controller clears its overlay, so it does not stay on screen while the
            // page is paused.
            mediaController.hide();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    public interface MediaFragmentListener {
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser){
        super.setUserVisibleHint(isVisibleToUser);
        // Losing visibility pauses the video and hides the controller, with any exception from
        // hide caught; gaining visibility starts playback again.
        if(!isVisibleToUser && mediaType == 2 && videoView != null){
                videoView.pause();
                try {
                    mediaController.hide();
                } catch (Exception e) {
                    e.printStackTrace();
                }
        }
        else if(mediaType == 2 && videoView != null){
            videoView.start();
        }
    }

}
