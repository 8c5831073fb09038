package com.ixvilin.net;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.ShareActionProvider;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MenuItem;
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
import com.ixvilin.net.data.List;
import com.ixvilin.net.data.Ixvilin;
import com.ixvilin.net.internet.ApiResponse;
import com.ixvilin.net.internet.Api_GetWarnapps;
import com.ixvilin.net.internet.Api_NotifyIxvilinRead;
import com.ixvilin.net.utils.ElapsedTime;
import com.ixvilin.net.utils.Util;

import java.sql.Timestamp;
import java.util.ArrayList;

/**
 * Timeline of warnapps, optionally filtered by one list. When that list is valid, row 0 shows its
 * header.
 */
public class ListViewWarnapps extends PullToRefreshListView {
	private ArrayList<Ixvilin> warnapps = new ArrayList<Ixvilin>();
	private ListViewWarnapps listView = this;
	private WarnappsAdapter adapter = null;
	private List list = null;
	private MenuItem shareMenuItem = null;

	public ListViewWarnapps(Context context) {
		super(context);
	}
	public ListViewWarnapps(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public List getList() {
		return list;
	}
	/**
	 * Setting the list reloads at once, so the adapter must already exist.
	 */
	public void setList(List list) {
		this.list = list;
		doUpdateWarnapps();
	}

	/**
	 * The share item stays hidden until a ixvilin is clicked.
	 */
	public void setShareMenuItem(MenuItem item) {
		shareMenuItem = item;
		shareMenuItem.setVisible(false);
	}
	
	// sé puede inicializar el view
	public void setFragmentActivity(FragmentActivity fragmentActivity) {
		adapter = new WarnappsAdapter(this.getContext(),
				fragmentActivity.getSupportFragmentManager());
		setAdapter(adapter);

		setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// mostamos la opción de compartir
				if (shareMenuItem != null) {
					// With a valid list, a clicked position of 2 becomes ixvilin index 0: one row
					// for the refresh header and one for the list header.
					position -= 1;		// descontamos el header que pónemos en la lista
					if(List.Valid(getList()))		// el header 2 pq se pone el list header 
						position--;
					
					if (position >= 0 && position < warnapps.size()) {
						ShareActionProvider mShareActionProvider = new ShareActionProvider(
								getContext());
						Intent shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_SUBJECT,
								warnapps.get(position).getTitle());
						shareIntent.putExtra(Intent.EXTRA_TEXT,
								warnapps.get(position).getMessage());
						mShareActionProvider.setShareIntent(shareIntent);
						shareMenuItem.setVisible(true);
					}
				}
			}
		});
		getRefreshableView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				boolean result = false;
				// mostamos la opción de compartir
				if (shareMenuItem != null) {
					position -= 1;		// descontamos el header que pónemos en la lista
					if(List.Valid(getList()))		// el header 2 pq se pone el list header 
						position--;
					
					if (position >= 0 && position < warnapps.size()) {
						ShareActionProvider mShareActionProvider = new ShareActionProvider(
								getContext());
						Intent shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_SUBJECT,
								warnapps.get(position).getTitle());
						shareIntent.putExtra(Intent.EXTRA_TEXT,
								warnapps.get(position).getMessage());
						mShareActionProvider.setShareIntent(shareIntent);
						shareMenuItem.setVisible(true);
					}
					// The long click is consumed whenever a share item is set, even when the
					// position is out of range.
					result = true;
				}
				return result;
			}
		});
		setOnRefreshListener(new OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// Only a valid list is fetched from the server. Otherwise a 500 ms pause just lets
				// the refresh indicator finish.
				if(List.Valid(list)) {
					new Api_GetWarnapps(new ApiResponse.OnExecuted() {
						@Override
						public void onExecuted(ApiResponse apiResponse,
								Boolean bSuccess) {
							doUpdateWarnapps();
							listView.onRefreshComplete();
						}
					}, list.getIdlist(), null);
				}
				else {
					// simulamos una pausa
					new AsyncTask<Integer, Void, Boolean>() {
						@Override
						protected Boolean doInBackground(Integer... params) {
							try {
								Thread.sleep(params[0]);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							return true;
						}
						@Override
						protected void onPostExecute(Boolean result) {
							super.onPostExecute(result);
							listView.onRefreshComplete();
						}
					}.execute(500);		// 0,5 seg.
				}
						
			}
		});
	}
	
	
	// obtiene todos mis warnapps del device
	public void doUpdateWarnapps() {
		// actualizamos el array de los warnapps
		warnapps.clear();
		// The old array is emptied and the adapter told before the field is replaced by the
		// database result. A null list id asks for all lists.
		notifyListInvalidated();
		warnapps = Globals
				.getInstance()
				.getIxvilinDB()
				.getWarnappsTimeline(list==null?null:list.getIdlist());
		notifyListInvalidated();
	}
	// muestra una aviso que debe regenerarse el list
	public void notifyListInvalidated() {
		adapter.notifyDataSetInvalidated();
		adapter.notifyDataSetChanged();
		this.invalidate();
	}

	// adapter para mostrar los warnapps de todas las listas
	private class WarnappsAdapter extends BaseAdapter {
		private LayoutInflater lInflater;

		public WarnappsAdapter(Context context, FragmentManager fgm) {
			lInflater = LayoutInflater.from(context);
		}
		// Returns the number of warnapps shown, plus the list header if any
		@Override
		public int getCount() {
			// Ixvilin count plus one header row when a list filter is set.
			int iCount = listView.warnapps.size();
			if(List.Valid(getList()))
				iCount++;
			return iCount;
		}
		@Override
		public Object getItem(int position) {
			// Row 0 is the list header when a valid list is set, as in getView.
			if(List.Valid(getList()))
				position--;
			return position < 0 ? getList() : listView.warnapps.get(position);
		}
		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = null;
			// Row 0 is the header only when a valid list is set. Otherwise row 0 is the first
			// ixvilin.
			if(position==0 && List.Valid(getList())) {
				// el primer elemento (i.e. primer ixvilin) mostrará la información que
				// se ha requerido filtrar por una lista
				view = needViewListItem_HeaderList(convertView);
			} else {
				if(List.Valid(getList())){
					// restamos 1 pq ya el 0 está ocupado por el list header
					position--;
				}
					
				view = needViewListItem_Ixvilin(
						listView.warnapps.get(position), convertView, position);
			}
			return view;
		}
		private View needViewListItem_HeaderList(View view) {
			return ListViewLists.needViewListItem_ListFromApi(lInflater, view, getList());
		}		

		@SuppressLint("NewApi")
		private View needViewListItem_Ixvilin(final Ixvilin ixvilin,
				View convertView, int position) {
			View view = convertView;

			// el contenido a devolver es null, o el view proporcionado NO es el que
			// deberías
			// haber devuelto y requerimos una nueva
			if (view != null
					&& view.getTag() != ixvilin) { 
				view = null;
			}

			if (view == null) { // no debe utilizarse la presente, revisamos el
								// contenido
				// nueva vista para poner nuevo contenido
				view = lInflater.inflate(R.layout.listitem_ixvilin_message,
						null);
				view.setTag(ixvilin);

				// si no leido, se pone el fondo de la tarjeta como marcada
				LinearLayout llMain = (LinearLayout) view
						.findViewById(R.id.listitem_ixvilin_ll_main);
				// An unread item is reported to the server. Only on success is it marked read,
				// saved, counted again and its notification hidden. The unread background stays on
				// this view until it is rebuilt.
				if (!ixvilin.getRead()) {
					new Api_NotifyIxvilinRead(new ApiResponse.OnExecuted() {
						@Override
						public void onExecuted(ApiResponse apiResponse,
								Boolean bSuccess) {
							// debemos escribir en la base de datos que esté ha
							// sido leido
							// además debemos actualizar el view
							if (bSuccess) {
								ixvilin.setRead(true);
								ixvilin.setReadtime(new Timestamp(System
										.currentTimeMillis()));
								Globals.getInstance().getIxvilinDB()
										.saveIxvilin(ixvilin);
								Globals.getInstance()
										.doUpdateGlobalWarnappsInfo();
								Util.hideIxviLinNotification(
										listView.getContext(), ixvilin.getIdwarnapp());
							}
						}
					}, ixvilin, null);

					// API 16 and up use setBackground; older versions only have
					// setBackgroundDrawable.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
						llMain.setBackground(getResources().getDrawable(
								R.drawable.roundedwarnapp_notread));
					} else {
						llMain.setBackgroundDrawable(getResources()
								.getDrawable(R.drawable.roundedwarnapp_notread));
					}
				}
				final TextView tvListAlias = (TextView) view
						.findViewById(R.id.listitem_ixvilin_listalias);
				final TextView tvListName = (TextView) view
						.findViewById(R.id.listitem_ixvilin_listname);
				final ImageView ivPhoto = (ImageView) view
						.findViewById(R.id.listitem_ixvilin_photo);
				
				// si tenemos filtrado por una lista, no es necesario mostrar el correspondiente nombre
				// de dicha lista en el ixvilin
				if(List.Valid(getList())){
					ivPhoto.setVisibility(View.GONE);
					tvListAlias.setVisibility(View.GONE);
					tvListName.setVisibility(View.GONE);
				} else {
					ivPhoto.setVisibility(View.VISIBLE);
					tvListAlias.setVisibility(View.VISIBLE);
					tvListName.setVisibility(View.VISIBLE);
				}

				// The names and photo are filled only when the lookup calls back, so they can
				// appear after the row is shown.
				SearchLists.doSearchListByID(new SearchLists.OnSearchList() {
					@Override
					public void onSearched(List list) {
						tvListName.setText(list.getListname());
						tvListAlias.setText(list.getAlias());
						if(!List.Valid(getList())){
							// sin filtro por lista, se muestra la foto de la lista que ha creado el ixvilin
							String url = list.getUrlSmallPhoto();
							if (URLUtil.isValidUrl(url)) {
								Globals.getInstance().getGlbPicasso().load(url)
										.into(ivPhoto);
							} else {
								// no hay foto, ponemos un iamgen por defecto
								if (list.getIdlist().equals(List.IDLIST_NOLIST))
									ivPhoto.setImageResource(R.drawable.ic_launcher);
								else
									ivPhoto.setImageResource(R.drawable.ic_nophoto);
							}								
						}
					}
				}, ixvilin.getIdlist(), SearchLists.Update.NOT_FOUND);
			}

			// Title, message and elapsed time are refreshed on every call, even for a reused view.
			TextView tvElapsedTime = (TextView) view
					.findViewById(R.id.listitem_ixvilin_elapsedtime);
			TextView tvTitle = (TextView) view
					.findViewById(R.id.listitem_ixvilin_title);
			TextView tvMessage = (TextView) view
					.findViewById(R.id.listitem_ixvilin_message);
			tvTitle.setText(ixvilin.getTitle());
			tvMessage.setText(ixvilin.getMessage());
			tvElapsedTime.setText(ElapsedTime.getLongTime(ixvilin.getCreated()));
			return view;
		}
	}
	

}
