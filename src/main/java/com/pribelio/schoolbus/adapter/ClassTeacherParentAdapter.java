/*
 * Adapts SuUser records into RecyclerView rows for students, reusing the all-schools card layout.
 * Each row puts the student's name in the school-name view and the last time used in the email
 * view, under a fixed student icon. Row clicks reach an optional OnItemClickListener with their
 * position, and getItem resolves it.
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

public class ClassTeacherParentAdapter extends RecyclerView.Adapter<ClassTeacherParentAdapter.DriversViewHolder> {
    /**
     * Only ever refers to the image of the last row created, since onCreateViewHolder reassigns
     * it.
     */
    ImageView imgView;
    Context context;
    LayoutInflater layoutInflater;
    List<SuUser> manageUsers;

    public ClassTeacherParentAdapter(Context context, List<SuUser> manageUsers) {
        // Keeps a reference to the caller's list, not a copy, so later changes to it show after
        // notifying the adapter.
        this.manageUsers= manageUsers;
        this.context = context;
        layoutInflater = LayoutInflater.from(context);
    }

    @NonNull
    @Override
    public DriversViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The school card layout is reused here, so the school-name and email views carry student
        // data instead.
        View mView = layoutInflater.inflate(R.layout.manage_all_schools_card, parent, false);
        imgView = (ImageView) mView.findViewById(R.id.friend_image);
        // Set once per created view because all rows share the student icon.
        imgView.setBackgroundResource(R.drawable.ic_student);
        return new DriversViewHolder(mView);
    }

    @Override
    public void onBindViewHolder(@NonNull DriversViewHolder holder, int position) {
        SuUser manageUser = manageUsers.get(position);
        holder.sName.setText(manageUser.getStudentName());
        holder.adEmail.setText(manageUser.getLastTimeUsed());

    }

    @Override
    public int getItemCount() {
        return this.manageUsers.size();
    }

    public SuUser getItem(int position){
        return manageUsers.get(position);
    }

    public class DriversViewHolder extends RecyclerView.ViewHolder {
        TextView sName, adEmail;
        public DriversViewHolder(final View itemView) {
            super(itemView);
            sName = (TextView) itemView.findViewById(R.id.txtSchoolName);
            adEmail = (TextView) itemView.findViewById(R.id.txtAdEmail);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the listener at tap time, so setting it later still works. Taps are
                    // ignored without a listener or when the row has no adapter position, as while
                    // it is being removed.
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
