/*
 * A plain stand-in for the Millennial Media ad SDK's MMAdView, not the real SDK: an empty View
 * that shows no ads.
 */
package com.millennialmedia.android;

import android.app.Activity;
import android.view.View;

import java.util.Hashtable;

public class MMAdView extends View
{

	public MMAdView(Activity activity, String apid, String adType, int refreshInterval,
			Hashtable<String, String> metaData)
	{
		super(activity);
	}
}
