/*
 * List of RSS items shown on the home screen. doSearch starts RssSearchTask, which parses the feed
 * at the URL in the muz_rss_url string. If that fails, it falls back to the copy in the download
 * folder's rsscache file. The adapter is then filled on the UI thread. After each successful
 * network parse, getFeed refreshes that cache with a second request to the same URL. Tapping a row
 * opens its link inside HomeActivity when the hosting activity is one, otherwise through a view
 * intent.
 */
package telnedex.videotones.android.views;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import telnedex.videotones.android.R;
import telnedex.videotones.android.config.ConfigParams;
import telnedex.videotones.android.rssutils.RSSFeed;
import telnedex.videotones.android.rssutils.RSSHandler;
import telnedex.videotones.android.rssutils.RSSItem;
import telnedex.videotones.android.rssutils.RssSearchAdapter;
import telnedex.videotones.android.settings.HomeActivity;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class RssSearchView extends ListView implements AdapterView.OnItemClickListener,
		AbsListView.OnScrollListener {
	
	/**
	 * Assigned when a search succeeds, in the same order as the adapter's rows, so onItemClick can
	 * index it by the tapped position.
	 */
	private List<RSSItem> items;
	private RssSearchAdapter adapter;
	private RSSFeed feed = null;
	
	public Activity activity;
	private ConfigParams config;
	public Animation anim;
	
	public RssSearchView(Activity homeAct) {
		super(homeAct);
		this.activity 			= homeAct;
		config 					= ConfigParams.getInstance(activity.getApplicationContext());
		this.setCacheColorHint(Color.TRANSPARENT);
		this.setOnScrollListener(this);
		this.setFastScrollEnabled(true);
		anim 					= AnimationUtils.loadAnimation(activity, R.anim.anim_slide_top_to_bottom);
		this.setOnItemClickListener(this);
		adapter 				= new RssSearchAdapter(this, R.layout.muz_rss_search_row_view);
		this.setAdapter(adapter);
	}

	public void doSearch() {
		new RssSearchTask().execute();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
		RSSItem selected = items.get(position);
					
		if(activity instanceof HomeActivity) {
			((HomeActivity)activity).loadURL(selected.getLink());
		}
		else {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(selected.getLink()));
		    activity.startActivity(intent);
		}
	}


	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

	}

	/*------------------HELPER METHODS AND CLASSES-------------------*/
	

		/*--------------------------------------------------------------
		 * Parse a given RSS feed and return a RSSFeed object
		 ---------------------------------------------------------------*/			
		private RSSFeed getFeed(String urlToRssFeed) {
			// Returns null on any failure, which sends RssSearchTask to the cache; the feed is
			// requested twice, once to parse and once to store the raw bytes in rsscache, and a
			// failed save leaves the parsed result unchanged.
			RSSFeed feed = null;
			try {
				// setup the url
				   URL url = new URL(urlToRssFeed);
			 
				   // create the factory
				   SAXParserFactory factory = SAXParserFactory.newInstance();
				   // do not resolve external entities
				   try {
					   // Disabling external general and parameter entities keeps the parser from
					   // loading outside resources named by the document; a parser that lacks
					   // these features is used as it is.
					   factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
					   factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				   }catch(Exception e){;}
				   // create a parser
				   SAXParser parser = factory.newSAXParser();
			 
				   // create the reader (scanner)
				   XMLReader xmlreader = parser.getXMLReader();
				   // instantiate our handler
				   RSSHandler theRssHandler = RSSHandler.getInstance();
				   // assign our handler
				   xmlreader.setContentHandler(theRssHandler);
				   // get our data via the url class
				   InputSource is = new InputSource(url.openStream());
				   // perform the synchronous parse           
				   xmlreader.parse(is);	
				   // Closes the first response before the second request for the cache copy is
				   // opened.
				   is.getByteStream().close();
				   try{
					   //cache
					   saveToCache(url.openStream(), "rsscache");
				   }catch(Exception e){;}
				   // get the results - should be a fully populated RSSFeed instance, or null on error
				   feed = theRssHandler.getFeed();			
			}catch(Exception ee){}

			return feed;
		}
		
		/**
		 * Parses rsscache with the same parser setup as getFeed; returns null when the file is
		 * absent or any step fails.
		 */
		private RSSFeed getFeedFromCache() {
			RSSFeed result = null;
			try {
				File file = new File(ConfigParams.getDownloadFolder(), "rsscache");
				if(file.exists()){
					
					FileInputStream in = new FileInputStream(file);
					
					// create the factory
					SAXParserFactory factory = SAXParserFactory.newInstance();
					// do not resolve external entities
					try {
						factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
						factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					}catch(Exception e){;}
					// create a parser
					SAXParser parser = factory.newSAXParser();
					// create the reader (scanner)
					XMLReader xmlreader = parser.getXMLReader();
					
					RSSHandler theRssHandler = RSSHandler.getInstance();
					// assign our handler
					xmlreader.setContentHandler(theRssHandler);
					// read the cached data
					InputSource is = new InputSource(in);
					// perform the synchronous parse           
					xmlreader.parse(is);	
					in.close();
					
					// get the results - should be a fully populated RSSFeed instance, or null on error
					result = theRssHandler.getFeed();		 
				}
				   
			}catch(Exception ee){
	        }
			return result;
		}
		
		/**
		 * Returns true only when the whole stream was copied and the output closed without error;
		 * the input stream is closed here in every case, so callers must not reuse it.
		 */
		private boolean saveToCache(InputStream in, String id) {
			byte[] buffer = new byte[1024];
			boolean success = false;
			File file = new File(ConfigParams.getDownloadFolder(), id);
			FileOutputStream out = null;
			
			try{
				if(!file.exists()) {
					file.createNewFile();
				}
				
				out = new FileOutputStream(file);
				
				int l = 0;
				while((l = in.read(buffer)) != -1) {
					out.write(buffer,0,l);
				}
				
				success = true;
			}catch(Throwable e) {
			}finally{
				
				try{
					out.close();
				}catch(Throwable e){
					success = false;
				}
				try{in.close();}catch(Throwable e){}
			}
			return success;
		}
	 
	/**
	 * Fetches the feed from the network, then from the cache, in the background; only
	 * onPostExecute touches the adapter, which has to happen on the UI thread.
	 */
	private class RssSearchTask extends AsyncTask<String, Void, Boolean> {

			@Override
			protected void onPreExecute() {
				
			}
			
			@Override
			protected Boolean doInBackground(String... params) {
				
		        try {
		        	feed = getFeed(activity.getString(R.string.muz_rss_url));
		        }catch(Exception ee){}
		        
		        if(feed==null){
		        	try{
		        		// if network not found, get cache
		        		feed = getFeedFromCache();
		        	}catch(Exception ee){;}
		        }
		        
		        return feed != null ? true : false;			
			}

			@Override
			protected void onPostExecute(Boolean res) {
				// Clearing first makes a repeated search replace the rows instead of appending to
				// them.
				if(res) {
					adapter.clear();
					
					items = feed.getAllItems();
					
					for(int i=0; i<items.size(); i++){
						adapter.add(items.get(i));
					}
					
					try {
						// do GC
						System.gc();
					}catch(Exception ee){}
					
					adapter.notifyDataSetChanged();
				}
			}
		}
}
