/*
 * Gathers element text in one buffer and copies it into the current item when a title, link or
 * pubDate element closes. Outside an item nothing is kept.
 */
package telnedex.videotones.android.rssutils;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that turns each RSS &lt;item&gt; into an RSSItem. Every parse starts a new feed.
 */
public class RSSHandler extends DefaultHandler {

	private RSSFeed feed;
	private RSSItem item;
	private StringBuilder text = new StringBuilder();

	public static RSSHandler getInstance() {
		return new RSSHandler();
	}

	public RSSFeed getFeed() {
		return feed;
	}

	@Override
	public void startDocument() {
		feed = new RSSFeed();
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		// Clearing the buffer at every start and end leaves in it only the text of the innermost
		// element now closing.
		text.setLength(0);
		if(qName.equals("item")) {
			item = new RSSItem();
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		text.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		// Channel-level title and link come before any item, so they are skipped here.
		if(item == null) return;
		String value = text.toString().trim();
		if(qName.equals("title")) {
			item.setTitle(value);
		} else if(qName.equals("link")) {
			item.setLink(value);
		} else if(qName.equals("pubDate")) {
			item.setPubDate(value);
		} else if(qName.equals("item")) {
			feed.addItem(item);
			item = null;
		}
		text.setLength(0);
	}
}
