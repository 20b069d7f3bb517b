package com.pribelio.schoolbus.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pribelio.schoolbus.R;

import java.util.List;

/**
 * Lists one school event per row, with its title, description and date, and a tappable icon for
 * each attachment slot that holds a file. Both EventPostList screens use it.
 */
public class EventPostListAdapter extends RecyclerView.Adapter<EventPostListAdapter.ViewHolder> {

    /**
     * The lists are parallel and indexed by adapter position; files holds the five file slots, and
     * the file names stay with the caller, which handles a tap on an icon. Only postTitle sets
     * the count.
     */
    public List<String> postTitle;
    public List<String> postMessage;
    public List<String> dateTime;
    public List<String>[] files;

    /**
     * The same six callbacks as a memo row.
     */
    public interface OnItemClickListener extends MemoListAdapter.OnItemClickListener {
    }

    private OnItemClickListener mListener;

    public void setOnItemClickListener(OnItemClickListener listener) {
        mListener = listener;
    }

    @SuppressWarnings("unchecked")
    public EventPostListAdapter(List<String> postTitle, List<String> postMessage, List<String> dateTime,
                                List<String> imgView1, List<String> imgView2, List<String> imgView3, List<String> imgView4, List<String> imgView5,
                                List<String> file_name1, List<String> file_name2, List<String> file_name3, List<String> file_name4, List<String> file_name5) {
        this.postTitle = postTitle;
        this.postMessage = postMessage;
        this.dateTime = dateTime;
        this.files = new List[]{imgView1, imgView2, imgView3, imgView4, imgView5};
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.event_post_list_adapter, parent, false);
        // The listener is captured when the holder is created, so set it before rows are built.
        return new ViewHolder(view, mListener);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.txTitle.setText(postTitle.get(position));
        holder.txMessage.setText(postMessage.get(position));
        holder.txDateTime.setText(dateTime.get(position));
        MemoListAdapter.showAttachments(holder.attachments, files, position);
    }

    @Override
    public int getItemCount() {
        return postTitle.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        View mView;
        public TextView txTitle;
        public TextView txMessage;
        public TextView txDateTime;
        public ImageView[] attachments;

        public ViewHolder(View itemView, OnItemClickListener listener) {
            super(itemView);
            mView = itemView;
            txTitle = (TextView) mView.findViewById(R.id.post_title);
            txMessage = (TextView) mView.findViewById(R.id.post_description);
            txDateTime = (TextView) mView.findViewById(R.id.date_time);
            attachments = MemoListAdapter.listen(this, listener);
        }
    }
}
