/*
 * Shows the user's favorite items in a grid and lets broadcasts drive an edit mode over them.
 * onCreateView inflates the layout, builds a HomeAdapter on a grid whose column count comes from
 * Common, and registers an EditModeReceiver on the activity for six actions. onResume reloads the
 * favorites from the database helper. The receiver maps each action to one adapter call. Removal
 * then reloads the list and broadcasts ACTION_STOP_EDITMODE, which this receiver's own filter also
 * matches.
 */
package com.welvirel.tl.ss.main.favorite;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welvirel.tl.ss.music.Common;
import com.welvirel.tl.ss.music.R;

@SuppressLint("ValidFragment")
public class FavoriteFragment extends Fragment {

    public static final String TAG = FavoriteFragment.class.getSimpleName();
    HomeAdapter adapter;
    Common common;
    Context context;
    View rootView;
    private RecyclerView recyclerView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        rootView = inflater.inflate(R.layout.fragment_favorite, container, false);

        // The application object must be a Common instance, or this cast throws a
        // ClassCastException.
        common = (Common) getActivity().getApplicationContext();
        context = getActivity();

        recyclerView = rootView.findViewById(R.id.fav_recycle);
        // The adapter exists before the receiver is registered below. This is why only the first
        // receiver branch checks it for null.
        adapter = new HomeAdapter(this);

        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), Common.getGridColumnCount());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_STOP_EDITMODE");
        filter.addAction("ACTION_CHECK_ALL");
        filter.addAction("EDIT_MODE_PLAY");
        filter.addAction("EDIT_MODE_SHARE");
        filter.addAction("EDIT_MODE_REMOVE");
        filter.addAction("com.welvirel.tl.audioplayer.edgemusic.action.UPDATE_NOW_PLAYING_UI");
        // From API 33, RECEIVER_NOT_EXPORTED keeps other apps from delivering these actions. The
        // receiver is tied to the activity context, not to this view.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getActivity().registerReceiver(new EditModeReceiver(), filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getActivity().registerReceiver(new EditModeReceiver(), filter);
        }
        return rootView;
    }

    /**
     * Delegates to the adapter, so it must only be called after onCreateView has set the adapter.
     */
    public void enterEditMode() {
        adapter.enterEditMode();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The list is re-read on every resume, so favorites changed elsewhere show up when the
        // user returns.
        adapter.setItems(common.getDatabaseHelper().getFavoriteItems());
    }


    class EditModeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Actions are matched ignoring case, so a differently cased action string still
            // reaches the same branch.
            if (intent.getAction().equalsIgnoreCase("ACTION_STOP_EDITMODE")) {
                if (adapter != null)
                    adapter.resetEditState();
            } else if (intent.getAction().equalsIgnoreCase("ACTION_CHECK_ALL")) {
                // The extra's key equals the action name. A missing extra defaults to false, which
                // deselects everything.
                boolean checkAll = intent.getBooleanExtra("ACTION_CHECK_ALL", false);
                // Select-all requests are ignored unless the adapter is already in edit mode.
                if (adapter.editMode) adapter.selectAll(checkAll);
            } else if (intent.getAction().equalsIgnoreCase("EDIT_MODE_PLAY")) {
                adapter.playSelectedItems();

            } else if (intent.getAction().equalsIgnoreCase("EDIT_MODE_SHARE")) {
                adapter.shareSelectedSongs();
            }
            else if (intent.getAction().equalsIgnoreCase("EDIT_MODE_REMOVE")) {
                adapter.removeSelectedItems();
                // Calling onResume directly re-queries the favorites, so the removed rows
                // disappear before edit mode ends.
                onResume();
                Intent stopIntent=new Intent();
                stopIntent.setAction("ACTION_STOP_EDITMODE");
                // Sends through the fragment's stored activity context rather than the receiver's
                // context parameter.
                FavoriteFragment.this.context.sendBroadcast(stopIntent);
            }
        }
    }

}
