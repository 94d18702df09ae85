/*
 * Feeds a list view with named Item rows. Each row is drawn as an ImageCheckBox that shows the
 * item's name, follows its enabled flag, and is checked only on the selected row. The constructor
 * picks the row layout from the subMenu flag. add and clear change the backing list without
 * notifying the view, so the list redraws only on a later notifyDataSetChanged, such as the one
 * select makes.
 */
package com.landavia.winycam;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

import kr.co.solvodor.widget.ImageCheckBox;
import kr.co.obsara.dashcam.R;

public class ConfigListAdapter extends BaseAdapter {
	private static final String LOG_TAG = ConfigListAdapter.class.getSimpleName();
	private Context		mContext;
	private int 		mResLayout;
	private ArrayList<Item>	mArrList;
	/**
	 * -1 means no row is selected; no valid position equals it, so every row draws unchecked.
	 */
	private int 		mnSelectedIdx = -1;	
	
	public static class Item {
		public String	name;
		public boolean enable = true;
		
		public Item() {
			
		}
		public Item(String n) {
			this();
			name = n;
		}
		public Item(String n, boolean b) {
			this(n);
			enable = b;
		}
	}
	
	public ConfigListAdapter(Context context, boolean subMenu) {
		mContext = context;
		mArrList = new ArrayList<Item>();
		if (subMenu == true) {
			mResLayout = R.layout.item_config_sublist;
		} 
		else {
			mResLayout = R.layout.item_config_list;
		}
	}
	
	public void add(Item it) {
		mArrList.add(it);
	}
	
	public void clear() {
		mArrList.clear();
	}
	
	/**
	 * Passing -1 keeps the current selection, so this cannot clear it; the view is refreshed
	 * either way.
	 */
	public void select(int idx) {
		if (idx != -1) {
			mnSelectedIdx = idx;
		}
		notifyDataSetChanged();
	}
	
	public int getSelectedIdx() {
		return mnSelectedIdx;
	}
	
	@Override
	public int getCount() {
		return mArrList.size();
	}

	@Override
	public Object getItem(int position) {
		// An out-of-range position returns null instead of throwing, after logging the error.
		Object ret = null;
		try {
			ret = mArrList.get(position);
		} catch (IndexOutOfBoundsException e) {
			Log.e(LOG_TAG, "IndexOutOfBoundsException");
			/* ignore this exception */
		}
		return ret;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		// Rows are recycled: a view is inflated only when none is passed in, and its Holder tag
		// caches the checkbox lookup for later reuse.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(mResLayout, parent, false);
			holder = new Holder();
			holder.tvName = (ImageCheckBox)convertView.findViewById(R.id.tv_name);
			convertView.setTag(holder);
		} else {
			holder = (Holder)convertView.getTag();
		}
		
		// Guards against positions past the end of the list; such a row is returned without being
		// updated.
		if (position < mArrList.size()) {
			Item item = mArrList.get(position);
			holder.tvName.setText(item.name);
			holder.tvName.setEnabled(item.enable);
			if (mnSelectedIdx == position) {
				holder.tvName.setCheck(true);
			} else {
				holder.tvName.setCheck(false);
			}
		}
		return convertView;
	}
	
	
	private class Holder {
		public ImageCheckBox tvName;		
	}
}
