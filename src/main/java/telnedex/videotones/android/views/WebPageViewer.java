/*
 * Web view that fills its FrameLayout parent, with scroll bars hidden and JavaScript turned on for
 * the pages it loads.
 */
package telnedex.videotones.android.views;

import android.app.Activity;
import android.webkit.WebView;
import android.widget.FrameLayout;

public class WebPageViewer extends WebView {

	private Activity act;

	public WebPageViewer(Activity act) {
		super(act);
		this.act = act;

		this.setVerticalScrollBarEnabled(false);
		this.setHorizontalScrollBarEnabled(false);
		// Pages that rely on JavaScript need this setting to run their scripts.
		this.getSettings().setJavaScriptEnabled(true);

		FrameLayout.LayoutParams FILL = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.FILL_PARENT,
				FrameLayout.LayoutParams.FILL_PARENT);

		this.setLayoutParams(FILL);
	}

}
