/*
 * Shows a list of SuUser records as cards in a RecyclerView and reports taps on a card to an
 * optional listener. The list given to the constructor is kept by reference, so the row count,
 * binding and getItem all read its current contents. A position from the click callback can be
 * passed to getItem to get the user on that card.
 */
package com.pribelio.schoolbus.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pribelio.schoolbus.R;
import com.pribelio.schoolbus.models.SuUser;

import java.util.List;

public class SchoolDriverListAdapter extends RecyclerView.Adapter<SchoolDriverListAdapter.DriversViewHolder> {

    /**
     * Not copied; positions from the RecyclerView index straight into this list.
     */
    List<SuUser> manageUsers;

    LayoutInflater layoutInflater;

    /**
     * Reassigned on every onCreateViewHolder call, so it only refers to the image of the most
     * recently inflated card.
     */
    ImageView imgView;

    private OnItemClickListener listener;

    Context context;

    public SchoolDriverListAdapter(Context mContext, List<SuUser> manageUsers) {
        this.manageUsers = manageUsers;
        this.context = mContext;
        layoutInflater = LayoutInflater.from(mContext);
    }

    @Override
    public DriversViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = layoutInflater.inflate(R.layout.manage_all_schools_card, parent, false);
        imgView = (ImageView) view.findViewById(R.id.friend_image);
        // Set once when the card is created rather than on each bind, so recycled cards keep the
        // same icon.
        imgView.setBackgroundResource(R.drawable.ic_student);
        return new DriversViewHolder(view);
    }

    @Override
    public void onBindViewHolder(DriversViewHolder holder, int position) {

        SuUser ml = manageUsers.get(position);

        holder.sName.setText(ml.getStudentName());
        // The second text view gets getLastTimeUsed, whatever the view id suggests.
        holder.adEmail.setText(ml.getLastTimeUsed());
    }

    @Override
    public int getItemCount() {
        return manageUsers.size();
    }

    public SuUser getItem(int index) {
        return manageUsers.get(index);
    }

    public class DriversViewHolder extends RecyclerView.ViewHolder {
        TextView sName, adEmail;

        public DriversViewHolder(final View itemView) {
            super(itemView);

            sName = (TextView) itemView.findViewById(R.id.txtSchoolName);
            adEmail = (TextView) itemView.findViewById(R.id.txtAdEmail);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    if (listener != null) {
                        // The position is read at click time, not captured at bind, so a row that
                        // has moved reports its current index; NO_POSITION (row removed or layout
                        // pending) drops the click.
                        final int position = getAdapterPosition();
                        if (position != RecyclerView.NO_POSITION) {
                            listener.onItemClick(itemView, position);
                        }
                    }
                }
            });
        }
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    /**
     * Holders read the field on every click, so setting, replacing or clearing it with null also
     * affects rows that already exist.
     */
    public void setOnItemClickListener(final OnItemClickListener listener) {
        this.listener = listener;
    }

}
