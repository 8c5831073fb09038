/*
 * Subscription form for a private list: the caller passes the list name, alias, icon URL and a
 * prefilled user name and email as intent extras, and the icon is fetched on a background task. On
 * the subscribe button, name, email and password must each be non-empty after trimming and the
 * email must match Patterns.EMAIL_ADDRESS; only then are the three values returned with RESULT_OK
 * and the screen finishes. Leaving any other way sets no result here.
 */
package com.ixvilin.net;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class SubscribePrivateActivity extends Activity {

	/**
	 * Extra keys shared with the caller: USERNAME and EMAIL go both in and out, PASSWORD only in
	 * the result, and the list keys only in.
	 */
	public static String SUBSCRIBEPRIVATE_USERNAME 		= "SUBSCRIBEPRIVATE_USERNAME";
	public static String SUBSCRIBEPRIVATE_EMAIL 		= "SUBSCRIBEPRIVATE_EMAIL";
	public static String SUBSCRIBEPRIVATE_PASSWORD 		= "SUBSCRIBEPRIVATE_PASSWORD";
	public static String SUBSCRIBEPRIVATE_LISTNAME 		= "SUBSCRIBEPRIVATE_LISTNAME";
	public static String SUBSCRIBEPRIVATE_LIST_ALIAS 	= "SUBSCRIBEPRIVATE_LIST_ALIAS";
	public static String SUBSCRIBEPRIVATE_LIST_URLICON 	= "SUBSCRIBEPRIVATE_LIST_URLICON";
	
	private TextView tv_username;
	private TextView tv_useremail;
	private TextView tv_listpwd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_subscribe_to_private);
	
		ImageView iv_listicon  = (ImageView) findViewById(R.id.subscribeprivate_icon);
		
		TextView tv_listname = (TextView) findViewById(R.id.subscribeprivate_listname);
		tv_listname.setText( getIntent().getStringExtra(SUBSCRIBEPRIVATE_LISTNAME) ) ;
		
		TextView tv_listalias = (TextView) findViewById(R.id.subscribeprivate_list_alias);
		tv_listalias.setText( getIntent().getStringExtra(SUBSCRIBEPRIVATE_LIST_ALIAS) ) ;
		
		
		// The icon URL rides in the view's tag, where DownloadImagesTask reads it in
		// doInBackground.
		iv_listicon.setTag(  getIntent().getStringExtra(SUBSCRIBEPRIVATE_LIST_URLICON) );
		new DownloadImagesTask().execute(iv_listicon);
		
		tv_username  = (TextView) findViewById(R.id.subscribeprivate_eb_name);
		tv_useremail = (TextView) findViewById(R.id.subscribeprivate_eb_email);
		tv_listpwd = (TextView) findViewById(R.id.subscribeprivate_eb_pwd);
		
		tv_username.setText(getIntent().getStringExtra(SUBSCRIBEPRIVATE_USERNAME));
		tv_useremail.setText(getIntent().getStringExtra(SUBSCRIBEPRIVATE_EMAIL));
		
		View bbSubscribe = findViewById(R.id.subscribeprivate_btn_subscribe);
		bbSubscribe.setOnClickListener( new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				String email 	= tv_useremail.getText().toString().trim();
				String name  	= tv_username.getText().toString().trim();
				String pwd   	= tv_listpwd.getText().toString().trim();
				
				// Each field's error is set or cleared on its own, so every empty field is flagged
				// in one click; for example an empty name and password both get the required hint
				// while a filled email loses its old error.
				tv_useremail.setError( email.length()>0 ? null : getText(R.string.errorhint_required_field ));
				tv_username.setError( name.length()>0 ? null : getText(R.string.errorhint_required_field ));
				tv_listpwd.setError( pwd.length()>0 ? null : getText(R.string.errorhint_required_field ));
				
				if ( ( email.length()>0 ) && ( name.length() > 0 ) && ( pwd.length() > 0 ) ) {
					// Reached only when all three fields are filled; a bad address replaces the
					// just-cleared email error with the invalid-email hint.
					if ( Patterns.EMAIL_ADDRESS.matcher(email).matches() ) { //check if is valid email
						
						Intent returnIntent = new Intent();
						returnIntent.putExtra( SUBSCRIBEPRIVATE_USERNAME, name );
						returnIntent.putExtra( SUBSCRIBEPRIVATE_EMAIL, email );
						returnIntent.putExtra( SUBSCRIBEPRIVATE_PASSWORD, pwd );
						setResult( RESULT_OK, returnIntent );
						
						finish();
						
					}
					else {
						tv_useremail.setError( getText(R.string.errorhint_invalid_email) );
					}
				}
				
			}
		});
		
	}

	//ASYNC TASK to download an image to be shown in a ImageView
	public class DownloadImagesTask extends AsyncTask<ImageView, Void, Bitmap>{
	    /**
	     * Written in doInBackground and read in onPostExecute, which runs on the UI thread after
	     * it.
	     */
	    ImageView imageView = null;
	
	    @Override
	    protected Bitmap doInBackground(ImageView... imageViews) {
	        this.imageView = imageViews[0];
	        return download_Image( (String)imageView.getTag() );
	    }
	
	    @Override
	    protected void onPostExecute(Bitmap result) {
	        // A null bitmap covers a blank URL, any exception while loading, and data
	        // BitmapFactory cannot decode; the placeholder is shown then.
	        if (result != null)
	        	imageView.setImageBitmap(result);
	        else 
	        	imageView.setImageResource( R.drawable.ic_nophoto );
	    }
	
		private Bitmap download_Image(String url) {
	
	        Bitmap bmp =null;
	        
	        // Null or whitespace-only URLs skip the network.
	        if ( (url == null) || TextUtils.isEmpty( url.trim() ) )
	        	return bmp;
	        	
	        try{
	            URL imageUrl = new URL(url);
	            HttpURLConnection con = (HttpURLConnection)imageUrl.openConnection();
	            InputStream is = con.getInputStream();
	            bmp = BitmapFactory.decodeStream(is);
	        }catch(Exception e){}
	
	        return bmp;
	    }
	
	}	
	
}
