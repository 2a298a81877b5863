/*
 * Home screen view that alternates between an RSS list and a slideshow of featured thumbnails. The
 * constructor starts an RSS search and a featured-list request. When the list arrives,
 * FeaturedSearchTask calls moveForward and, for two or more entries, starts the Slider, which
 * posts message 0 to hRefresh every 5 seconds. Moves and flings change position, where slot 0 is
 * the RSS list and slots 1..size map to featuredList entries. Each image slot runs a
 * FeaturedDownloadTask that reads the thumbnail from a file cache or downloads it, and
 * downloadTask acts as a busy flag that blocks further moves until that download finishes.
 */
package telnedex.videotones.android.views;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import telnedex.videotones.android.R;
import telnedex.videotones.android.config.ConfigParams;
import telnedex.videotones.android.exception.VideoTonezException;
import telnedex.videotones.android.utils.StringTokenizer;
import telnedex.videotones.android.views.search.VideoSearch;

public class HomeView extends LinearLayout {

	/* STATUS */
	private boolean visible;

	/**
	 * Becoming visible also resumes a paused slideshow; hiding only clears the flag, which the
	 * Slider checks before each advance.
	 */
	public void setVisible(boolean visible) {
		this.visible = visible;
		if(visible && slider.pause) {
			slider.resume();
		}
	}

	public boolean isVisible() {
		return visible;
	}

	/* Activity */
	private Activity activity;

	/* ANIMATION */
	private Animation right;
	private Animation left;

	/* IMAGE */
	private ImageView image;

	/* RSS */
	private LinearLayout home_rss;
	private RssSearchView rssView;

	/* DOTS */
	private TextView dots_l;
	private TextView dots_r;
	private TextView dot;

	/* FIELDS */
    int position = -1;

    /* DOWNLOAD TASK */
    private FeaturedDownloadTask downloadTask;

	/* HANDLER */
	Handler hRefresh = new Handler() {

        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    moveForward();
                    break;
                case 1:
                    moveBack();
                    break;
            }
        }
    };

    /**
     * Constructor
     * @param act
     */
	public HomeView(Activity act) {
		super(act);
		this.activity = act;
		// Both animations are reused for every slide: left plays on forward moves and right on
		// backward ones.
		right = AnimationUtils.loadAnimation(activity, R.anim.slide_right);
        left = AnimationUtils.loadAnimation(activity, R.anim.slide_left);
		setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		this.setOrientation(VERTICAL);
		setGravity(Gravity.CENTER);
		setBackgroundResource(android.R.color.transparent);

		RelativeLayout home_layout = (RelativeLayout)LayoutInflater.from(activity).inflate(R.layout.muz_home_view, null);

		this.image = (ImageView)home_layout.findViewById(R.id.home_image);
		this.home_rss = (LinearLayout)home_layout.findViewById(R.id.home_rss);
		this.rssView = new RssSearchView(activity);
		rssView.doSearch();
		putRssView(this.rssView);

		this.dots_l = (TextView)home_layout.findViewById(R.id.home_dots_l);
		this.dots_r = (TextView)home_layout.findViewById(R.id.home_dots_r);
		this.dot = (TextView)home_layout.findViewById(R.id.home_dot);

		this.addView(home_layout);

		FeaturedSearchTask searchTask = new FeaturedSearchTask();
		// Created before the search runs because the search's onPostExecute starts it; 5000 ms
		// pass between automatic advances.
		this.slider = new Slider(5000);
		searchTask.execute();

		GestureDetector.OnGestureListener gd = new GestureDetector.OnGestureListener() {

            @Override
            public boolean onDown(MotionEvent e) {
                return false;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                // A long press restarts automatic advancing after a fling has paused it.
                if(slider.pause) {
                    slider.resume();
                }
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                return false;
            }

            @Override
            public void onShowPress(MotionEvent e) {
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return false;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // A horizontal fling faster than 50 px/s pauses automatic advancing and steps
                // once: positive velocityX (finger moving right) goes back, negative goes forward;
                // slower flings stay unhandled.
                boolean handled = false;

                if (velocityX > 50) {
                    if(slider.pause) {
                        moveBack();
                    }
                    else {
                        slider.pause();
                        moveBack();
                    }
                    handled = true;
                }
                else if (velocityX < -50) {
                    if(slider.pause) {
                        moveForward();
                    }
                    else {
                        slider.pause();
                        moveForward();
                    }
                    handled = true;
                }

                return handled;
            }

        };

        final GestureDetector mGestureDetector = new GestureDetector(activity, gd);

        // Every touch event is consumed so the detector receives the whole down, move and up
        // sequence it needs to recognise a fling.
        this.setOnTouchListener(
                new OnTouchListener() {
                    public boolean onTouch(View v, MotionEvent event) {
                        mGestureDetector.onTouchEvent(event);
                        return true;

                    }
                }
        );

	}

    /**
     * Background loop that sleeps time ms and then asks hRefresh to advance unless paused or the
     * home view is hidden; the flags are volatile because the UI thread writes them while this
     * loop reads them.
     */
    private class Slider extends AsyncTask<Void, Void, Void> {

        private long time;
        private volatile boolean pause;
        private volatile boolean cancel;

        public Slider(long time) {
            super();
            this.pause = false;
            this.cancel = false;
            this.time = time;
        }

        public void pause() {
            this.pause = true;
        }

        public void resume() {
            this.pause = false;
        }

        private void cancel() {
        	cancel = true;
        }

        @Override
        protected void onPreExecute() {
        	this.pause = false;
            this.cancel = false;
        }

        @Override
        protected Void doInBackground(Void... p) {
            // cancel is checked only after a full sleep, so destroy takes effect within one
            // interval, up to 5 s here.
            while(!cancel) {
                try {
                    Thread.sleep(time);
                } catch (InterruptedException e) {
                }

                if(!pause && HomeView.this.isVisible()) {
                	hRefresh.sendEmptyMessage(0);
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void res) {
        }

    }

	/**
	 * Put rss news into home view
	 * @param view
	 */
	private void putRssView(View view) {
		if(getRssViewContent() != view)
			home_rss.addView(view);
	}

	/**
	 * Get current content of rss view
	 * @return the content
	 */
	public View getRssViewContent() {
		int n = rssView.getChildCount();
		if(n == 0) return null;

		return rssView.getChildAt(n - 1);
	}

	/* FIELDS */
	private Slider slider;
	private List<VideoSearch> featuredList = new ArrayList<VideoSearch>();

    /**
     * Draws size + 1 markers with the current slot as the single middle dot: with 4 entries at
     * position 2, the left gets 2, the middle 1 and the right 4 - 2 = 2, five in all for the RSS
     * slot plus 4 images; with one or no entry the bar is cleared.
     */
    private void drawDots() {

        if(featuredList.size() > 1) {
            dots_l.setText(dots(position));
            dot.setText(dots(1));
            dots_r.setText(dots(featuredList.size() - position));
        }
        else {
            dots_l.setText("");
            dot.setText("");
            dots_r.setText("");
        }

    }

    /**
     * Slot 0 shows only the RSS list; every other slot shows only the image.
     */
    private void updateVisibility() {
        if(position == 0) {
            home_rss.setVisibility(VISIBLE);
            image.setVisibility(GONE);
        }
        else {
            home_rss.setVisibility(GONE);
            image.setVisibility(VISIBLE);
        }
    }

	/**
	 * Runs from the download task's onPostExecute on the UI thread, so the dots and the bitmap
	 * change together.
	 */
	private void draw(Bitmap b, boolean forward) {
		drawDots();
		image.setImageBitmap(b);

		image.startAnimation(forward ? left : right);
	}

	/**
	 * Move forward to next image
	 */
	public void moveForward() {

        // Wraps around: with 3 entries the order is 0, 1, 2, 3, 0. Slot 0 is drawn at once, while
        // an image slot starts a download and is drawn only when that download finishes.
        if(downloadTask == null) {
            position++;

            if(position < 0) {
                position = featuredList.size();
            }

            // Failed downloads can remove entries, leaving position beyond the end; this check
            // returns it to the RSS slot.
            if(position > featuredList.size()) {
                position = 0;
            }

            updateVisibility();

            if(position == 0) {
                drawDots();
                home_rss.startAnimation(left);
            }
            else if(position > 0 && position <= featuredList.size()) {
                downloadTask = new FeaturedDownloadTask(featuredList.get(position - 1), true);
                downloadTask.execute();
            }
        }

	}

    /**
     * Move back to previous image
     */
    public void moveBack() {
        if(downloadTask == null) {
            // Mirror of moveForward: from 0 it wraps to the last image slot, so with 3 entries 0
            // goes to 3.
            position--;

            if(position < 0) {
                position = featuredList.size();
            }

            if(position > featuredList.size()) {
                position = 0;
            }

            updateVisibility();

            if(position == 0) {
                drawDots();
                home_rss.startAnimation(right);
            }
            else if(position > 0 && position <= featuredList.size()) {
                downloadTask = new FeaturedDownloadTask(featuredList.get(position - 1), false);
                downloadTask.execute();
            }
        }
    }


    /**
     * Returns c copies of the marker; zero or negative c gives an empty string.
     */
    private String dots(int c) {
        String r = "";
        while(c-- > 0) {
            r += " º ";
        }

        return r;
    }

    /**
     * Destroy slide show
     */
    public void destroy() {
        // Only stops the slider loop; a download already running still finishes and draws.
        this.slider.cancel();
    }

    /**
     * Pause slide show
     */
    public void pause() {
        this.slider.pause();
    }

    /**
     * Resume slide show
     */
    public void resume() {
        this.slider.resume();
    }

	/**
	 * Loads one entry's thumbnail off the UI thread: the cache file named by the entry id is tried
	 * first, otherwise the image is downloaded, written to that file and decoded from it.
	 */
	public class FeaturedDownloadTask extends AsyncTask<String, Void, Bitmap> {

        private final int OK = 1;
        private final int FAIL_IO = -1;

		VideoSearch featured;
        boolean forward;

		public FeaturedDownloadTask(VideoSearch featured, boolean forward) {
			super();
			this.featured = featured;
            this.forward = forward;
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Bitmap doInBackground(String... pars) {
			Bitmap res = fromCache(featured.getId());
			if(res != null) return res;

			String url = "http://203.0.113.10/~service/videoSearch.php?id="+featured.getId()+"&action=getThumb";
			InputStream in = null;
			try{

		        URL searchUrl = new URL(url);
		        URLConnection connection = searchUrl.openConnection();
		        in = connection.getInputStream();

		        // the stream is consumed while caching, so decode the cached file
		        if(cache(in, featured.getId()) > 0)
		        	res = fromCache(featured.getId());
		        else
		        	res = null;

			} catch(Throwable e) {
				res = null;
			}finally{
				try{
					if(in != null) in.close();
				}catch(Throwable e){}
			}

			return res;
		}

		/**
		 * Every failure is swallowed, so a missing file, a rejected id or undecodable bytes all
		 * give null.
		 */
		private Bitmap fromCache(String id) {
			Bitmap bitmap = null;

			try{
				File file = cacheFile(id);
				FileInputStream in = new FileInputStream(file);

				bitmap = BitmapFactory.decodeStream(in);
				in.close();

			}catch(Throwable e) {;}

			return bitmap;
		}

		/**
		 * The canonical path of the file must start with the folder's canonical path plus a
		 * separator, so an id such as ../x throws IOException; the added separator also stops a
		 * sibling folder whose name merely begins with the folder's name from matching.
		 */
		private File cacheFile(String id) throws IOException {
			File base = new File(ConfigParams.getDownloadFolder(), ".").getCanonicalFile();
			File file = new File(ConfigParams.getDownloadFolder(), id);
			String basePath = base.getPath();
			if(!basePath.endsWith(File.separator)) {
				basePath += File.separator;
			}
			if(!file.getCanonicalPath().startsWith(basePath)) {
				throw new IOException("Invalid cache file name: " + id);
			}
			return file;
		}

		/**
		 * Copies the stream into the cache file in 1 KB chunks and returns OK, or FAIL_IO on any
		 * error.
		 */
		private int cache(InputStream in, String id) {
			byte[] buffer = new byte[1024];
			File file = null;
			FileOutputStream out = null;
			int res = OK;

			try{
				file = cacheFile(id);
				if(!file.exists()) {
					file.createNewFile();
				}

				out = new FileOutputStream(file);

				int l = 0;
				while((l = in.read(buffer)) != -1) {
					out.write(buffer,0,l);
				}

			}catch(Throwable e) {
				res = FAIL_IO;
			}finally{

				try{
					out.close();
				}catch(Throwable e){

				}
			}

			return res;
		}

		@Override
		protected void onPostExecute(Bitmap res) {

			// A failed load counts against the entry, and its 11th failure removes it from the
			// list, shortening the cycle; downloadTask is cleared in both branches so moves are
			// accepted again.
			if(res != null) {
				draw(res, forward);
			}
			else {
                featured.featuredFails++;
                if(featured.featuredFails > 10) {
				    featuredList.remove(featured);
                }
			}
			downloadTask = null;

		}

	}

	/**
	 * Clears featuredList, reads the first line of the response and parses it into VideoSearch
	 * entries.
	 */
	private class FeaturedSearchTask extends AsyncTask<String, Void, Boolean> {

        int ERROR_RESPONSE = -2;
        int ERROR_FORMAT = -3;
        int ERROR_FORMAT_HEADER = -1;

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Boolean doInBackground(String... params) {
			boolean res = false;
			// clear list
			featuredList.clear();

			// Up to 10 attempts: an empty reply waits 1 s before retrying, an exception retries at
			// once, and any non-empty line ends the loop by setting retries to -1 whether or not
			// it parses.
			int retries = 10;
			DataInputStream in = null;
			while(retries-- > 0) {
				try{

			        URL searchUrl = new URL("http://203.0.113.10/~service/vs.php?action=getFeatured");
			        URLConnection connection = searchUrl.openConnection();
			        in = new DataInputStream(connection.getInputStream());

			        String l = in.readLine();
			        if(l != null && l.length() > 0) {
			        	retries = -1;
			        	if(process(l) >= 0)
			        		res = true;
			        	else
			        		res = false;
			        }
			        else {
			        	try{
			        		Thread.sleep(1000);
			        	}catch(Throwable e){}
			        }

				} catch(Throwable e) {
	            }finally{
	            	try{
	            		if(in != null)
	            			in.close();
	            	}catch(Throwable e){
	            		// dont care
	            	}
	            }
			}

			return res;
		}

		/**
		 * Expects a line beginning with 1 and a header up to the first ':' whose count follows the
		 * header's first '-', or is the whole header when it has no '-'. Returns the new list
		 * size, or 0 for an empty list. ERROR_FORMAT means the token count differs from the header
		 * count, ERROR_FORMAT_HEADER a count that is missing or negative, and ERROR_RESPONSE any
		 * other first character.
		 */
		private int process(String l) {
			if(l.startsWith("1")) {
				int p = l.indexOf(":");
				String info = l.substring(0, p);
				int count = -1;
				try{
					count = Integer.parseInt(info.substring(info.indexOf("-") + 1));
				}catch(NumberFormatException e){
				}

				if(count == 0) {
					return count;
				} else if(count > 0) {
					String data = l.substring(p + 1);
					StringTokenizer tk = new StringTokenizer(data, ")(");
					int k = tk.countTokens();
					if(k == count) {

						// Splitting removes the brackets between entries, so they are put back:
						// every element but the first gets a leading '(' and every one but the
						// last a trailing ')'; with tokens a, b and c the parsed strings are a),
						// (b) and (c. Entries that fail to parse are skipped, so the list can end
						// up shorter than count.
						while(k-- > 0) {
                            String ele = (k == count - 1 ? "" : "(");
							ele += (tk.nextToken() + (k > 0 ? ")" : ""));

							try {
								featuredList.add(VideoSearch.parseFeatured(ele));
							} catch (VideoTonezException e) {
								e.printStackTrace();
							}
						}

						return featuredList.size();
					} else {
						return ERROR_FORMAT;
					}
				} else {
					return ERROR_FORMAT_HEADER;
				}
			} else {
				return ERROR_RESPONSE;
			}
		}

		/**
		 * Shows the RSS slot through moveForward once any entry exists. The Slider loops until
		 * destroyed, so it runs on the thread pool; on the default serial executor it would stall
		 * the download tasks started with execute().
		 */
		@Override
		protected void onPostExecute(Boolean res) {
			if(featuredList.size() > 0) {
				moveForward();
                if(featuredList.size() > 1) {
                    slider.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
			}
		}

	}
}
