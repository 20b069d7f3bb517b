/*
 * Adapts a list of SuUser records into RecyclerView rows for bus routes, each showing the route
 * name and the last time used under a fixed route icon. Row clicks go with their adapter position
 * to an optional OnItemClickListener, and getItem maps that position back to the record.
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

public class AdminBusRoutesAdapter extends RecyclerView.Adapter<AdminBusRoutesAdapter.DriversViewHolder> {
    /**
     * Holds only the image of the most recently created row; each onCreateViewHolder call
     * reassigns it.
     */
    ImageView imgView;
    Context context;
    LayoutInflater layoutInflater;
    List<SuUser> manageUsers;

    public AdminBusRoutesAdapter(Context context, List<SuUser> manageUsers) {
        // Keeps the caller's list itself rather than a copy, so changes to it show once the caller
        // notifies the adapter.
        this.manageUsers= manageUsers;
        this.context = context;
        layoutInflater = LayoutInflater.from(context);
    }

    @NonNull
    @Override
    public DriversViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View mView = layoutInflater.inflate(R.layout.manage_admin_bus_route, parent, false);
        imgView = (ImageView) mView.findViewById(R.id.friend_image);
        // The icon is set once per created view rather than on each bind, since it is the same for
        // every row.
        imgView.setBackgroundResource(R.drawable.ic_route_img);
        return new DriversViewHolder(mView);
    }

    @Override
    public void onBindViewHolder(@NonNull DriversViewHolder holder, int position) {
        SuUser manageUser = manageUsers.get(position);
        holder.routeName.setText(manageUser.getRouteName());
        holder.lastSeen.setText(manageUser.getLastTimeUsed());

    }

    @Override
    public int getItemCount() {
        return this.manageUsers.size();
    }

    public SuUser getItem(int position){
        return manageUsers.get(position);
    }

    public class DriversViewHolder extends RecyclerView.ViewHolder {
        TextView routeName, lastSeen;
        public DriversViewHolder(final View itemView) {
            super(itemView);
            routeName = (TextView) itemView.findViewById(R.id.txtRouteName);
            lastSeen = (TextView) itemView.findViewById(R.id.txtLastSeen);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener field is read at click time, so a listener set after rows exist
                    // still applies. Clicks are dropped while none is set or while the row has no
                    // position, as during removal or before layout.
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
