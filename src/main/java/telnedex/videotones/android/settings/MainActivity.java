/*
 * Shows a splash layout for two seconds and then closes itself and opens HomeActivity, while an
 * AsyncTask checks for a newer app version in parallel. The check runs at most once per 24 hours,
 * with the last check time kept in the activity's own preferences. It downloads the page at the
 * configured download URL, pulls a three-part version number out of it with a regex, and compares
 * that with the installed package's versionName. If the downloaded version is newer, it posts a
 * notification that opens the configured intent URL. A separate thread and Runnable hold a similar
 * check that reports through an AlertDialog posted on mHandler.
 */
package telnedex.videotones.android.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import telnedex.videotones.android.R;

import org.apache.http.util.ByteArrayBuffer;

public class MainActivity extends Activity  {
	private Handler mHandler; 
	Notification notification;
    /**
     * Written by UpdateCheckTask on its background thread: loaded from preferences and then
     * replaced with the current time when a check is due.
     */
    private long lastUpdateTime;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.muz_splash);
    	overridePendingTransition(R.anim.anim_zoom_enter, R.anim.anim_zoom_exit);
    	
        // finish() and startActivity run in finally, so HomeActivity is still launched if the
        // sleep is interrupted.
        Thread splashThread = new Thread(new Runnable() { 
            public void run() { 
                        try { 
                                Thread.sleep(2000); 
                        } catch (InterruptedException e) { 
                        } finally { 
                                finish(); 
                                startActivity(new Intent(MainActivity.this, HomeActivity.class)); 
                        } 
                } 
        }); 
        splashThread.start();  
        
        // Starts at the same time as the splash thread, so the check can finish after this
        // activity has been closed.
        new UpdateCheckTask().execute();	
		
    }
    
    //-------MARKET--------
    
    private class UpdateCheckTask extends AsyncTask<Void, Void, Boolean> {
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	    Notification notification;
	 	PendingIntent appIntent;
	 	/**
	 	 * A later notify with the same id replaces an earlier update notification instead of
	 	 * adding a second one.
	 	 */
	 	final int UPDATE_NOTIFICATION_ID = 1;
	 
	 	
	 	@Override
	   protected void onPreExecute() {
	    	
	   }
	 	
	   
	   @Override
	   protected Boolean doInBackground(Void... params) {
	   		try {	    	
	             SharedPreferences settings = getPreferences(MODE_PRIVATE);
	             lastUpdateTime = settings.getLong( "lastUpdateTime", 0);
	             // 24 * 60 * 60 * 1000 = 86,400,000 ms. With no stored value the default 0 makes
	             // the first run always check. The new time is committed before the network call,
	             // so a failed download still waits a full day before the next try.
	             if( lastUpdateTime + 24 * 60 * 60 * 1000 < System.currentTimeMillis() ){
	            	lastUpdateTime = System.currentTimeMillis();
	         	    SharedPreferences.Editor editor = getPreferences(MODE_PRIVATE).edit();
	        	    editor.putLong( "lastUpdateTime", lastUpdateTime );
	        	    editor.commit();
	        	    
	        	    return checkUpdateM();
	        	}
	        } catch (Exception e1) {
		 	}
		    return false;    
	    }
	    
	    
	   private boolean checkUpdateM() {
	      try {
	         URL updateURL = new URL(getString(R.string.muz_market_downloadurl));
	         URLConnection conn = updateURL.openConnection();
	         InputStream is = conn.getInputStream();
	         BufferedInputStream bis = new BufferedInputStream(is);
	         // The buffer starts at 50 bytes and grows as the whole response is appended one byte
	         // at a time.
	         ByteArrayBuffer baf = new ByteArrayBuffer(50);
	         int current = 0;
	         while((current = bis.read()) != -1){
	             baf.append((byte)current);
	         }
	         bis.close();
	         
	         /* Convert the Bytes read to a String. */
	         final String s = new String(baf.toByteArray());
	         
	         // Matches the literal text softwareVersion"> followed by three dot-separated digit
	         // runs and then </dd>. Because each run uses \d*, empty parts such as "1..3" also
	         // match. Only the first match is used.
	         Pattern pattern = Pattern.compile("softwareVersion\\\">(\\d*\\.\\d*\\.\\d*)</dd>");
	         Matcher m = pattern.matcher(s); 
	         // Stays "0" when the page has no match. Compared with installed "1.0", the loop gives
	         // 0 < 1, so no update is reported.
	         String marketVersion = "0";
	         if (m.find()){ 
	        	 marketVersion = m.group(1); 
	         } 
	        
	         // If this package is not installed, getPackageInfo throws, and the catch below turns
	         // that into false.
	         PackageInfo pInfo = getPackageManager().getPackageInfo("ms.muzvideotonez.android", 0);
	         String curVersion = pInfo.versionName;
	         
	         // Versions are compared part by part as numbers, so 2.10.0 is newer than 2.9.0.
	         String[] market = marketVersion.split("\\."), installed = curVersion.split("\\.");
	         // A missing or empty part counts as 0, so "1.2" equals "1.2.0". A non-numeric part
	         // such as "2b" makes parseInt throw, which ends in false. If every part is equal, the
	         // loop completes and the method returns false.
	         for (int i = 0; i < Math.max(market.length, installed.length); i++) {
	        	 int mPart = i < market.length && market[i].length() > 0 ? Integer.parseInt(market[i]) : 0;
	        	 int cPart = i < installed.length && installed[i].length() > 0 ? Integer.parseInt(installed[i]) : 0;
	        	 if (mPart != cPart) return mPart > cPart;
	         }
			
	      } catch (Exception e) {}
	      
	      return false;
	   }
	   

	   @Override
	   protected void onPostExecute(Boolean noticeUpdate) {
	    	
	    	if(noticeUpdate){
	    		try{
	    			String ns = NOTIFICATION_SERVICE;
	    			NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);
	    			int icon = R.drawable.muz_icon;
	    			CharSequence tickerText = "App Update";
	    			long when = System.currentTimeMillis();
	    			Notification notification = new Notification(icon, tickerText, when);
	    			Context context = getApplicationContext();
	    			CharSequence contentTitle = "Update app";
					CharSequence contentText = "New app version is available.";
					Intent notificationIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.muz_market_intenturl)));
					// Request code 0 and flags 0. Tapping the notification fires an ACTION_VIEW
					// for the intent URL read from resources.
					PendingIntent contentIntent = PendingIntent.getActivity(MainActivity.this, 0, notificationIntent, 0);
					notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
					mNotificationManager.notify(UPDATE_NOTIFICATION_ID, notification);	
	    		} catch (Exception e) {
	    			e.getMessage();
	    		}
	    	}
	   }
	
	   @Override
	   protected void onCancelled() {
	   }
	}
    
    
    /**
     * Downloads and matches the page the same way as checkUpdateM, then reports only through
     * mHandler and showUpdate.
     */
    private Thread checkUpdate = new Thread() { 

		public void run() { 

			try { 

				URL updateURL = new URL(getString(R.string.muz_market_downloadurl)); 

			URLConnection conn = updateURL.openConnection(); 

			InputStream is = conn.getInputStream(); 

			BufferedInputStream bis = new BufferedInputStream(is); 

			ByteArrayBuffer baf = new ByteArrayBuffer(50); 

			int current = 0; 
			while((current = bis.read()) != -1){ 
				baf.append((byte)current); 
			} 

			/* 

			* Convert the Bytes read to a String. 

			*/ 

			final String s = new String(baf.toByteArray()); 
			
			Pattern pattern = Pattern.compile("softwareVersion\\\">(\\d*\\.\\d*\\.\\d*)</dd>");
	         Matcher m = pattern.matcher(s); 
	         String marketVersion = "0";
	         if (m.find()){ 
	        	 marketVersion = m.group(1); 
	         } 
	        
	         PackageInfo pInfo = getPackageManager().getPackageInfo("ms.muzvideotonez.android", 0);
	         String curVersion = pInfo.versionName;
	         
	         // Compares the two strings character by character. For example,
	         // "2.10.0".compareTo("2.9.0") is negative because '1' sorts before '9'.
	         if(marketVersion.compareTo(curVersion) > 0) {
	        	 // Posting the Runnable moves the dialog off this worker thread and onto the
	        	 // thread that owns mHandler.
	        	 mHandler.post(showUpdate); 
	         }
	         
			

			} catch (Exception e) {} 

		} 

	}; 

	private Runnable showUpdate = new Runnable(){ 

		public void run(){ 
				
			// "Yes" opens the store details page through an ACTION_VIEW intent. "No" only closes
			// the dialog.
			new AlertDialog.Builder(MainActivity.this) 
			.setIcon(R.drawable.icon) 
			.setTitle("Update Available") 
			.setMessage("An update for is available!\\n\\n" + "Open Android Market and see the details?") 
			.setPositiveButton("Yes", new DialogInterface.OnClickListener() { 
				public void onClick(DialogInterface dialog, int whichButton) { 
					Intent openMarket = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=ms.muzvideotonez.android")); 
					startActivity(openMarket); 
				} 
			}) 
			.setNegativeButton("No", new DialogInterface.OnClickListener() { 
				public void onClick(DialogInterface dialog, int whichButton) { 
					// Do nothing 
				} 
			}).show(); 
		} 

	};  
    

    
}
