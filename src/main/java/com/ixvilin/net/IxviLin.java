/*
 * Main screen: requests the indeterminate progress feature, shows the header list view, and opens
 * device registration when no "iddevice" preference is stored. It records itself in Globals as
 * main activity when none is set, and follows the updating-data notifier to show the action bar
 * spinner during background work. A subscribed-list refresh is decided in onRestart and run in
 * onStart through needUpdate; the menu opens the registration, settings and subscribe screens.
 */
package com.ixvilin.net;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;

import com.google.analytics.tracking.android.EasyTracker;
import com.ixvilin.net.internet.Api_DeviceSubscribedLists;
import com.ixvilin.net.utils.Mylog;
import com.ixvilin.net.utils.WorkingNotify;

/**
 * Takes care of application initialization
 */
public class IxviLin extends  ActionBarActivity {

	private static final int REGISTER_DEVICE_ACTIVITY = 1;
	
	private ListViewLists listViewHeaderLists;
	/**
	 * Points at the activity so the anonymous menu listeners can build intents; inside them, this
	 * would be the listener.
	 */
	private IxviLin activity = this;
	/**
	 * Set in onRestart, read and cleared in onStart; false on first launch because onRestart does
	 * not run then.
	 */
	private Boolean needUpdate = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {  
	 	super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, otherwise Android throws.
		supportRequestWindowFeature( Window.FEATURE_INDETERMINATE_PROGRESS );
		
		setContentView(R.layout.activity_wamain);
		
		if ( Globals.getInstance().getMainActivity() == null ) Globals.getInstance().initMainActivity( this );

		Globals.getInstance().doUpdateGlobalWarnappsInfo();
		
		//SET THE HEADER OF ALL WARNAPPS LISTS (NEWS)
		listViewHeaderLists = (ListViewLists) findViewById(R.id.wamain_lvheaderlists);
		listViewHeaderLists.setFragmentActivity(this);

		//CHECK IF THE APP IS ALREADY REGISTERED
		if  ( TextUtils.isEmpty( Globals.getInstance().getPreferences().getString("iddevice","") ) ) {
			doRegisterDeviceActivity();
		}

		Mylog.d("w", "onCreate()");
	
		// Keyed by this activity and removed in onDestroy; any start or count change shows the
		// spinner, and only the end hides it.
		Globals.getInstance().getNotifyUpdatingData().addNotificationObject( this, new WorkingNotify.OnWorkingNotify() {
			
			@Override
			public void onStartWorking(WorkingNotify workingNotify, Object source) { setSupportProgressBarIndeterminateVisibility(true); }
			@Override
			public void onEndWorking(WorkingNotify workingNotify, Object source) { setSupportProgressBarIndeterminateVisibility(false); }
			@Override
			public void onChangeWorkingCount(WorkingNotify workingNotify, Boolean increased, Object source) { setSupportProgressBarIndeterminateVisibility(true);  }
		});
		
	}

	@Override
	protected void onStart(){
		super.onStart();
		
		// Coming back from stopped, onRestart runs just before onStart, so the flag it set is used
		// here; clearing it stops a later start from refreshing again.
		if (needUpdate ) {
			Globals.getInstance().doUpdateSubscribedLists(false);
			needUpdate = false;
		}
		
		EasyTracker.getInstance(this).activityStart(this);
		Mylog.d("w", "onStart()");
		
	}

	@Override
	protected void onStop(){
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
		Mylog.d("w", "onStop()");
	}
	
	@Override
	public void onRestart() {
		super.onRestart();
		needUpdate = Api_DeviceSubscribedLists.needUpdateSubscribedLists();
		Mylog.d("w", "onRestart()");
	}

	@Override
	public void onDestroy() {
		Globals.getInstance().closeMainActivity( this );
		Globals.getInstance().getNotifyUpdatingData().removeNotificationObject( this );
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.wamain, menu);
		
		MenuItem mi;
		
		mi = menu.findItem(R.id.menu_deviceinfo);
		mi.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				doRegisterDeviceActivity();
				// Returning false leaves the click unconsumed, so normal menu handling still runs.
				return false;
			}
		});

		mi = menu.findItem(R.id.menu_preferences);
		mi.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				Intent in = new Intent(activity,SettingsActivity.class);
				startActivity( in );
				return false;
			}
		});

		mi = menu.findItem(R.id.menu_subscribe);
		mi.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				Intent in = new Intent(activity,SubscribeActivity.class);
				startActivity( in );
				return false;
			}
		});

		
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
	
	private void doRegisterDeviceActivity() {
		Intent in = new Intent(this,RegisterDeviceActivity.class);
		startActivityForResult( in, REGISTER_DEVICE_ACTIVITY );
	}
	

}
