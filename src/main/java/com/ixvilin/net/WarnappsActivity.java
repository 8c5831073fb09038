/*
 * Shows the warnapps of one list, chosen by the IDLIST intent extra, in a ListViewWarnapps.
 * onCreate registers the activity in Globals when no main activity is set, binds the view, then
 * resolves the list through SearchLists; the search callback gives the list to the view and sets
 * the action bar logo and title. While alive it follows the warnapps-info notifier to refresh the
 * view, unregistering in onDestroy. The menu builds an unsubscribe action that confirms, calls
 * Api_DeviceUnsubscribe and, on success, deletes the list locally and closes, plus a share action
 * and Up navigation.
 */
package com.ixvilin.net;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.ShareActionProvider;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;

import com.google.analytics.tracking.android.EasyTracker;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.ixvilin.net.data.ArrayListNotify;
import com.ixvilin.net.data.List;
import com.ixvilin.net.internet.ApiResponse;
import com.ixvilin.net.internet.Api_DeviceUnsubscribe;
import com.ixvilin.net.utils.MessageDialog;

public class WarnappsActivity extends ActionBarActivity {

	public static final String INTENT_WARNAPPS_IDLIST = "IDLIST";
	public static final String VALUE_INTENT_WARNAPPS_IDLIST_ALL = "";

	private ListViewWarnapps listViewWarnapps;
	/**
	 * Refers to the activity for dialogs and intents built inside anonymous listeners.
	 */
	private Context context = this;
	private ShareActionProvider mShareActionProvider;
    /**
     * Kept so the same share item can be handed to the list view after its provider is set up.
     */
    private MenuItem menuItemShare;
    /**
     * Picasso holds its targets weakly, so the logo's target is kept here while the screen lives.
     */
    private Target logoTarget;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if ( Globals.getInstance().getMainActivity() == null ) Globals.getInstance().initMainActivity( this );
		
		setContentView(R.layout.activity_warnapps);
		
		listViewWarnapps = (ListViewWarnapps) findViewById(R.id.warnapps_lvwarnapps);
		listViewWarnapps.setFragmentActivity(this);
		
		handleIntent( getIntent() );
		
		// Keyed by this activity, which onDestroy uses to remove it; each notification reloads the
		// shown warnapps.
		Globals.getInstance().getNotifyUpdateWarnappsInfo().addNotificationObject(this, new ArrayListNotify.OnNotify() {
			
			@Override
			public void onNotify(Object source) {
				listViewWarnapps.doUpdateWarnapps();
			}
		});
		
		// setDisplayOptions replaces the whole option set, so logo, Up arrow and title are shown;
		// the logo image itself comes later from the search callback.
		getSupportActionBar().setDisplayOptions( ActionBar.DISPLAY_USE_LOGO | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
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

	/**
	 * Looks up the list named by the intent and fills the view and action bar when the search
	 * calls back.
	 */
	private void handleIntent(Intent intent) {

		
		SearchLists.OnSearchList onSearchList = new SearchLists.OnSearchList() {
			
			@Override
			public void onSearched(final List list) {
				
				// The view gets the result before the validity check, so an invalid list reaches
				// it too; onCreateOptionsMenu later reads it back with getList.
				listViewWarnapps.setList(list);
				
		 
				if  ( List.Valid(list) ) {
					
					if ( !TextUtils.isEmpty( list.getUrlSmallPhoto() ) ) {
						// Each search with a photo URL makes a new target and replaces the field,
						// dropping the reference to any earlier one.
						logoTarget = new Target() {

						    @Override
						    public void onPrepareLoad(Drawable placeHolderDrawable) {}

							@Override
						    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
						        // Wrapping with getResources lets the drawable scale for the
						        // screen density.
						        final BitmapDrawable bd = new BitmapDrawable(getResources(),bitmap);
						        getSupportActionBar().setLogo( bd);
						    }

						    @Override
						    public void onBitmapFailed(Drawable placeHolderDrawable) {
						    	getSupportActionBar().setLogo( R.drawable.ic_nophoto);
						    }
						};
						Globals.getInstance().getGlbPicasso()
								.load(list.getUrlSmallPhoto())
								.into(logoTarget);
						
					}
					else
					{
						// No photo URL: the placeholder is used without a network request.
						getSupportActionBar().setLogo( R.drawable.ic_nophoto);
					}
							
					getSupportActionBar().setTitle( list.getListname() );

				}
				else {
					// Without a valid list, the header shows the ic_stat_ixvilin drawable and the
					// all-warnapps title.
					getSupportActionBar().setLogo( R.drawable.ic_stat_ixvilin);
					getSupportActionBar().setTitle( R.string.all_warnapps );
				}
				
			}
		};
		
		
		// A missing extra is passed on as null; CACHE_EXPIRED is the update mode handed to
		// SearchLists.
		SearchLists.doSearchListByID(onSearchList, intent.getStringExtra(INTENT_WARNAPPS_IDLIST) ,SearchLists.Update.CACHE_EXPIRED);
		
		
	}
	
	@Override
    protected void onDestroy() {
		Globals.getInstance().closeMainActivity( this );
		Globals.getInstance().getNotifyUpdateWarnappsInfo().removeNotificationObject(this);
		super.onDestroy();
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.warnapps, menu);
		
		//GET THE OPTIONS
		MenuItem miListInfo    = menu.findItem(R.id.menuwarnaps_listinfo);
		MenuItem miUnsubscribe = menu.findItem(R.id.menuwarnaps_unsubscribe);
		
		//SELECT WHICH OPTIONS WE WANT TO NOW FOR
		miListInfo.setVisible(false);
		miListInfo.setEnabled(false);
		
		// The menu reflects whatever list the view holds when it is built; without a valid list,
		// unsubscribe and list info stay hidden, leaving share.
		if  ( ! List.Valid( listViewWarnapps.getList() ) ) {
			miUnsubscribe.setVisible(false);
			miUnsubscribe.setEnabled(false);
			miListInfo.setVisible(false);
			miListInfo.setEnabled(false);
		}
		else {

			miListInfo.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					Intent in = new Intent(context,ListInfoActivity.class);
					in.putExtra(ListInfoActivity.INTENT_LIST_IDLIST, listViewWarnapps.getList().getIdlist() );
					context.startActivity(in);
					return false;
				}
			});
			
			// The unsubscribe call runs from the dialog's listener, and the local removal happens
			// only after the service reports success.
			miUnsubscribe.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
	            public boolean onMenuItemClick(MenuItem item) {
                	MessageDialog.YesNoMessage( context, getString(R.string.warnappsactivity_unsubscribe)
                								, getString(R.string.warnappsactivity_really_unsubscribe_list_x, listViewWarnapps.getList().getListname())
                								, R.drawable.ic_launcher
                							    , new DialogInterface.OnClickListener() {
													
													@Override
													public void onClick(
																			DialogInterface dialog,
																			int which) {

													    	new Api_DeviceUnsubscribe(new ApiResponse.OnExecuted() {
																
																		@Override
																		public void onExecuted( ApiResponse apiResponse, Boolean result) {
																			
																			
																			// On success the local copy goes first, then the
																			// subscribed lists are refreshed and the screen
																			// closes; on failure the service's error message is
																			// shown and the screen stays.
																			if ( result ) {
																				Globals.getInstance().getIxvilinDB().deleteList(listViewWarnapps.getList().getIdlist(),true);
																				Globals.getInstance().doUpdateSubscribedLists(false);
											                    				finish();
											                    			}
											                    			else {
											                    				MessageDialog.InfoMessage( context, getString(R.string.warnappsactivity_unsubscribe), apiResponse.getErrorMessage(), R.drawable.ic_launcher);
											                    			}
											                    			
																		}
																	} ,listViewWarnapps.getList().getIdlist(), context);
	
												
						                		}
						                		}, null);
		                // False keeps the click unconsumed so the usual menu dispatch still runs.
		                return false;
	            }
			 });
			
		}
		
		// Locate MenuItem with ShareActionProvider
        menuItemShare = menu.findItem(R.id.menuwarnaps_share);
        
        // Fetch and store ShareActionProvider
        mShareActionProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(menuItemShare);
        // A default share intent is set so the provider has something to share before the item is
        // passed to the list view.
        mShareActionProvider.setShareIntent( getDefaultShareIntent() );

        
        
        listViewWarnapps.setShareMenuItem(menuItemShare);
        
		return super.onCreateOptionsMenu(menu);
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // True marks Up as handled; other items fall through to the superclass result.
        boolean retVal = true;
        
        switch (item.getItemId()) { 
        
        	case android.R.id.home:

        		// This is called when the Home (Up) button is pressed
        		// in the Action Bar.
        		Intent upIntent = NavUtils.getParentActivityIntent(this);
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
        		break;        	
	       
            default:
            	retVal = super.onOptionsItemSelected(item);
            	break;
        }
        
        return retVal;
    }

	/**
	 * A plain-text ACTION_SEND with subject and body from string resources, not tied to the
	 * current list.
	 */
	private Intent getDefaultShareIntent(){
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.shareaction_main_subject));
        intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.shareaction_main_text));
	    return intent;
	} 
	
    
}
