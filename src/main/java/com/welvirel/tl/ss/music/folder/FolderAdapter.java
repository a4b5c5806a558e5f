/*
 * Lists folder paths, each with a switch showing whether the folder's tracks are shown or hidden.
 * The state is stored in Preferences as "show" or "hide", keyed by the path. Tapping a row asks
 * for confirmation. OK writes the new state and restarts the app with FIRST_LAUNCH set, while
 * Cancel puts the switch back. setFolders replaces the list and redraws it.
 */
package com.welvirel.tl.ss.music.folder;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.welvirel.tl.ss.music.R;
import com.welvirel.tl.ss.music.query.Preferences;

import java.util.ArrayList;

public class FolderAdapter extends RecyclerView.Adapter<FolderAdapter.FolderViewHolder> {
    Context context;
    ArrayList<String> folders = new ArrayList<>();
    FolderFragment fragment;

    FolderAdapter(Context context, FolderFragment fragment) {
        this.context = context;
        this.fragment = fragment;
    }

    private void restartApp() {
        // FIRST_LAUNCH is set to true before relaunching, so the app starts as on a first launch.
        Preferences.getInstance().putBoolean(Preferences.PrefKey.FIRST_LAUNCH, true);
        Intent intent = fragment.getActivity().getBaseContext().getPackageManager().getLaunchIntentForPackage(fragment.getActivity().getBaseContext().getPackageName());
        // CLEAR_TOP with NEW_TASK and NO_HISTORY relaunch from the package's launch intent; the
        // current activity is finished just before.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        fragment.getActivity().finish();
        context.startActivity(intent);
    }

    public void setFolders(ArrayList<String> folders) {
        this.folders = folders;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return folders.size();
    }

    @Override
    public void onBindViewHolder(@NonNull FolderViewHolder holder, final int position) {
        holder.title.setText(folders.get(position));

        // Any status other than "hide" (in any case) counts as shown, so a folder with nothing
        // stored appears switched on.
        if (!Preferences.getInstance().getFolderStatus(folders.get(position)).equalsIgnoreCase("hide")) {
            holder.toggle.setChecked(true);

        }else {
            holder.toggle.setChecked(false);
        }

        // Clicks are taken on the row container. The switch state at click time picks the
        // direction: checked asks to hide, and unchecked asks to show.
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (holder.toggle.isChecked()) {
                    holder.setFolderVisibility(false, holder.toggle);
                } else {
                    holder.setFolderVisibility(true, holder.toggle);
                }

            }
        });

    }

    @NonNull
    @Override
    public FolderViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        return new FolderViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.folder_view_up_pro, viewGroup, false));
    }


    class FolderViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView title;
        Switch toggle;
        View container;

        public FolderViewHolder(@NonNull View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.listViewTitleText);
            toggle = itemView.findViewById(R.id.option);
            container = itemView.findViewById(R.id.item_container);

        }

        /**
         * show is the state being requested; toggle is this row's switch, updated to match the
         * choice made in the dialog.
         */
        private void setFolderVisibility(boolean show, Switch toggle) {
            AlertDialog.Builder builder;
            if (show) {
                builder = new AlertDialog.Builder(context);
                builder.setMessage("Show tracks on this folder.");
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Cancel restores the switch to the unchanged hidden state.
                        toggle.setChecked(false);
                    }

                });
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The folder is looked up by the holder's current adapter position when OK
                        // is pressed.
                        Preferences.getInstance().putString(folders.get(getAdapterPosition()), "show");
                        restartApp();
                        dialog.dismiss();
                        toggle.setChecked(true);
                    }
                });

            } else {
                builder = new AlertDialog.Builder(context);
                builder.setMessage(R.string.hide_track_title);

                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Cancel restores the switch to the unchanged shown state.
                        toggle.setChecked(true);
                    }

                });
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Preferences.getInstance().putString(folders.get(getAdapterPosition()), "hide");
                        // restartApp runs before the dismiss and the switch update, so those act
                        // on a screen that is already finishing.
                        restartApp();
                        dialog.dismiss();
                        toggle.setChecked(false);
                    }
                });
            }


            builder.create();
            // show() builds and shows its own dialog, so the dialog from create() above is not the
            // one displayed.
            builder.show();
        }

        @Override
        public void onClick(View view) {

        }
    }
}
