/*
 * Backs a RecyclerView with a list of WifiInfo rows followed by one extra loading footer at the
 * end. getItemCount reports the list size plus one, getItemViewType marks the last position as the
 * footer, and onCreateViewHolder and onBindViewHolder pick a row or spinner holder by that type.
 * addAll, remove and clear change the list and post matching notifications so the RecyclerView
 * stays in step with it. Row taps reach the listener given to setOnItemClickListener, and each row
 * sends an analytics event when it is attached to the window.
 */
package com.zenvolor;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class WifiInfoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Values returned by getItemViewType; onCreateViewHolder branches on them.
     */
    private final int VIEW_TYPE_ITEM = 0;
    private final int VIEW_TYPE_LOADING = 1;

    /**
     * Only controls whether the footer spinner is shown; starting true means the footer shows a
     * spinner until setLoading(false) and a later rebind.
     */
    private boolean loading = true;

    /**
     * Shared with the caller when the second constructor is used, so outside changes to it post no
     * notifications.
     */
    private List<WifiInfo> wifiInfoList;

    /**
     * Null until setOnItemClickListener is called; each row holder takes a copy of it when
     * created.
     */
    private OnItemClickListener onItemClickListener;

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    // Constructors
    public WifiInfoAdapter() {
        wifiInfoList = new ArrayList<WifiInfo>();
    }
    /**
     * A null list makes getItemCount return 0, so not even the footer is shown.
     */
    public WifiInfoAdapter(List<WifiInfo> wifiInfoList) {
        this.wifiInfoList = wifiInfoList;
    }

    // Methods to access elements of the list
    private void add(WifiInfo item) {
        // The item lands at index size-1, the position the footer held before this call.
        wifiInfoList.add(item);
        // The new row takes the footer's place and the footer moves down one, so the list stays
        // where it was scrolled.
        notifyItemChanged(wifiInfoList.size() - 1);
        // Example: with 2 rows before, the new row takes index 2 (reported as changed) and the
        // footer is inserted at index 3.
        notifyItemInserted(wifiInfoList.size());
    }

    /**
     * Adds one at a time so each item posts its own changed and inserted pair; an empty list posts
     * nothing.
     */
    public void addAll(List<WifiInfo> itemList) {
        for(WifiInfo item: itemList) {
            add(item);
        }
    }

    /**
     * Matching goes through indexOf, so only the first equal item is removed and an item not in
     * the list is ignored.
     */
    public void remove(WifiInfo item) {
        int position = wifiInfoList.indexOf(item);
        if(position>-1) {
            wifiInfoList.remove(position);
            notifyItemRemoved(position);
        }
    }

    public void clear() {
        // Removes from the front until only the footer is counted, each removal posting
        // notifyItemRemoved(0); with a null list the loop never runs.
        while(getItemCount()>1) {
            remove(getItem(0));
        }
    }

    public WifiInfo getItem(int position) {
        // The footer position equals the list size, so passing it throws
        // IndexOutOfBoundsException.
        return wifiInfoList.get(position);
    }

    // Loading view type
    @Override
    public int getItemViewType(int position) {
        return isPositionFooter(position) ? VIEW_TYPE_LOADING : VIEW_TYPE_ITEM;
    }
    private boolean isPositionFooter(int position) {
        // Example: with 3 rows the count is 4 and only position 3 is the footer.
        return position == wifiInfoList.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // This method creates different viewholders depending on the viewType

        RecyclerView.ViewHolder viewHolder = null;

        if(viewType == VIEW_TYPE_ITEM) {
            // Each row holder takes the listener as it is at creation time.
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_row, parent, false);
            // The inflated view is passed to the viewholder
            viewHolder = new WifiInfoViewHolder(itemView, onItemClickListener);

        } else if (viewType == VIEW_TYPE_LOADING) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.footer_loading, parent, false);
            viewHolder = new LoadingViewHolder(itemView);
        }

        return viewHolder;
    }

    // OnBindViewHolder binds the data to the ViewHolder
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The holder's class picks the branch; row holders are only bound at positions below the
        // list size, so the get is in range.
        if(holder instanceof WifiInfoViewHolder) {
            WifiInfoViewHolder viewHolder = (WifiInfoViewHolder) holder;
            WifiInfo wifiInfo = wifiInfoList.get(position);

            viewHolder.spotname.setText(TextUtil.trimSSID(wifiInfo.ssid));
            viewHolder.distance.setText(wifiInfo.distance);
            viewHolder.speedlabel.setText(TextUtil.toTitleCase(wifiInfo.speedLabel));
            viewHolder.speednumber.setText(wifiInfo.speedNumber);

            // Check if a plug is available: if so show the icon
            if(wifiInfo.isPlugAvailable) {
                // Both branches are needed because a recycled holder keeps the previous row's
                // visibility; GONE also lets the row lay out without the icon's space.
                viewHolder.powerImage.setVisibility(View.VISIBLE);
            } else {
                viewHolder.powerImage.setVisibility(View.GONE);
            }

            viewHolder.district.setText(wifiInfo.district);

        } else if(holder instanceof  LoadingViewHolder) {
            // Spinner visibility follows the loading flag as it is when the footer is bound.
            LoadingViewHolder viewHolder = (LoadingViewHolder) holder;

            // Animate the loading spinner
            viewHolder.progressBar.setIndeterminate(true);

            // Hide the progressBar once loading is turned off
            viewHolder.progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);

        }
    }
    /**
     * Posts no notification, so the footer changes only the next time it is bound.
     */
    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    @Override
    public int getItemCount() {
        // One more than the list size for the footer, so an empty list still shows the footer.
        return wifiInfoList == null ? 0 : wifiInfoList.size() + 1;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
    }

    /**
     * Holds the spinner view of the footer row.
     */
    static class LoadingViewHolder extends RecyclerView.ViewHolder {

        public ProgressBar progressBar;

        public LoadingViewHolder(View view) {
            super(view);
            // Looked up once when the holder is created and reused on every bind.
            progressBar = view.findViewById(R.id.loading);
        }
    }

    /**
     * Caches the row's views and forwards taps on the whole row to the listener.
     */
    static class WifiInfoViewHolder
            extends RecyclerView.ViewHolder
            implements View.OnClickListener {

        TextView spotname;
        TextView distance;
        TextView speedlabel;
        TextView speednumber;
        TextView district;
        ImageView powerImage;
        AdapterView<?> adapterView;
        long l;
        /**
         * The adapter's listener as it was when this holder was created.
         */
        OnItemClickListener onItemClickListener;

        public WifiInfoViewHolder(View view, OnItemClickListener onItemClickListener) {
            super(view);
            spotname       = view.findViewById(R.id.spotnameTextView);
            distance       = view.findViewById(R.id.distanceTextView);
            speedlabel     = view.findViewById(R.id.speedlabelTextView);
            speednumber    = view.findViewById(R.id.speednumberTextView);
            district       = view.findViewById(R.id.districtTextView);
            powerImage     = view.findViewById(R.id.powerImageView);

            // The whole row view is the click target.
            view.setOnClickListener(this);
            this.onItemClickListener = onItemClickListener;
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition follows inserts and removals above this row, and is
            // RecyclerView.NO_POSITION (-1) while an update is still pending.
            onItemClickListener.onItemClick(view, getAdapterPosition());
        }
    }

    // ViewHolder class that describes each row
    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView spotname;
        public TextView distance;
        public TextView speedlabel;
        public TextView speednumber;
        public TextView district;
        public RelativeLayout relativeLayout;

        /**
         * Looks up the same row ids as WifiInfoViewHolder plus the relativeLayout container, and
         * sets no click listener.
         */
        public MyViewHolder(View view) {
            super(view);
            // Link the text views with the views of the row
            spotname       = view.findViewById(R.id.spotnameTextView);
            distance       = view.findViewById(R.id.distanceTextView);
            speedlabel     = view.findViewById(R.id.speedlabelTextView);
            speednumber    = view.findViewById(R.id.speednumberTextView);
            district       = view.findViewById(R.id.districtTextView);
            relativeLayout = view.findViewById(R.id.relativeLayout);
        }
    }

    /**
     * Only holders created after this call get the new listener, since each row holder copies it
     * in its constructor.
     */
    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        super.onViewAttachedToWindow(holder);

        // A count of 1 means only the footer exists, so no item can be attached; a row that is
        // attached again for its removal animation has no position.
        if(getItemCount()>1 && holder.getAdapterPosition() != RecyclerView.NO_POSITION) {
            // Example: with 5 rows, a holder attached at position 2 is a row and is logged, while
            // position 5 is the footer and is skipped.
            int itemViewType = getItemViewType(holder.getAdapterPosition());
            if(itemViewType==VIEW_TYPE_ITEM) {
                // Every value is stored as a string, including the plug flag, the coordinates and
                // the position.
                Bundle analyticsEventBundle = new Bundle();
                analyticsEventBundle.putString("wifi_ssid",           wifiInfoList.get(holder.getAdapterPosition()).ssid);
                analyticsEventBundle.putString("wifi_district",       wifiInfoList.get(holder.getAdapterPosition()).district);
                analyticsEventBundle.putString("wifi_distance",       wifiInfoList.get(holder.getAdapterPosition()).distance);
                analyticsEventBundle.putString("wifi_speedlabel",     wifiInfoList.get(holder.getAdapterPosition()).speedLabel);
                analyticsEventBundle.putString("wifi_speednumber",    wifiInfoList.get(holder.getAdapterPosition()).speedNumber);
                analyticsEventBundle.putString("wifi_macaddress",     wifiInfoList.get(holder.getAdapterPosition()).macAddress);
                analyticsEventBundle.putString("wifi_plugavailable",  String.valueOf(wifiInfoList.get(holder.getAdapterPosition()).isPlugAvailable));
                analyticsEventBundle.putString("wifi_lat", String.valueOf(wifiInfoList.get(holder.getAdapterPosition()).latitude));
                analyticsEventBundle.putString("wifi_lon", String.valueOf(wifiInfoList.get(holder.getAdapterPosition()).longitude));
                analyticsEventBundle.putString("wifi_viewposition", String.valueOf(holder.getAdapterPosition()));
                // The event is sent each time a row is attached, so scrolling back to a row logs
                // it again.
                MyApplication.getInstance().firebaseAnalytics.logEvent("wifi_view", analyticsEventBundle);
            }
        }
    }
}
