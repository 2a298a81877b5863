/*
 * A plain stand-in for the Greystripe ad SDK, not the real SDK: no ad is ever ready and none is
 * shown.
 */
package com.greystripe.android.sdk;

import android.app.Activity;
import android.content.Context;

public class GSSDK
{

	public static GSSDK initialize(Context context, String appId)
	{
		return new GSSDK();
	}

	public boolean isAdReady()
	{
		return false;
	}

	public void displayAd(Activity activity)
	{
	}
}
