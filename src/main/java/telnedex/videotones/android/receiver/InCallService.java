package telnedex.videotones.android.receiver;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import telnedex.videotones.android.config.ConfigParams;

/**
 * Tracks one call by number and opens the stored answer URL when the service is destroyed.
 */
public class InCallService extends Service
{

	private TelephonyManager tm;
	private ConfigParams config;

	private StateListener phoneStateListener;

	@Override
	public void onCreate()
	{

		super.onCreate();
		config = ConfigParams.getInstance(getApplicationContext());
	}

	@Override
	public int onStartCommand(Intent in, int flags, int startId)
	{
		// The start intent carries the "phoneNumber" extra that the listener compares against
		// every state change. A restart after the process was killed brings no intent, and so no
		// number.
		String phoneNumber = in != null ? in.getStringExtra("phoneNumber") : null;
		tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (phoneStateListener != null) tm.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
		phoneStateListener = new StateListener(phoneNumber);
		tm.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
		Log.d("**********IN CALL SERVICE*********", "************CALL STARTED******************");
		return super.onStartCommand(in, flags, startId);
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	/**
	 * Unregisters the call-state listener, then opens the saved URL in a new task if there is one.
	 * The URL is removed before launching, so it opens only once.
	 */
	public void finish()
	{
		if (tm != null && phoneStateListener != null)
		{
			tm.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
		}

		String url = config.getAnswerLogoURL();
		config.removeAnswerLogoURL();
		if (url != null)
		{
			Intent i = new Intent(Intent.ACTION_VIEW);
			int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET
					| 0x80;
			i.setFlags(flags);
			i.setData(Uri.parse(url));
			startActivity(i);
		}

		Log.d("**********IN CALL SERVICE*********", "************SERVICE STOPPED******************");
	}

	@Override
	public void onDestroy()
	{
		finish();
		super.onDestroy();
	}

	private class StateListener extends PhoneStateListener
	{
		private String number;

		public StateListener(String phoneNumber)
		{
			this.number = phoneNumber;
		}

		@Override
		public void onCallStateChanged(int state, String incomingNumber)
		{
			// The phone names the number only while it rings, so a state without a number is the
			// tracked call too. Its going back to idle stops the service, which leads to onDestroy
			// and so to finish().
			if (incomingNumber == null || incomingNumber.length() == 0 || incomingNumber.equals(number))
			{
				switch (state)
				{
				case TelephonyManager.CALL_STATE_IDLE:
					stopSelf();
					break;

				default:
					break;
				}
			}
		}
	}

}
