/*
 * Shows the device's subscribed lists as a pull-to-refresh list, reading rows from the global
 * totals collection and adding one final row with subscribe and view-all buttons.
 * setFragmentActivity must be called before use: it creates the adapter, sends item clicks to
 * WarnappsActivity, subscribes to change notifications on the totals collection, and on pull calls
 * Api_DeviceSubscribedLists, then doUpdateGlobalWarnappsInfo, then ends the refresh.
 * notifyListInvalidated is the one redraw path shared by notifications and callers. The static
 * needViewListItem_ListFromApi builds list header rows from a ListFromAPI, and ListViewSearchList
 * uses it for its own rows.
 */
package com.ixvilin.net;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ixvilin.net.data.ArrayListNotify;
import com.ixvilin.net.data.List;
import com.ixvilin.net.data.ListFromAPI;
import com.ixvilin.net.internet.ApiResponse;
import com.ixvilin.net.internet.Api_DeviceSubscribedLists;
import com.ixvilin.net.utils.ElapsedTime;

import java.sql.Timestamp;
import java.util.ArrayList;

public class ListViewLists extends PullToRefreshListView {
	/**
	 * Self reference so the anonymous listeners and the inner adapter can reach this view's
	 * methods.
	 */
	private ListViewLists listView = this;

	private FragmentActivity fragmentActivity = null;
	/**
	 * Stays null until setFragmentActivity runs, so notifyListInvalidated must not be called
	 * before then.
	 */
	private ListViewListsAdapter adapter = null;
	
	public ListViewLists(Context context) {
		super(context);
	}
	public ListViewLists(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Every count, row and click reads through this call instead of a cached copy, so all of them
	 * see whatever Globals holds at that moment.
	 */
	private ArrayList<List> getLists() {
		return Globals.getInstance().getTotalsLists();
	}
	/**
	 * An empty idlist is passed by the view-all button and by clicks that fall outside the list
	 * range.
	 */
	private void doShowWarnapps(String idlist) {
		Intent in = new Intent(this.getContext(), WarnappsActivity.class);
		in.putExtra(WarnappsActivity.INTENT_WARNAPPS_IDLIST, idlist);
		this.getContext().startActivity(in);
	}
	// sé puede inicializar el view
	public void setFragmentActivity(FragmentActivity fragmentActivity) {
		this.fragmentActivity = fragmentActivity;

		adapter = new ListViewListsAdapter(this.getContext(), fragmentActivity
				.getSupportFragmentManager());
		this.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view,
					int position, long id) {
				String idlist = "";
				// Subtracts one for the leading header row, so a click at position 1 opens list
				// index 0; with 3 lists, the trailing row at position 4 becomes 3, fails the range
				// check and opens with an empty idlist.
				position = position - 1;
				if (position >= 0 && position < listView.getLists().size())
					idlist = listView.getLists().get(position).getIdlist();
				listView.doShowWarnapps(idlist);
			}
		});

		this.setAdapter(adapter);

		// Registers this view with the global totals notifier, so any change to that collection
		// redraws the rows.
		Globals.getInstance().getNotifyTotalsLists()
				.addNotificationObject(this, new ArrayListNotify.OnNotify() {
					@Override
					public void onNotify(Object sender) {
						listView.notifyListInvalidated();
					}
				});

		this.setOnRefreshListener(new OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// The callback runs whether or not the call succeeded, so the global info update
				// and the end of the refresh happen in both cases.
				new Api_DeviceSubscribedLists(new ApiResponse.OnExecuted() {
					@Override
					public void onExecuted(ApiResponse apiResponse,
							Boolean bSuccess) {
						// ahora descargamos info de los warnapps totales de
						// cada list
						// (fecha del último ixvilin, longitud de cada lista,
						// etc)
						Globals.getInstance().doUpdateGlobalWarnappsInfo();
						// Stops the pull-to-refresh indicator; it is reached only after the global
						// info update has been requested.
						listView.onRefreshComplete();
					}
				}, null);
			}
		});
	}

	// muestra una aviso que debe regenerarse el list
	public void notifyListInvalidated() {
		// Marks the data as invalid, reports it as changed and redraws the widget, so every row is
		// rebuilt from getLists.
		adapter.notifyDataSetInvalidated();
		adapter.notifyDataSetChanged();
		this.invalidate();
	}

	private class ListViewListsAdapter extends BaseAdapter {
		private LayoutInflater lInflater;

		public ListViewListsAdapter(Context context, FragmentManager fgm) {
			lInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			// Adds one row for the trailing subscribe row; 3 lists give 4 rows, and index 3 is the
			// subscribe row.
			return listView.getLists().size() + 1;
		}

		@Override
		public Object getItem(int position) {
			Object o = null;
			// The subscribe row and any out-of-range position return null.
			if (position >= 0 && position < listView.getLists().size())
				o = listView.getLists().get(position);
			return o;
		}

		@Override
		public long getItemId(int position) {
			// Every row has id 0, so ids cannot tell rows apart.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = null;
			// Positions below the last one are list rows; the last position always gets a newly
			// inflated subscribe row.
			if (position < this.getCount() - 1) {
				view = needViewListItemList(listView.getLists().get(position),
						convertView, position);
			} else {
				// último item, que cambio pondremos un botón de subscribir
				view = lInflater.inflate(R.layout.listitem_subscribe, null);
				View bb = view.findViewById(R.id.listitem_subscribe_bb);
				bb.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// para subscribir, mandamos a la pantalla donde podrá
						// buscar
						Intent in = new Intent(fragmentActivity,
								SubscribeActivity.class);
						fragmentActivity.startActivity(in);
					}
				});
				View bbViewAll = view
						.findViewById(R.id.listitem_subscribe_bb_viewallwarnapps);
				bbViewAll.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						listView.doShowWarnapps("");
					}
				});

			}
			return view;
		}

		// devuelve una listitem con la lista
		@SuppressLint("NewApi")
		private View needViewListItemList(final List list, View convertView,
				int position) {
			// A list keeps its own row view, which is reused only when the recycled convertView is
			// that same view; otherwise a new row is inflated and its name and photo are set.
			// Counts and times below are rewritten on every call.
			View listitemview = list.getInternal_listitemview();
			if (listitemview == null || convertView != listitemview) {
				// no debe utilizarse la presente, ni tampoco el presente
				// contenido de list fue devuelto, requerimos
				// la view nueva y nuevo contenido
				listitemview = lInflater.inflate(R.layout.listitem_list, null);
				// With alias "Home" and list name "news", the text is "Home (news)" and the start
				// is 4, so only " (news)" is shrunk. With no alias it is "(news)" and the start is
				// 0, so all of it is shrunk. With neither, the span covers 0 to 0.
				String sListName = "";
				int iListAliasStart = 0;
				if (list.getAlias().length() > 0) {
					sListName = list.getAlias()
							+ (TextUtils.isEmpty(list.getListname()) ? ""
									: " (" + list.getListname() + ")");
					iListAliasStart = list.getAlias().length();
				} else if (!TextUtils.isEmpty(list.getListname()))
					sListName = "(" + list.getListname() + ")";
				Spannable span = new SpannableString(sListName);
				span.setSpan(new RelativeSizeSpan(0.8f), iListAliasStart,
						sListName.length(),
						android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

				TextView tvListAlias = (TextView) listitemview
						.findViewById(R.id.listitem_list_tv_alias);
				tvListAlias.setText(span);

				ImageView ivListPhoto = (ImageView) listitemview
						.findViewById(R.id.listitem_list_photo);
				String url = list.getUrlSmallPhoto();
				// Without a valid photo URL, the no-list entry gets the launcher icon and any
				// other list gets the no-photo image.
				if (URLUtil.isValidUrl(url)) {
					Globals.getInstance().getGlbPicasso().load(url)
							.into(ivListPhoto);
				} else {
					// no hay foto, ponemos un iamgen por defecto
					if (list.getIdlist().equals(List.IDLIST_NOLIST))
						ivListPhoto.setImageResource(R.drawable.ic_launcher);
					else
						ivListPhoto.setImageResource(R.drawable.ic_nophoto);
				}
			}

			TextView tvElapsedTime = (TextView) listitemview
					.findViewById(R.id.listitem_list_tv_elapsedtime);
			TextView tvLastIxvilinTitle = (TextView) listitemview
					.findViewById(R.id.listitem_list_tv_lastwarnapptitle);
			tvLastIxvilinTitle.setText(list.getWarnapps_lastIxvilinTitle());

			TextView tvWarnappsTotal = (TextView) listitemview
					.findViewById(R.id.listitem_list_tv_warnappscount);
			TextView tvWarnappsPending = (TextView) listitemview
					.findViewById(R.id.listitem_list_tv_warnappspending);
			// The unread badge shows only for a positive count and is removed from the layout at
			// zero.
			if (list.getWarnapps_unread() > 0) {
				tvWarnappsPending.setText(Integer.toString(list
						.getWarnapps_unread()));
				tvWarnappsPending.setVisibility(View.VISIBLE);
			} else {
				tvWarnappsPending.setVisibility(View.GONE);
			}
			tvWarnappsTotal.setText(Integer
					.toString(list.getWarnapps_total()));

			Timestamp t = list.getWarnapps_lastIxvilinTime();
			tvElapsedTime.setText(ElapsedTime.getShortTime(t));
			return listitemview;
		}
	}

	// devuelve una listitem con el encabezado de una lista a partir de un
	// ListfromAPI
	public static View needViewListItem_ListFromApi(
			LayoutInflater parent_lInflater, View view, ListFromAPI list) {
		// The row's tag holds the list name it shows, and tags are compared ignoring case to
		// decide whether the supplied view can be returned unchanged.
		View listitemview = view;

		// el contenido a devolver es null, o el view proporcionado NO es el que
		// deberías
		// haber devuelto y requerimos una nueva
		if (listitemview == null) {
			listitemview = parent_lInflater.inflate(
					R.layout.listitem_list_header, null);
			// A freshly inflated row gets an empty tag so the name check below always has a string
			// to compare.
			listitemview.setTag(new String());
		}

		// When the names differ, a new row is inflated and fully filled. When they match, the view
		// is returned as it is, and none of its fields are rewritten.
		if (!listitemview.getTag().toString()
				.equalsIgnoreCase(list.getListname())) {
			// no es el mismo list, hemos de actualizar los datos
			listitemview = parent_lInflater.inflate(
					R.layout.listitem_list_header, null);
			listitemview.setTag(list.getListname());

			ImageView ivPhoto = (ImageView) listitemview
					.findViewById(R.id.listitem_list_header_photo);
			String url = list.getUrlBigPhoto();
			if (URLUtil.isValidUrl(url)) {
				Globals.getInstance().getGlbPicasso().load(url).into(ivPhoto);
			} else {
				// no hay foto, ponemos un iamgen por defecto
				if (list.getIdlist().equals(List.IDLIST_NOLIST))
					ivPhoto.setImageResource(R.drawable.ic_launcher);
				else
					ivPhoto.setImageResource(R.drawable.ic_nophoto);
			}

			TextView tv_wcount = (TextView) listitemview
					.findViewById(R.id.listitem_list_header_wcount);
			TextView tv_subscribers = (TextView) listitemview
					.findViewById(R.id.listitem_list_header_subscribers);
			TextView tv_listname = (TextView) listitemview
					.findViewById(R.id.listitem_list_header_tv_listname);
			TextView tv_alias = (TextView) listitemview
					.findViewById(R.id.listitem_list_header_tv_alias);
			LinearLayout ll_warnapps = (LinearLayout) listitemview
					.findViewById(R.id.listitem_list_header_ll_warnapps);
			LinearLayout ll_subscribers = (LinearLayout) listitemview
					.findViewById(R.id.listitem_list_header_ll_subscribers);

			// Each field is filled only if the layout contains that view.
			if (tv_wcount != null) {
				tv_wcount.setText(Integer.toString(list.getWarnapps_total()));
				// The warnapps block is shown only when the total is above zero.
				if(list.getWarnapps_total()>0)
					ll_warnapps.setVisibility(View.VISIBLE);
				else
					ll_warnapps.setVisibility(View.GONE);
			}
			
			if (tv_subscribers != null){
				tv_subscribers.setText(Integer.toString(list.getSubscribers()));
				// Visibility follows canShowSubscribers, not the subscriber count.
				if(list.canShowSubscribers())
					ll_subscribers.setVisibility(View.VISIBLE);
				else
					ll_subscribers.setVisibility(View.GONE);
			}
			if (tv_listname != null)
				tv_listname.setText(list.getListname());
			if (tv_alias != null)
				tv_alias.setText(list.getAlias());
		}
		return listitemview;
	}
}
