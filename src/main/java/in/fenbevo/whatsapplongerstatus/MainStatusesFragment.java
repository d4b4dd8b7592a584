package in.fenbevo.whatsapplongerstatus;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import model.SessionHolder;
import util.SplitterInitializer;

/**
 * A fragment representing a list of Items.
 * <p/>
 * Activities containing this fragment MUST implement the {@link OnListFragmentInteractionListener}
 * and {@link OnLongTouchListener} interfaces.
 */
public class MainStatusesFragment extends Fragment {

    /**
     * Argument key read in onCreate; onCreateView later overwrites mColumnCount from the "enable_grid"
     * preference, so the argument has no lasting effect on the layout.
     */
    private static final String ARG_COLUMN_COUNT = "column-count";
    private int mColumnCount = 3;

    RecyclerView recyclerView;
    SharedPreferences preferences;

    private OnListFragmentInteractionListener mListener;
    private OnLongTouchListener onLongTouchListener;
    public MainStatusesAdapter adapter = null;

    /**
     * Shows the empty-state message:
     * - Saved list filter ON: hint about saving statuses, import card visible
     * - Saved list filter OFF: generic "no status" message, import card hidden
     */
    private void showEmptyState(TextView tvEmpty, CardView cardEmpty) {
        // Reads the global saved-list flag each time, so the empty message follows whichever
        // filter is active when the list is shown.
        final boolean isFilterActive = SplitterInitializer.showSaved;
        if (!isFilterActive) {
            // No saved list selected
            tvEmpty.setText("No status found.\n\nPlease open the status in WhatsApp to watch it here.");
            cardEmpty.setVisibility(View.GONE);
        } else {
            tvEmpty.setText("No saved statuses yet.\n\nSave statuses from the Recent tab to view them here.");
            cardEmpty.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Manually refresh the list content
     */
    public void refreshList() {
        // Returns early unless isAdded() is true and getView() returns a view; both are checked before the
        // views or adapter are touched.
        if (!isAdded() || getView() == null) return;
        
        View view = getView();

        if (view != null && recyclerView != null) {
            // Copy the current items from the session holder
            ArrayList<SessionHolder.StatusItem> mRecyclerViewItems;
            // Locks the shared list while copying it, so the adapter gets its own snapshot and
            // later changes to the session list do not alter the items it shows.
            synchronized (SessionHolder.getInstance().statuses) {
                mRecyclerViewItems = new ArrayList<>(SessionHolder.getInstance().statuses);
            }
            Context context = recyclerView.getContext();
            if (context == null) return;
            
            // Builds a fresh adapter on every refresh instead of updating the old one; the public
            // adapter field always points at the one currently attached.
            this.adapter = new MainStatusesAdapter(context, mRecyclerViewItems, mListener, onLongTouchListener);
            this.adapter.init();
            recyclerView.setAdapter(this.adapter);
            
            // Update empty view visibility
            LinearLayout emptyView = view.findViewById(R.id.text_empty);
            TextView tvEmpty = view.findViewById(R.id.text_empty_message);
            CardView cardEmpty = view.findViewById(R.id.card_import);

            // Counts the snapshot the new adapter shows, so the empty view matches what is on
            // screen even when the shared list changed after the copy.
            int itemCount = mRecyclerViewItems.size();
            if (itemCount == 0) {
                recyclerView.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
                showEmptyState(tvEmpty, cardEmpty);
            } else {
                recyclerView.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnListFragmentInteractionListener) {
            mListener = (OnListFragmentInteractionListener) context;
            // This cast runs only after the first instanceof check, so a context that implements
            // the first interface but not the second throws ClassCastException here instead of the
            // RuntimeException below.
            onLongTouchListener = (OnLongTouchListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener and OnLongTouchListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Falls back to the default of 3 when no argument bundle is present; a bundle without
            // the key gives 0 from getInt.
            mColumnCount = getArguments().getInt(ARG_COLUMN_COUNT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_mainstatuses_list, container, false);

        // Opens the same preference file that FenbeVoApplication writes the purchase flag to.
        preferences = getActivity().getSharedPreferences("in.fenbevo.whatsapplongerstatus", Context.MODE_PRIVATE);


        Log.d("MainStatusesFragment", "onCreateView called");

        Log.d("MainStatusesFragment", "StatusContent.ITEMS size: " + 
              (SessionHolder.getInstance().statuses != null ? SessionHolder.getInstance().statuses.size() : "null"));

        // Set the adapter
        recyclerView = view.findViewById(R.id.listmainstatuses);
        LinearLayout emptyView = view.findViewById(R.id.text_empty);
        TextView tvEmpty = view.findViewById(R.id.text_empty_message);
        CardView cardEmpty = view.findViewById(R.id.card_import);
        LinearLayout importLayout = view.findViewById(R.id.layout_import);

        if (recyclerView != null) {
            Context context = view.getContext();
            RecyclerView.LayoutManager layoutManager;

            // first we create a linear layout manager
            layoutManager =  new LinearLayoutManager(context, RecyclerView.VERTICAL, false);

            // then we check if the preference is set to grid view or not.
            if(preferences.getBoolean("enable_grid", true))
                mColumnCount = 3;
            else
                mColumnCount = 1;


            // Make sure the shared list exists, then work on a copy of it
            ArrayList<SessionHolder.StatusItem> mRecyclerViewItems;
            // This synchronizes on the current list object; if the field were null, it would throw
            // before the null check inside could run.
            synchronized (SessionHolder.getInstance().statuses) {
                if (SessionHolder.getInstance().statuses == null || SessionHolder.getInstance().statuses.isEmpty()) {
                    Log.w("MainStatusesFragment", "StatusContent.ITEMS is null or empty, initializing empty list");
                    // Swaps in a new list under the old list's lock, so other code locking on
                    // statusItems after this point uses a different monitor.
                    SessionHolder.getInstance().statuses = new ArrayList<>();
                }
                mRecyclerViewItems = new ArrayList<>(SessionHolder.getInstance().statuses);
            }


            // The span lookup below reads this field when it runs, so it uses whatever adapter is
            // assigned at that moment, including one created later by refreshList.
            adapter = new MainStatusesAdapter(context, mRecyclerViewItems, mListener, onLongTouchListener);

            // linear or grid layout depending on the column count
            if (mColumnCount <= 1) {
                recyclerView.setLayoutManager(layoutManager);
            } else {
                GridLayoutManager layoutManager2 = new GridLayoutManager(context, mColumnCount);
                int spanSize = mColumnCount;

                layoutManager2.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                    @Override
                    public int getSpanSize(int i) {
                        // View type 1 items take the whole row; with 3 columns, a type 1 item
                        // spans 3 cells and every other item spans 1.
                        if (adapter.getItemViewType(i) == 1)
                            return spanSize;
                        else
                            return 1;
                    }
                });
                recyclerView.setLayoutManager(layoutManager2);
            }

            // Tells RecyclerView that adapter changes do not change its own size, which lets it
            // skip re-measuring the list.
            recyclerView.setHasFixedSize(true);
            recyclerView.setItemViewCacheSize(20);
            recyclerView.setDrawingCacheEnabled(true);
            recyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
            recyclerView.setAdapter(adapter);

            // Handle import button click
            importLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Call the import method in MainActivity
                    if (getActivity() instanceof MainActivity) {
                        ((MainActivity) getActivity()).onImportClicked();
                    }
                }
            });

            
            // Show empty view if the adapter's items are none, otherwise show RecyclerView
            int itemCount = mRecyclerViewItems.size();
            if (itemCount == 0) {
                recyclerView.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
                showEmptyState(tvEmpty, cardEmpty);
                Log.d("MainStatusesFragment", "Showing empty view");
            } else {
                recyclerView.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);
                Log.d("MainStatusesFragment", "Showing RecyclerView with " + itemCount + " items");
            }
            
            Log.d("MainStatusesFragment", "Adapter created and set successfully");

        }
        return view;
    }



    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the host references here means any adapter created after this point receives
        // null listeners.
        mListener = null;
        onLongTouchListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnListFragmentInteractionListener {
        void onListFragmentInteraction(SessionHolder.StatusItem item);
    }

    public interface OnLongTouchListener {
        void onLongTouch(SessionHolder.StatusItem item);
    }
}
