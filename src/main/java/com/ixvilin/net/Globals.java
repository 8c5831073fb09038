/*
 * Process-wide singleton that ties the app context, the main activity, the local database, the
 * Picasso loader and several change notifiers together. initMainActivity stores the activity and
 * then runs initApplicationContext, which opens the database, asks for the last known location,
 * sets up GCM through checkGCMRegistration and creates the Picasso instance. Incoming GCM messages
 * go to a static handler that stores valid ixvilins, posts Android notifications and may vibrate
 * or play a sound according to preferences. doUpdateGlobalWarnappsInfo rebuilds totalsLists from
 * the database and fires notifyTotalsLists, and doUpdateSubscribedLists refreshes from the API
 * before rebuilding. closeMainActivity undoes the receiver registration when it is given the same
 * activity that was stored.
 */
package com.ixvilin.net;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.google.android.gcm.GCMRegistrar;
import com.squareup.picasso.Picasso;
import com.ixvilin.net.data.ArrayListNotify;
import com.ixvilin.net.data.GCMNotification;
import com.ixvilin.net.data.GCMNotification.NotificationType;
import com.ixvilin.net.data.List;
import com.ixvilin.net.data.Ixvilin;
import com.ixvilin.net.database.IxviLinDB;
import com.ixvilin.net.gcm.GCMUtilities;
import com.ixvilin.net.gcm.GCMUtilities.OnGCMMessageReceived;
import com.ixvilin.net.internet.ApiResponse;
import com.ixvilin.net.internet.ApiResponse.OnExecuted;
import com.ixvilin.net.internet.Api_DeviceInit;
import com.ixvilin.net.internet.Api_DeviceSubscribedLists;
import com.ixvilin.net.internet.Api_GetWarnapps;
import com.ixvilin.net.internet.Api_NotifyIxvilinReceived;
import com.ixvilin.net.utils.GPSLocation;
import com.ixvilin.net.utils.Mylog;
import com.ixvilin.net.utils.Util;
import com.ixvilin.net.utils.WorkingNotify;

import java.util.ArrayList;

/**
 * Implements the SoundPool load listener so the pool built in the constructor can report to this
 * object. The callback does nothing.
 */
public final class Globals implements SoundPool.OnLoadCompleteListener {

	/**
	 * Rebuilt in place by doUpdateGlobalWarnappsInfo. getTotalsLists hands out this same object,
	 * so holders see it cleared and refilled rather than replaced.
	 */
	private ArrayList<List> totalsLists = new ArrayList<List>();
	private ArrayListNotify notifyTotalsLists = new ArrayListNotify(this,false);
	
	
	public ArrayList<List> getTotalsLists() {
		return totalsLists;
	}
	
	public ArrayListNotify getNotifyTotalsLists() {
		return notifyTotalsLists;
	}

	/**
	 * Fired by the MESSAGE receiver right after totalsLists is rebuilt. ListInfoActivity removes
	 * itself from it in onDestroy.
	 */
	private ArrayListNotify notifyUpdateWarnappsInfo = new ArrayListNotify(this,false);
	public ArrayListNotify getNotifyUpdateWarnappsInfo() {
		return notifyUpdateWarnappsInfo;
	}
	
	
	
	
	public static final String IMAGE_CACHE_DIR = "images";

	/**
	 * Static handler that checkGCMRegistration installs on each call. It reads ixvilinDB directly,
	 * so initApplicationContext must have run before a message arrives. Each message type takes
	 * its own branch, and only some branches set the sound and vibration flag.
	 */
	private static OnGCMMessageReceived onGCMMessageReceived = new OnGCMMessageReceived() {
		@Override
		public void onGCMMessageReceived(Context context, Intent gIntent) {
			Mylog.i(LOG,"OnGCMMessageReceived MESSAGE!");
			
			Bundle gcmExtras = gIntent.getExtras();
			Globals g = Globals.getInstance();
			
			Boolean doSoundVibrateNotify = false;
			
			GCMNotification n = new GCMNotification(gcmExtras);
			
			if (n.getNotificationType() == NotificationType.SERVERNOTIFICATION ||
				n.getNotificationType() == NotificationType.IXVILIN) {
				Ixvilin w = n.convertToIxvilin();
				// The notification below is shown even when the ixvilin fails validation. Only a
				// valid one is stored and acknowledged to the server.
				if (Ixvilin.isValid(w)) {
					g.getIxvilinDB().saveIxvilin(w);
					Api_NotifyIxvilinReceived.doNotify(w, n.getDelayMiliseconds());
				}
				
				// If no list is stored for the id, an empty image URL is passed to the Android
				// notification.
				List list = g.ixvilinDB.getList(n.getIdlist());
				String urlImage = "";
				if (list!=null) {
					urlImage = list.getUrlSmallPhoto();
				}
				
				Util.generateAndroidNewIxvilinNotification(context,
						n.getIdNotification(), n.getTitle(),
						n.getMessage(),urlImage);
				
				// Only IXVILIN messages vibrate and play a sound. SERVERNOTIFICATION messages
				// appear silently.
				doSoundVibrateNotify = n.getNotificationType() == NotificationType.IXVILIN;
					
				
				
			} else if (n.getNotificationType() == NotificationType.CHECKSTATE) {
				// CHECKSTATE re-posts notifications for unread ixvilins, capped at the first five.
				// For example, with 8 pending only indexes 0 to 4 are shown. Each notification
				// uses the ixvilin's own id. Sound and vibration follow only when at least one is
				// pending.
				ArrayList<Ixvilin> warnapps = g.getIxvilinDB().getPendingReadWarnapps();
				
				if (warnapps.size()>0) {
					for (int i=0; i<warnapps.size() && i<5; i++) {
						Ixvilin w = warnapps.get(i);
						
						List list = g.ixvilinDB.getList(w.getIdlist());
						String urlImage = "";
						if (list!=null) {
							urlImage = list.getUrlSmallPhoto();
						}
						
						Util.generateAndroidNewIxvilinNotification(context,
							w.getIdwarnapp(), w.getTitle(), w.getMessage(),
							urlImage );
					}
					doSoundVibrateNotify = true;
				}
				
			} else if (n.getNotificationType() == NotificationType.DO_INIT) {
				// Starts a device init with the delay carried in the message. No callback is
				// passed, and this branch never sets the sound flag.
				new Api_DeviceInit(null,null,n.getDelayMiliseconds());
			}
		
			if (doSoundVibrateNotify) {
				// Vibración
				if (Globals.getInstance().getPreferences().getBoolean("notifications_new_message_vibrate", true)) {
					Vibrator mVibrator = (Vibrator) context.getSystemService(
							Context.VIBRATOR_SERVICE);
					mVibrator.vibrate(new long[] { 0, 300, 100, 300, 100, 1500, 0 }, -1);
				}
				
				// Sonido
				if (Globals.getInstance().getPreferences().contains("notifications_new_message_ringtone")) {
					String ringTonePref = Globals.getInstance().getPreferences().getString("notifications_new_message_ringtone", "");
					if (!TextUtils.isEmpty(ringTonePref)) {
						Ringtone sound = RingtoneManager.getRingtone(context, Uri.parse(ringTonePref));
						if (sound!=null) sound.play();
					}
				} else {
					Mylog.i(LOG,"Play default ringtone... none selected!");
					
					Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			        if (notificationSound!=null) {
			        	Ringtone r = RingtoneManager.getRingtone(context, notificationSound);
			        	if (r!=null) r.play();
			        }
				}
			}
		}
	};

	private static final String LOG = "Globals";

	/**
	 * Created lazily by getInstance. After that it lives as long as the process.
	 */
	private static Globals instance = null;

	private Picasso glbPicasso = null;
	private Context applicationContext = null;
	private Activity mainActivity = null;
	private SoundPool soundPool;
	private WorkingNotify notifyUpdatingData;
	private IxviLinDB ixvilinDB = null;
	private boolean receiversRegistered = false;

	private Globals() {
		Mylog.i(LOG,"Globals() NEW INSTANCE");
		
		// Pool of up to 10 simultaneous streams on the music stream. The sample-rate-quality
		// argument of 0 is the default.
		soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
		soundPool.setOnLoadCompleteListener(this);				
		notifyUpdatingData = new WorkingNotify(this,false);
	}

	/**
	 * synchronized so that two threads calling this for the first time still share a single
	 * instance.
	 */
	public synchronized static Globals getInstance() {
		if (instance == null)
			instance = new Globals();
		return instance;
	}
	private final BroadcastReceiver mHandleGCMBroadcastReceiver_MESSAGE = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			Mylog.i(LOG,"BroadcastReceiver MESSAGE!");
			
			// Rebuilds the totals and notifies the ixvilin-info listeners before reading the
			// intent extras.
			doUpdateGlobalWarnappsInfo();
			notifyUpdateWarnappsInfo.doNotify();
			
			
			
			Bundle b = intent.getExtras();
			if (Util.isMainThread()) {
				Mylog.i(LOG,"IS MAIN THREAD!");
				processGCMNotification(b);
			}
		}
	};
	
	private final BroadcastReceiver mHandleGCMBroadcastReceiver_REGISTER_CHANGED = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Mylog.i(LOG,"BroadcastReceiver REGISTER CHANGED");
			// Passes false, so a device that is already registered on the server does not trigger
			// a subscribed-list refresh from this path.
			checkGCMRegistration(false);
		}
	
	};
	
	
	private final BroadcastReceiver mHandleGCMBroadcastReceiver_NOTIFICATION = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Mylog.i(LOG,"BroadcastReceiver NOTIFICATION");
		}
	
	};
	
	
	
	private void processGCMNotification(Bundle b) {
		
	}
	
	
	/**
	 * Registers the three receivers once, until closeMainActivity unregisters them. GCM
	 * registration itself needs mainActivity, so without it only the receivers are set up.
	 */
	private void checkGCMRegistration(final Boolean canUpdateSubscribedLists) {
		GCMRegistrar.checkDevice(applicationContext);
        
        GCMUtilities.setOnGCMMessageReceived(onGCMMessageReceived);
		
        // The flag stops a repeat call from registering the same receivers twice.
        // closeMainActivity clears it, so the next call registers them again.
        if (!receiversRegistered) {
	        applicationContext.registerReceiver(mHandleGCMBroadcastReceiver_MESSAGE,
	      		new IntentFilter(GCMUtilities.NOTIFY_GCM_MESSAGE_RECEIVED));
	        applicationContext.registerReceiver(mHandleGCMBroadcastReceiver_NOTIFICATION,
	        		new IntentFilter(GCMUtilities.NOTIFY_GCM_NOTIFICATION));
	        applicationContext.registerReceiver(mHandleGCMBroadcastReceiver_REGISTER_CHANGED,
	       			new IntentFilter(GCMUtilities.NOTIFY_GCM_REGISTER_STATE_CHANGE));
	        receiversRegistered = true;
        }
        	
        
        if (mainActivity != null) {
	        
	        // Three outcomes. A device not registered with GCM is registered with the sender id.
	        // One registered with GCM but not on the server logs in, and on success refreshes
	        // lists and ixvilins. One registered on both refreshes only when the caller allows it
	        // and the API reports an update is needed.
	        if (!GCMRegistrar.isRegistered(applicationContext)) {
	        	Mylog.i(LOG,"Is not GCM registered... registering");
	        	
	        	GCMRegistrar.register(mainActivity, GCMUtilities.SENDER_ID);
	        	
	        } else {
	        	Mylog.i(LOG,"Is GCM registered... checking registered on server");
	        	
	        	if (!GCMRegistrar.isRegisteredOnServer(applicationContext)) {
	        		Mylog.i(LOG,"Is GCM registered but not on server. Login!");
	        		Api_DeviceInit.checkLogged(new OnExecuted() {
						@Override
						public void onExecuted(ApiResponse apiResponse,
								Boolean bSuccess) {
							if (bSuccess) {
								doUpdateSubscribedLists(true);
							}
						
						}
					}, 0L);
	        		
	        	} else {
	        		Mylog.i(LOG,"Is GCM registered and registered on server. All Ok");
	        		
	        		if (canUpdateSubscribedLists &&
	        			Api_DeviceSubscribedLists.needUpdateSubscribedLists()) {
	        			doUpdateSubscribedLists(true);
	        		}	
	        	}
	        	
	        }
        } else {
        	Mylog.d(LOG, "GCM - No main activity");
        }
	}
	
	
	/** 
	 * Update Global Warnapps Info, from IxvilinDB, into Warnapps lists.
	 * When all list are created, notify of change "notifyTotalsLists".
	 * If need to update data from API, calls this method into callback "onExecuted".
	 */
	public void doUpdateGlobalWarnappsInfo() {
		// The list is cleared and refilled in the order the database returns it, and only after
		// that are listeners notified, so they never see a half-built list.
		totalsLists.clear();
		ArrayList<List> lists = getIxvilinDB().getListsByLastIxvilin();
		for (int i=0; i<lists.size(); i++) {
			totalsLists.add(lists.get(i));
		}
		notifyTotalsLists.doNotify();
	}
	
	/**
	 * When the subscribed-list request succeeds and updateWarnapps is true, one Api_GetWarnapps
	 * request is started per list, and each success rebuilds the totals. A failed subscribed-list
	 * request changes nothing.
	 */
	public void doUpdateSubscribedLists(final Boolean updateWarnapps) {
		new Api_DeviceSubscribedLists(new OnExecuted() {
			@Override
			public void onExecuted(ApiResponse apiResponse, Boolean bSuccess) {
				if (bSuccess) {
					Api_DeviceSubscribedLists sl = (Api_DeviceSubscribedLists) apiResponse;
															
					if (updateWarnapps) {
						for (int i=0; i<sl.getLists().size(); i++) {
							new Api_GetWarnapps(new OnExecuted() {
								@Override
								public void onExecuted(ApiResponse apiResponse, Boolean bSuccess) {
									if (bSuccess) {
										doUpdateGlobalWarnappsInfo(); 
									}
									
								}
							}, sl.getLists().get(i).getIdlist(),null);
						}
					}
					
					// Rebuilds once here as well as after every successful per-list request. For
					// example, 3 subscribed lists can lead to up to 4 rebuilds.
					doUpdateGlobalWarnappsInfo();
				}
			}
		},null);
	}


	public void initApplicationContext(Context applicationContext) {
		this.applicationContext = applicationContext;
		
		// The database is created only on the first call. Later calls keep the existing instance
		// even when given a different context.
		if (ixvilinDB==null) ixvilinDB = new IxviLinDB(applicationContext);
		GPSLocation.getLastKnownLocation(applicationContext);
		// Passes true, so a device already registered on the server may refresh its subscribed
		// lists at startup.
		checkGCMRegistration(true);
		
		// Picasso is assigned after the GCM check, so getGlbPicasso returns null until this line
		// has run.
		glbPicasso = Picasso.with(applicationContext);
								
		Mylog.d(LOG, "initApplicationContext");
	}
	
	public void initMainActivity(Activity mainActivity) {
		// Must be set before initApplicationContext so that checkGCMRegistration sees an activity and
		// can register with GCM.
		this.mainActivity = mainActivity;
		
		initApplicationContext(mainActivity.getApplicationContext());
		Mylog.d(LOG, "initMainActivity");
		
	}

	public void closeMainActivity(Activity mainActivity) {
		// Compared by reference. Any other activity leaves receivers, GCM and GPS untouched, and
		// mainActivity stays set.
		if (mainActivity==this.mainActivity) {
			applicationContext.unregisterReceiver(mHandleGCMBroadcastReceiver_MESSAGE);
			applicationContext.unregisterReceiver(mHandleGCMBroadcastReceiver_NOTIFICATION);
			applicationContext.unregisterReceiver(mHandleGCMBroadcastReceiver_REGISTER_CHANGED);
			// Reset so that a later checkGCMRegistration registers the three receivers again.
			receiversRegistered = false;
			GCMRegistrar.onDestroy(mainActivity.getApplicationContext());
			GPSLocation.closeGPSLocation();
			this.mainActivity = null;
		}
	}
	
	public Activity getMainActivity() {
		return mainActivity;
	}
	
	
	
	@Override
	public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
	}

	public SharedPreferences getPreferences() {
		// Reads the default shared preferences of applicationContext, which is set only by
		// initApplicationContext.
		return PreferenceManager.getDefaultSharedPreferences(applicationContext);
	}

	
	public Context getApplicationContext() {
		return applicationContext;
	}

	
	public WorkingNotify getNotifyUpdatingData() {
		return notifyUpdatingData;
	}
	
	public IxviLinDB getIxvilinDB() {
		return ixvilinDB;
	}
	
	public String getIdDevice() {
		// Returns an empty string until setDeviceAPIValues has stored a value.
		return getPreferences().getString("iddevice",""); 
	}

	public String getAPISession() {
		return getPreferences().getString("session","");
	}
	
	/**
	 * Both values go into one editor and are written with commit, which writes them synchronously
	 * together.
	 */
	public void setDeviceAPIValues(final String idDevice, final String session) {
		getPreferences()
			.edit()
			.putString("session", session)
			.putString("iddevice", idDevice)
			.commit();
	}

	public Picasso getGlbPicasso() {
		return glbPicasso;
	}
}
