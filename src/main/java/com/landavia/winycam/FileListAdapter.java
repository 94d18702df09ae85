/*
 * Backs a list view of file entries: callers fill it with add or clear and may reorder it with
 * sortDESC, and the list widget then pulls rows through getCount and getView. Each row shows one
 * Item's name and check flag. A view holder stored as the row's tag lets recycled rows skip the
 * child lookups.
 */
package com.landavia.winycam;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import kr.co.solvodor.widget.ImageCheckBox;
import kr.co.obsara.dashcam.R;

public class FileListAdapter extends BaseAdapter
{
	/**
	 * getView reads only name and check, and sortDESC only name; the other fields are carried for
	 * callers.
	 */
	public static class Item
	{
		public enum Type {
			N, E, P
		}

		Type type;
		String name;
		String path;
		String ftp_path;
		boolean check;
	}

	private static final String LOG_TAG = FileListAdapter.class.getSimpleName();
	private Context mContext;
	private ArrayList<Item> mArrList;
	
	public FileListAdapter(Context context)
	{
		super();
		mContext = context;
		mArrList = new ArrayList<Item>();
	}
	
	public void add(Item item)
	{
		mArrList.add(item);
	}
	
	public void clear()
	{
		mArrList.clear();
	}
	
	/**
	 * Sorts by name, descending, by negating the natural String order: compare("a", "b") returns a
	 * positive value, so "b" is placed before "a".
	 */
	public void sortDESC()
	{
		Collections.sort(mArrList, new Comparator<Item>() {

			@Override
			public int compare(Item lhs, Item rhs) {
				return -lhs.name.compareTo(rhs.name);
			}
		});
	}
	
	@Override
	public int getCount() {
		return mArrList.size();
	}

	/**
	 * An out-of-range position yields null and a log line instead of an exception.
	 */
	@Override
	public Object getItem(int position)
	{
		Object obj = null;
		try {
			obj = mArrList.get(position);
		} catch(IndexOutOfBoundsException e) {
			Log.e(LOG_TAG, "getItem IndexOutOfBoundsException");
		}
		return obj;
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so an item's id changes when the list is sorted or cleared.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		Holder holder = null;
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.item_vod_list, parent,false);
			holder = new Holder();
			holder.cbCheck = (ImageCheckBox)convertView.findViewById(R.id.cb_check);
			holder.tvName = (TextView)convertView.findViewById(R.id.tv_name);
			convertView.setTag(holder);
		} else { 
			holder = (Holder) convertView.getTag(); 
		}
		// A position past the end, for example right after clear, leaves the recycled view as it
		// was.
		if(position < mArrList.size()) {
			Item info = mArrList.get(position);
			holder.cbCheck.setCheck(info.check);
			holder.tvName.setText(info.name);
		}
		return convertView;
	}
	
	private class Holder 
	{
		public ImageCheckBox cbCheck;
		public TextView tvName;
	}
	
}
