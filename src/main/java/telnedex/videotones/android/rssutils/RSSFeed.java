/*
 * RSSHandler fills it as each item ends, and getAllItems hands out the live list rather than a
 * copy.
 */
package telnedex.videotones.android.rssutils;

import java.util.ArrayList;
import java.util.List;

/**
 * The items of one RSS feed, in feed order.
 */
public class RSSFeed {

	private List<RSSItem> items = new ArrayList<RSSItem>();

	public void addItem(RSSItem item) {
		items.add(item);
	}

	public List<RSSItem> getAllItems() {
		return items;
	}
}
