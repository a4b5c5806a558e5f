/*
 * Shows each folder path with a second line that joins its track count, duration and size. setData
 * replaces four parallel lists, which are read at the same position. The counts, durations and
 * sizes lists must be at least as long as the paths list. Until setData runs, the paths list is
 * empty, so nothing is bound.
 */
package com.welvirel.tl.ss.music.folder;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class FolderListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<String> folders = new ArrayList<>();
    private List<Integer> counts;
    private List<String> durations;
    private List<String> sizes;

    public void setData(List<String> paths, List<Integer> count, List<String> duration, List<String> size) {
        folders = paths;
        counts = count;
        durations = duration;
        sizes = size;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_2, parent, false);
        // An anonymous subclass is needed because RecyclerView.ViewHolder is abstract.
        return new RecyclerView.ViewHolder(view) {
        };
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ((TextView) holder.itemView.findViewById(android.R.id.text1)).setText(folders.get(position));
        ((TextView) holder.itemView.findViewById(android.R.id.text2)).setText(counts.get(position) + " | " + durations.get(position) + " | " + sizes.get(position));
    }

    @Override
    public int getItemCount() {
        return folders.size();
    }
}
