/*
 * Adapts SuUser records into RecyclerView rows for schools, each showing a school name and an
 * email under a fixed school icon. Row clicks are passed with their position to an optional
 * OnItemClickListener, and getItem returns the record at that position.
 */
package com.pribelio.schoolbus.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pribelio.schoolbus.R;
import com.pribelio.schoolbus.models.SuUser;

import java.util.List;

public class AllSchoolsAdapter extends RecyclerView.Adapter<AllSchoolsAdapter.AllSchoolsViewHolder> {
    /**
     * Reassigned on each onCreateViewHolder, so it only ever refers to the last row created.
     */
    ImageView imgView;
    Context context;
    LayoutInflater layoutInflater;
    List<SuUser> manageSchools;

    public AllSchoolsAdapter(Context context, List<SuUser> manageSchools) {
        // Stores the caller's list by reference, so additions or removals made there appear after
        // the adapter is notified.
        this.manageSchools= manageSchools;
        this.context = context;
        layoutInflater = LayoutInflater.from(context);
    }

    @NonNull
    @Override
    public AllSchoolsViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View mView = layoutInflater.inflate(R.layout.manage_all_schools_card, parent, false);
        imgView = (ImageView) mView.findViewById(R.id.friend_image);
        // Set at creation and not in onBindViewHolder, because every row shows the same school
        // icon.
        imgView.setBackgroundResource(R.drawable.ic_school);
        return new AllSchoolsViewHolder(mView);
    }

    @Override
    public void onBindViewHolder(@NonNull AllSchoolsViewHolder holder, int position) {
        SuUser manageSchool = manageSchools.get(position);
        holder.sName.setText(manageSchool.getSchoolName());
        holder.adEmail.setText(manageSchool.getEmail());

    }

    @Override
    public int getItemCount() {
        return this.manageSchools.size();
    }

    public SuUser getItem(int position){
        return manageSchools.get(position);
    }

    public class AllSchoolsViewHolder extends RecyclerView.ViewHolder {
        TextView sName, adEmail;
        public AllSchoolsViewHolder(final View itemView) {
            super(itemView);
            sName = (TextView) itemView.findViewById(R.id.txtSchoolName);
            adEmail = (TextView) itemView.findViewById(R.id.txtAdEmail);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener is looked up when the row is tapped, so it may be set after the
                    // rows are built. Nothing happens with no listener, or when getAdapterPosition
                    // returns NO_POSITION, for example while the row is being removed.
                    if (listener != null) {
                        int position = getAdapterPosition();
                        if (position != RecyclerView.NO_POSITION) {
                            listener.onItemClick(itemView, position);
                        }
                    }
                }
            });
        }
    }
    public interface OnItemClickListener {
        void onItemClick(View itemView, int position);
    }

    private OnItemClickListener listener;

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }
}
