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
 * Lists one memo per row, with its message, recipients, send count and date, and a tappable icon
 * for each attachment slot that holds a file.
 */
public class MemoListAdapter extends RecyclerView.Adapter<MemoListAdapter.ViewHolder> {

    /**
     * The lists are parallel and indexed by adapter position; files holds the five file slots, and
     * the file names stay with the caller, which handles a tap on an icon. Only memoMessage sets
     * the count.
     */
    public List<String> memoMessage;
    public List<String> recipients;
    public List<String> sendCount;
    public List<String> dateTime;
    public List<String>[] files;

    /**
     * Ids of the five attachment icons of a row, in slot order.
     */
    static final int[] ATTACHMENT_IDS = {R.id.attachment1, R.id.attachment2, R.id.attachment3, R.id.attachment4, R.id.attachment5};

    public interface OnItemClickListener {
        void onItemClick(int position);
        void onClickImageView1(int position);
        void onClickImageView2(int position);
        void onClickImageView3(int position);
        void onClickImageView4(int position);
        void onClickImageView5(int position);
    }

    private OnItemClickListener mListener;

    public void setOnItemClickListener(OnItemClickListener listener) {
        mListener = listener;
    }

    @SuppressWarnings("unchecked")
    public MemoListAdapter(List<String> memoMessage, List<String> recipients, List<String> sendCount, List<String> dateTime,
                           List<String> imgView1, List<String> imgView2, List<String> imgView3, List<String> imgView4, List<String> imgView5,
                           List<String> file_name1, List<String> file_name2, List<String> file_name3, List<String> file_name4, List<String> file_name5) {
        this.memoMessage = memoMessage;
        this.recipients = recipients;
        this.sendCount = sendCount;
        this.dateTime = dateTime;
        this.files = new List[]{imgView1, imgView2, imgView3, imgView4, imgView5};
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.memo_list_adapter, parent, false);
        // The listener is captured when the holder is created, so set it before rows are built.
        return new ViewHolder(view, mListener);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.txMessage.setText(memoMessage.get(position));
        holder.txRecipients.setText(recipients.get(position));
        holder.txSendCount.setText(sendCount.get(position));
        holder.txDateTime.setText(dateTime.get(position));
        showAttachments(holder.attachments, files, position);
    }

    /**
     * An icon shows for each slot holding a file; an empty slot reads null or "None".
     */
    static void showAttachments(ImageView[] icons, List<String>[] files, int position) {
        for (int i = 0; i < icons.length; i++) {
            String file = files[i].get(position);
            icons[i].setVisibility(file == null || file.equals("None") ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Sends a tap on the row to onItemClick and a tap on attachment icon N to onClickImageViewN;
     * returns the five icons. Taps during a relayout (NO_POSITION) are dropped.
     */
    static ImageView[] listen(final RecyclerView.ViewHolder holder, final OnItemClickListener listener) {
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = holder.getAdapterPosition();
                if (listener != null && position != RecyclerView.NO_POSITION)
                    listener.onItemClick(position);
            }
        });
        ImageView[] icons = new ImageView[ATTACHMENT_IDS.length];
        for (int i = 0; i < icons.length; i++) {
            final int slot = i;
            icons[i] = (ImageView) holder.itemView.findViewById(ATTACHMENT_IDS[i]);
            icons[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = holder.getAdapterPosition();
                    if (listener == null || position == RecyclerView.NO_POSITION)
                        return;
                    switch (slot) {
                        case 0: listener.onClickImageView1(position); break;
                        case 1: listener.onClickImageView2(position); break;
                        case 2: listener.onClickImageView3(position); break;
                        case 3: listener.onClickImageView4(position); break;
                        default: listener.onClickImageView5(position);
                    }
                }
            });
        }
        return icons;
    }

    @Override
    public int getItemCount() {
        return memoMessage.size();
    }

    /**
     * Static, so it receives the listener through its constructor, as VoiceMessageAdapter's does.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        View mView;
        public TextView txMessage;
        public TextView txRecipients;
        public TextView txSendCount;
        public TextView txDateTime;
        public ImageView[] attachments;

        public ViewHolder(View itemView, OnItemClickListener listener) {
            super(itemView);
            mView = itemView;
            txMessage = (TextView) mView.findViewById(R.id.memo_message_text);
            txRecipients = (TextView) mView.findViewById(R.id.recipient);
            txSendCount = (TextView) mView.findViewById(R.id.send_count2);
            txDateTime = (TextView) mView.findViewById(R.id.date_time);
            attachments = listen(this, listener);
        }
    }
}
