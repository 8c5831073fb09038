/*
 * Shows the details of one list, chosen by the IDLIST extra of the starting intent. handleIntent
 * asks SearchLists for the list with the CACHE_EXPIRED update mode, and its callback fills the
 * action bar logo and title, the large image and the text rows. An invalid result resets the logo,
 * title and image instead. Start and stop are reported to EasyTracker, and Up navigation passes
 * the same id back to the parent activity.
 */
package com.ixvilin.net;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.ixvilin.net.data.List;

public class ListInfoActivity extends ActionBarActivity {

	/**
	 * Extra key read from the starting intent and also put on the Up intent, so the parent
	 * receives the same list id.
	 */
	public static final String INTENT_LIST_IDLIST = "IDLIST";
	private String idlist;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_listinfo);

		// Runs after setContentView, because the search callback looks up views from that layout.
		handleIntent(getIntent());
		
		
		getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_USE_LOGO |
										ActionBar.DISPLAY_HOME_AS_UP	|
										ActionBar.DISPLAY_SHOW_TITLE);
		getSupportActionBar().setDisplayUseLogoEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		
	}
	
	@Override
    protected void onStop() {      
          super.onStop();      
          EasyTracker.getInstance(this).activityStop(this); 
    }

	@Override
	protected void onStart() {
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}

	private void handleIntent(Intent intent) {
		idlist = intent.getStringExtra(INTENT_LIST_IDLIST);
		
		// The callback fills the UI only when List.Valid accepts the result. Otherwise it takes
		// the reset branch.
		SearchLists.doSearchListByID(new SearchLists.OnSearchList() {
			@Override
			public void onSearched(List list) {
				if (List.Valid(list)) {
					ImageView ivLogo = (ImageView) findViewById(R.id.listinfo_iv_logo);
					
					if (!TextUtils.isEmpty(list.getUrlBigPhoto())) {
          				// The big photo is requested twice. This request goes into a Target that
          				// sets the action bar logo, with ic_nophoto on failure. The next one loads
          				// it into the ImageView.
          				Globals.getInstance().getGlbPicasso().
          					load(list.getUrlBigPhoto()).into(new Target() {
	    			    @Override public void onPrepareLoad(Drawable placeHolderDrawable) { }
	    			 
	    			    @Override
	    			    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
	    			        BitmapDrawable bd = new BitmapDrawable(getResources(),bitmap);
	    			        getSupportActionBar().setLogo(bd);
	    			    }
	    			 
	    			    @Override public void onBitmapFailed(Drawable errorDrawable) {
	    			    	getSupportActionBar().setLogo(R.drawable.ic_nophoto);
	    			    }
	    			 
	    			    
	    				});
          				
        					
       					Globals.getInstance().getGlbPicasso().
       						load(list.getUrlBigPhoto()).into(ivLogo);
					} else {
						// Without a big photo URL, both the image view and the action bar logo
						// show the ic_nophoto placeholder.
						ivLogo.setImageResource(R.drawable.ic_nophoto);
						getSupportActionBar().setLogo(R.drawable.ic_nophoto);
							
					}
						
					getSupportActionBar().setTitle(list.getAlias());
					
					TextView tvListname = (TextView) findViewById(R.id.listinfo_tv_listname);
					TextView tvTitle = (TextView) findViewById(R.id.listinfo_tv_title);
					TextView tvDescription = (TextView) findViewById(R.id.listinfo_tv_description);
					final TextView tvFollowers = (TextView) findViewById(R.id.listinfo_tv_followers);
					TextView tvWarnapps = (TextView) findViewById(R.id.listinfo_tv_warnapps);
					LinearLayout llFollowers = (LinearLayout) findViewById(R.id.listinfo_ll_followers);
					LinearLayout llWarnapps = (LinearLayout) findViewById(R.id.listinfo_ll_warnapps);
					
					
					tvListname.setText(list.getListname());
					tvTitle.setText(list.getAlias());
					tvDescription.setText(list.getDescriptionBig());
					
						
					
					// The follower row appears only when the list allows it. The ixvilin row is
					// hidden when the total is not above 0.
					if (list.canShowSubscribers()) {
						// The follower count is shown only when the list allows it.
						tvFollowers.setText(Integer.toString(list.getSubscribers()));
						llFollowers.setVisibility(View.VISIBLE);
					} else {
						llFollowers.setVisibility(View.GONE);
					}
					// A total of 0 or less hides the whole row. For example, 3 shows "3", while 0
					// hides it.
					if (list.getWarnapps_total()>0) {
						tvWarnapps.setText(Integer.toString(list.getWarnapps_total()));
						llWarnapps.setVisibility(View.VISIBLE);
					} else {
						llWarnapps.setVisibility(View.GONE);
					}
					
				} else {
					// Text views are left as they are. Only the logo, title and image are reset.
					getSupportActionBar().setLogo(R.drawable.ic_stat_ixvilin);
					getSupportActionBar().setTitle("");
					ImageView ivLogo = (ImageView) findViewById(R.id.listinfo_iv_logo);
					ivLogo.setImageBitmap(null);
					
				}
			}
		}, idlist, SearchLists.Update.CACHE_EXPIRED );
		
	}
	
	
	@Override
	protected void onDestroy() {
		// This only has an effect if this activity was the one given to initMainActivity. It also
		// stops receiving ixvilin-info notifications.
		Globals.getInstance().closeMainActivity(this);
		Globals.getInstance().getNotifyUpdateWarnappsInfo().removeNotificationObject(this);
		super.onDestroy();
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retVal = true;
		// Home (Up) navigates to the parent with the list id. Every other item goes to the
		// superclass.
		switch (item.getItemId()) {
		
		case android.R.id.home:
			Intent upIntent = NavUtils.getParentActivityIntent(this);
			upIntent.putExtra(INTENT_LIST_IDLIST, idlist);
			
			// When Up would leave this app's task, a new task is built with the parent back stack.
			// Otherwise the app navigates within the current task.
			if (NavUtils.shouldUpRecreateTask(this, upIntent)) {
		        // This activity is NOT part of this app's task, so create a new task
		        // when navigating up, with a synthesized back stack.
		        TaskStackBuilder.create(this)
		                // Add all of this activity's parents to the back stack
		                .addNextIntentWithParentStack(upIntent)
		                // Navigate up to the closest parent
		                .startActivities();
		    } else {
		        // This activity is part of this app's task, so simply
		        // navigate up to the logical parent activity.
		        NavUtils.navigateUpTo(this, upIntent);
		    }
			
		    return true;
		    
		    
		default:
			// Items not handled here return whatever the superclass reports.
			retVal = super.onOptionsItemSelected(item);
		}
		return retVal;
	}
}
