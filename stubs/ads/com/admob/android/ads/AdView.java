/*
 * A plain stand-in for the AdMob ad SDK's AdView, not the real SDK: an empty LinearLayout that
 * inflates from XML and shows no ads.
 */
package com.admob.android.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class AdView extends LinearLayout
{

	public AdView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
}
