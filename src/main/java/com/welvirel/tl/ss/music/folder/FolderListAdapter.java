package com.welvirel.tl.ss.music.folder;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class FolderListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public void setData(List<String> res, List<Integer> count, List<String> duration, List<String> size) {
        throw null;
    }
}
