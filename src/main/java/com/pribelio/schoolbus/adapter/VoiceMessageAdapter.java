/*
 * Lists voice messages from four parallel string lists that share indices: file name, recipients,
 * send count and date/time. Each row's four text views get the strings at its position, and the
 * row count comes from the file-name list alone. Taps are reported by position through a listener
 * that each ViewHolder receives when it is created.
 */
package com.pribelio.schoolbus.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pribelio.schoolbus.R;

import java.util.List;

public class VoiceMessageAdapter extends RecyclerView.Adapter<VoiceMessageAdapter.ViewHolder> {

    /**
     * Public and held by reference; all four lists must be at least as long as fileName or binding
     * goes out of range.
     */
    public List<String> fileName;
    public List<String> recipients;
    public List<String> sendCount;
    public List<String> dateTime;

    public interface OnItemClickListener{
        void onItemClick(int position);
    }

    private Context context;

    /**
     * Handed to each ViewHolder in its constructor, so holders created before a later
     * setOnItemClickListener call keep the listener they were given.
     */
    private OnItemClickListener mListener;

    public void setOnItemClickListener(OnItemClickListener listener){
        mListener=listener;
    }

    public VoiceMessageAdapter(List<String> name, List<String> recipients, List<String> sendCount, List<String> dateTime){
        this.fileName=name;
        this.recipients=recipients;
        this.sendCount=sendCount;
        this.dateTime=dateTime;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        String memoText = fileName.get(position);
        holder.txfileName.setText(memoText);

        String txtRecipient = recipients.get(position);
        holder.txRecipients.setText(txtRecipient);

        String txtSendCount = sendCount.get(position);
        holder.txSendCount.setText(txtSendCount);

        String date= dateTime.get(position);
        holder.txDateTime.setText(date);
    }

    /**
     * Returns the suffix starting at the last dot, dot included: "memo.3gp" gives ".3gp". A name
     * with no dot makes lastIndexOf return -1, and substring then throws
     * StringIndexOutOfBoundsException.
     */
    public String parseFileName(String name){
        return name.substring(name.lastIndexOf("."));
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view= LayoutInflater.from(parent.getContext()).inflate(R.layout.voice_list_adapter,parent,false);
        context=parent.getContext();
        return new ViewHolder(view,mListener);
    }

    @Override
    public int getItemCount() {
        return fileName.size();
    }

    /**
     * Static, so it cannot see adapter fields; click handling depends only on the listener passed
     * to its constructor.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder{

        View mView;
        public TextView txfileName;
        public TextView txRecipients;
        public TextView txSendCount;
        public TextView txDateTime;

        public ViewHolder(final View itemView, final OnItemClickListener listener) {
            super(itemView);

            mView=itemView;
            txfileName = (TextView)mView.findViewById(R.id.memo_message_text);
            txRecipients = (TextView)mView.findViewById(R.id.recipient);
            txSendCount = (TextView) mView.findViewById(R.id.send_count2);
            txDateTime = (TextView) mView.findViewById(R.id.date_time);

            mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(listener!=null){
                        // Read at click time so moved rows report their current index; clicks on a
                        // row with NO_POSITION are ignored.
                        int position = getAdapterPosition();
                        if (position!=RecyclerView.NO_POSITION)
                            listener.onItemClick(position);
                    }
                }
            });

        }



    }
}
