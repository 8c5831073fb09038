/*
 * Shows search results as a pull-to-refresh list with one row per ListFromAPI and no extra rows.
 * Rows are built by ListViewLists' static header builder. setFragmentActivity creates the adapter,
 * so it must run before updateLists, which replaces the contents and triggers a full redraw.
 */
package com.ixvilin.net;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ixvilin.net.data.ListFromAPI;

import java.util.ArrayList;

public class ListViewSearchList extends PullToRefreshListView {
	/**
	 * Owned by this view; the adapter reads only from here.
	 */
	private ArrayList<ListFromAPI> lists = new ArrayList<ListFromAPI>();
	private FragmentActivity fragmentActivity = null;
	private ListViewSearchListsAdapter adapter = null;

	public ListViewSearchList(Context context) {
		super(context);
	}

	public ListViewSearchList(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void updateLists(ArrayList<ListFromAPI> newLists) {
		// Copies the caller's entries into the owned list, so later changes to the caller's
		// ArrayList do not change the rows until updateLists is called again.
		lists.clear();
		lists.addAll(newLists);

		adapter.notifyDataSetInvalidated();
		adapter.notifyDataSetChanged();
		this.invalidate();
	}

	// sé puede inicializar el view
	public void setFragmentActivity(FragmentActivity afragmentActivity) {
		this.fragmentActivity = afragmentActivity;

		adapter = new ListViewSearchListsAdapter(this.getContext(),
				fragmentActivity.getSupportFragmentManager());
		this.setAdapter(adapter);
	}

	private class ListViewSearchListsAdapter extends BaseAdapter {
		private LayoutInflater lInflater;

		public ListViewSearchListsAdapter(Context context, FragmentManager fgm) {
			lInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return lists.size();
		}

		@Override
		public Object getItem(int position) {
			Object o = null;
			// Positions outside the results return null.
			if (position >= 0 && position < lists.size())
				o = lists.get(position);
			return o;
		}

		@Override
		public long getItemId(int position) {
			// Every row has id 0.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The adapter position indexes the results directly; the recycled view is passed
			// through so rows already showing that name are reused.
			return ListViewLists.needViewListItem_ListFromApi(lInflater, convertView,
					lists.get(position));
		}
	}
}
