/*
 * Answers or declines the ringing call for an activity and then finishes that activity. Each
 * public method picks its path by permission. Without MODIFY_PHONE_STATE, it simulates a headset
 * button through ordered media-button broadcasts. With it, it calls the telephony binder and falls
 * back to the headset simulation if that throws. A short press answers and a press flagged as long
 * declines.
 */
package telnedex.videotones.android.receiver;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.KeyEvent;

import com.android.internal.telephonytest.ITelephony;

public class AnswerIgnoreCallUtil
{

	/**
	 * Whatever path is taken, the activity ends up finished: a failing fallback finishes it in its
	 * catch, and the final check finishes it otherwise.
	 */
	public static void answerCall(Activity activity, ITelephony telephonyService)
	{

		if (activity.checkCallingOrSelfPermission(Manifest.permission.MODIFY_PHONE_STATE) == PackageManager.PERMISSION_DENIED)
		{
			System.err.println("OK> ANSWER HEADSET");
			try
			{
				answerPhoneHeadsethook(activity);
			}
			catch (Throwable e)
			{
				e.printStackTrace();
				activity.finish();
			}

		}
		else 
		{
			System.err.println("OK> ANSWER TELE");
			try
			{
				// The ringer is silenced before answering. Any Throwable from either call,
				// including one from a null service, drops through to the headset simulation.
				telephonyService.silenceRinger();
				telephonyService.answerRingingCall();
			}
			catch (Throwable e)
			{
				try
				{
					answerPhoneHeadsethook(activity);
				}
				catch (Throwable e1)
				{
					e1.printStackTrace();
					activity.finish();
				}

			}
		}

		if (!activity.isFinishing())
		{
			activity.finish();
		}
	}

	/**
	 * Sends a down event and then an up event for KEYCODE_HEADSETHOOK, which together make one
	 * short press. Each goes out as an ordered broadcast that only receivers holding
	 * CALL_PRIVILEGED get.
	 */
	private static void answerPhoneHeadsethook(Activity activity)
	{
		// Simulate a press of the headset button to pick up the call
		Intent buttonDown = new Intent(Intent.ACTION_MEDIA_BUTTON);
		buttonDown.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN,
				KeyEvent.KEYCODE_HEADSETHOOK));
		

		activity.sendOrderedBroadcast(buttonDown, "android.permission.CALL_PRIVILEGED");

		Intent buttonUp = new Intent(Intent.ACTION_MEDIA_BUTTON);
		buttonUp.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP,
				KeyEvent.KEYCODE_HEADSETHOOK));

		activity.sendOrderedBroadcast(buttonUp, "android.permission.CALL_PRIVILEGED");
	}

	private static void ignoreCallPhoneHeadsethook(Activity activity)
	{
		// Simulate a long press of the headset button to decline the call
		Intent buttonDown = new Intent(Intent.ACTION_MEDIA_BUTTON);
		KeyEvent ke = new KeyEvent(KeyEvent.ACTION_DOWN,
				KeyEvent.KEYCODE_HEADSETHOOK);
		// changeFlags returns a new event, so the result must be reassigned; FLAG_LONG_PRESS is
		// the only thing that sets this press apart from the answer press.
		ke = KeyEvent.changeFlags(ke, KeyEvent.FLAG_LONG_PRESS);

		buttonDown.putExtra(Intent.EXTRA_KEY_EVENT, ke);

		activity.sendOrderedBroadcast(buttonDown, "android.permission.CALL_PRIVILEGED");

		Intent buttonUp = new Intent(Intent.ACTION_MEDIA_BUTTON);
		ke = new KeyEvent(KeyEvent.ACTION_UP,
				KeyEvent.KEYCODE_HEADSETHOOK);
		ke = KeyEvent.changeFlags(ke, KeyEvent.FLAG_LONG_PRESS);
		buttonUp.putExtra(Intent.EXTRA_KEY_EVENT, ke);

		activity.sendOrderedBroadcast(buttonUp, "android.permission.CALL_PRIVILEGED");
	}

	/**
	 * Mirrors answerCall, but ends the call instead and sends a long press on the fallback path.
	 */
	public static void ignoreCall(Activity activity, ITelephony telephonyService)
	{
		if (activity.checkCallingOrSelfPermission(Manifest.permission.MODIFY_PHONE_STATE) == PackageManager.PERMISSION_DENIED)
		{
			System.err.println("OK> IGNORE HEADSET");
			try
			{
				ignoreCallPhoneHeadsethook(activity);
			}
			catch (Throwable e)
			{				
				activity.finish();
			}
		}
		else
		{
			System.err.println("OK> IGNORE TELE");
			try
			{
				telephonyService.silenceRinger();
				telephonyService.endCall();
			}
			catch (Throwable e)
			{
				try
				{
					ignoreCallPhoneHeadsethook(activity);
				}
				catch (Throwable e1)
				{
					e1.printStackTrace();
					activity.finish();
				}
			}
		}
		if (!activity.isFinishing())
		{
			activity.finish();
		}
	}

}
