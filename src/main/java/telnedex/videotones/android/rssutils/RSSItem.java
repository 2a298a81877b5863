/*
 * A plain holder filled through RSSHandler's setters with trimmed element text; a field stays null
 * when its element was absent from the item.
 */
package telnedex.videotones.android.rssutils;

/**
 * One entry of an RSS feed: its title, link and publication date.
 */
public class RSSItem {

	private String title;
	private String link;
	private String pubDate;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public String getPubDate() {
		return pubDate;
	}

	public void setPubDate(String pubDate) {
		this.pubDate = pubDate;
	}
}
