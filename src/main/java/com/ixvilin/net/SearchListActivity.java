/*
 * Shows lists matching a search text and lets the user pick one to subscribe to, returning its
 * name to the caller. The search text arrives in the SEARCHLISTACTIVITY_SEARCH extra and is
 * searched at once. Afterwards the search button, or a tap on the text field, searches again with
 * the typed text. doSearch skips any text equal, ignoring case, to lastSearchText; otherwise it
 * shows a "searching" message and hands the results to the list view. Picking an item asks for
 * confirmation, then finishes with RESULT_OK and the item's tag under the same extra key.
 */
package com.ixvilin.net;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.ixvilin.net.data.ListFromAPI;
import com.ixvilin.net.utils.MessageDialog;

import java.util.ArrayList;

public class SearchListActivity extends ActionBarActivity {
	/**
	 * Used both as the intent extra carrying the initial search text and as the result extra
	 * carrying the chosen list name.
	 */
	public static String SEARCHLISTACTIVITY_SEARCH ="SEARCHLISTACTIVITY_SEARCH";
	
	private ActionBarActivity context = this;
	
	/**
	 * Starts as "." so the first doSearch call, even with an empty or missing text, differs from
	 * it and triggers a search.
	 */
	private String lastSearchText = ".";
	private EditText editTextSearch = null;
	private ListViewSearchList listViewSearchList;
	private TextView tvNoLists = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_searchlist);
		
		listViewSearchList = (ListViewSearchList)findViewById(R.id.searchlist_lvlists);
	    listViewSearchList.setFragmentActivity(this);
		tvNoLists = (TextView)findViewById(R.id.searchlist_tv_nolists);
		// Hidden until a search starts; doSearch replaces this text with a searching or no-lists
		// message.
		tvNoLists.setText(getString(R.string.searchlistactivity_no_lists_x,""));
		tvNoLists.setVisibility(View.GONE);
		
		handleIntent(getIntent());
		
		getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP|ActionBar.DISPLAY_SHOW_TITLE|ActionBar.DISPLAY_USE_LOGO);
		getSupportActionBar().setDisplayUseLogoEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);

		ImageButton ib =  (ImageButton)findViewById(R.id.searchlist_ib_searchbtn);
		editTextSearch = (EditText)findViewById(R.id.searchlist_et_search);
		
		ib.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doSearch(editTextSearch.getText().toString());
			}
		});
		editTextSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doSearch(editTextSearch.getText().toString());
			}
		});
		
		
		String newSearchText = getIntent().getStringExtra(SEARCHLISTACTIVITY_SEARCH);
		doSearch(newSearchText);
		
		// The item click handler is registered only when the launching intent carried a search
		// extra.
		if (newSearchText!=null) {
			// Shows the text that doSearch just stored in lastSearchText.
			editTextSearch.setText(lastSearchText);
		
			listViewSearchList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Each row's tag holds its list name; a blank name ignores the tap.
					final String listname =  view.getTag().toString();
					if (listname.trim().length()>0) {
						MessageDialog.YesNoMessage(context, 
								getString(R.string.confirmdialog_subscribe), 
								getString(R.string.confirmdialog_subscribe_to_x, listname), 
								R.drawable.ic_launcher, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										Intent returnIntent = new Intent();
										returnIntent.putExtra(SEARCHLISTACTIVITY_SEARCH, listname);
										context.setResult(RESULT_OK, returnIntent);
										context.finish();						
									}
								},
						null);
					}
				}
			});
		}
	}
	
	private void doSearch(String newSearchText) {
		if (newSearchText== null) newSearchText = "";
		// With the case-insensitive comparison, searching "News" right after "news" starts no new
		// request.
		if (lastSearchText.compareToIgnoreCase(newSearchText)!=0) {
			tvNoLists.setText(getString(R.string.searchlistactivity_searching_x,newSearchText));
			tvNoLists.setVisibility(View.VISIBLE);
			lastSearchText = newSearchText;
			
			SearchLists.doSearchLists(new SearchLists.OnSearchLists() {
				@Override
				public void onSearched(ArrayList<ListFromAPI> lLists) {
					// Both branches set the same text and differ only in visibility, so the
					// no-lists message shows only for an empty result.
					if (lLists.size() >0) {
						tvNoLists.setText(getString(R.string.searchlistactivity_no_lists_x, lastSearchText));
						tvNoLists.setVisibility(View.GONE);					
					} else {
						tvNoLists.setText(getString(R.string.searchlistactivity_no_lists_x, lastSearchText));
						tvNoLists.setVisibility(View.VISIBLE);
					}
					
					// Insert Lists for search
					listViewSearchList.updateLists(lLists);					
				}
			}, newSearchText);
		}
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
        Intent.ACTION_SEARCH.equals(intent.getAction());
    }
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}	
}
