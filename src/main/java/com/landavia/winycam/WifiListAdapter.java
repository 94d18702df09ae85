/*
 * Backs the Wi‑Fi choice list with its own ArrayList of items, each pairing a displayed SSID, a
 * status line and the ScanResult it came from. The overridden add, clear, getCount and getItem
 * keep ArrayAdapter's internal storage unused, and getView renders rows through a cached holder.
 */
package com.landavia.winycam;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import kr.co.obsara.dashcam.R;

public class WifiListAdapter extends ArrayAdapter<WifiListAdapter.Item> {

    /**
     * Used both for the super constructor and for inflating rows in getView.
     */
    private static int mResource = R.layout.item_wifi_list;

    private Context mContext;
    private ArrayList<Item> mList;

    public static class Item {
        public String mSSID;
        public String mDescription;
        public ScanResult mScanResult;

        public Item() {
        }

        public Item(String text, ScanResult scan_result) {
            mSSID = text;
            mDescription = "";
            mScanResult = scan_result;
        }
    }

    public WifiListAdapter(Context context) {
        super(context, mResource);
        mContext = context;
        mList = new ArrayList<>();
    }

    /**
     * Adds and clears only the private list without notifying, so callers must call
     * notifyDataSetChanged afterwards, as the dialog does.
     */
    @Override
    public void add(Item item) {
        mList.add(item);
    }

    @Override
    public void clear() {
        mList.clear();
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Item getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they are not stable once the list is cleared and refilled.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        Holder holder;

        // Inflates and caches the two TextViews only for a new row; recycled rows reuse the holder
        // stored in their tag.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(mResource, parent, false);

            holder = new Holder();
            holder.tvText = (TextView) convertView.findViewById(R.id.tv_name);
            holder.tvDescription = (TextView) convertView.findViewById(R.id.tv_description);

            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        Item item = mList.get(position);

        holder.tvText.setText(item.mSSID);
        // A null or empty status hides the second line with GONE so the row shrinks to the name
        // alone.
        if (item.mDescription == null || item.mDescription.length() == 0) {
            holder.tvDescription.setText("");
            holder.tvDescription.setVisibility(View.GONE);
        } else {
            holder.tvDescription.setText(item.mDescription);
            holder.tvDescription.setVisibility(View.VISIBLE);
        }

        return convertView;
    }

    private class Holder {
        public TextView tvText;
        public TextView tvDescription;
    }
}
