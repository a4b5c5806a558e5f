/*
 * Builds one text view per title in code, with no layout file, and forwards taps to the Listener;
 * the owner decides what selecting a tab does.
 */
package com.welvirel.tl.ss.main;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

/**
 * The titles of the main screen's tab strip. A tap on a title reports the touch, then the tab.
 */
public class TabAdapter extends RecyclerView.Adapter<TabAdapter.ViewHolder> {

    public interface Listener {
        void onTabSelected(int position);

        void onTabTouched();
    }

    private final String[] titles;
    private final Context context;
    private final Listener listener;

    public TabAdapter(String[] titles, Context context, Listener listener) {
        this.titles = titles;
        this.context = context;
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        TextView title = new TextView(context);
        // 12 dp of side padding, for example 24 px at density 2. The text size 16 is in sp,
        // setTextSize's default unit.
        int padding = (int) (12 * context.getResources().getDisplayMetrics().density);
        title.setPadding(padding, 0, padding, 0);
        title.setGravity(Gravity.CENTER);
        title.setTextColor(Color.WHITE);
        title.setTextSize(16);
        // The width wraps the title and the height fills the strip, so tabs differ in width.
        title.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return new ViewHolder(title);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.title.setText(titles[position]);
    }

    @Override
    public int getItemCount() {
        return titles.length;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;

        ViewHolder(TextView itemView) {
            super(itemView);
            title = itemView;
            // onTabTouched always runs before onTabSelected. getAdapterPosition gives -1
            // (RecyclerView.NO_POSITION) when the holder is no longer bound, and that value is
            // passed on unchanged.
            itemView.setOnClickListener(v -> {
                listener.onTabTouched();
                listener.onTabSelected(getAdapterPosition());
            });
        }
    }
}
