/*
 * Shows video search results in a list and lets the user download, cancel, play, overwrite or
 * delete each result; it also loads result thumbnails. doSearch runs VideoSearchTask, which
 * fetches one response line from the server, parses it into VideoSearch items, sorts them and
 * moves running downloads to the top before filling the adapter on the UI thread. A row click
 * stores the item in clicked and asks the activity to show one of the dialog codes; the dialogs
 * from getDialog read clicked when a button is pressed and start or cancel a VideoDownloadTask.
 * Tasks stay in currentDowns until their onPostExecute, which records a completed file as a Tone.
 */
package telnedex.videotones.android.views;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import telnedex.videotones.android.R;
import telnedex.videotones.android.config.ConfigParams;
import telnedex.videotones.android.exception.VideoTonezException;
import telnedex.videotones.android.settings.EditToneActivity;
import telnedex.videotones.android.settings.HomeActivity;
import telnedex.videotones.android.tone.Tone;
import telnedex.videotones.android.tone.ToneDAO;
import telnedex.videotones.android.utils.StringTokenizer;
import telnedex.videotones.android.utils.ToneUtils;
import telnedex.videotones.android.views.search.VideoSearch;
import telnedex.videotones.android.views.search.VideoSearchAdapter;

public class VideoSearchView extends ListView implements
		AdapterView.OnItemClickListener, AbsListView.OnScrollListener {

	/**
	 * Dialog codes passed to activity.showDialog and resolved by getDialog; each value must stay
	 * distinct from the activity's other dialog ids.
	 */
	private static final int DIALOG_SEARCH_NO_RESULT = 919;
	private static final int DIALOG_SEARCH_OVERRIDE = 929;
	private static final int DIALOG_SEARCH_DOWNLOAD = 939;
	private static final int DIALOG_SEARCH_CANCEL = 949;
	private static final int DIALOG_SEARCH_PLAY_OVER_DEL = 959;

	public HomeActivity activity;
	public Animation anim;

	private ConfigParams config;
	private ToneDAO toneDAO;
	private VideoSearchAdapter adapter;

	/**
	 * First visible row from the previous onScroll call; -1 means no scroll has been seen since
	 * the last search, so no letter toast is shown.
	 */
	private int lastFirst = -1;
	private String lastQuery = null;

	/**
	 * One Toast is reused for the scroll letter popup so that onScrollStateChanged can cancel it.
	 */
	Toast alert;

	TextView alertText;

	/**
	 * Item of the most recent row click; the dialog button listeners read it when pressed, so they
	 * act on the latest click, not on the item shown when the dialog was built.
	 */
	VideoSearch clicked = null;

	/**
	 * Download tasks that have started and not yet reached onPostExecute; its size is compared
	 * with ConfigParams.concurrentDownload before a new download is offered.
	 */
	List<VideoDownloadTask> currentDowns = new ArrayList<VideoDownloadTask>();

	/**
	 * Created on the thread that builds the view, so Runnables posted from a download thread run
	 * on that thread.
	 */
	private Handler mHandler = new Handler();
	
	/**
	 * Replaced by each VideoSearchTask in its background thread, then copied into the adapter by
	 * onPostExecute; onScroll reads it for the letter popup.
	 */
	private ArrayList<VideoSearch> items;

	public VideoSearchView(HomeActivity activity) {
		super(activity);

		this.activity = activity;
		this.config = ConfigParams.getInstance(activity.getApplicationContext());
		this.toneDAO = ToneDAO.getInstance(activity.getApplicationContext());

		// Fills the parent below the view with id R.id.muz_home_ad_up.
		RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.FILL_PARENT);
		p.addRule(RelativeLayout.BELOW, R.id.muz_home_ad_up);
		this.setLayoutParams(p);

		alert = new Toast(activity);
		alert.setDuration(Toast.LENGTH_SHORT);
		alert.setGravity(Gravity.CENTER, 0, 0);

		// The popup text box uses one dimension for both width and height, so it is square.
		alertText = new TextView(activity);
		alertText.setGravity(Gravity.CENTER);
		alertText.setWidth(activity.getResources().getDimensionPixelSize(
				R.dimen.alert_contact_box_size));
		alertText.setHeight(activity.getResources().getDimensionPixelSize(
				R.dimen.alert_contact_box_size));

		alertText.setBackgroundColor(activity.getResources().getColor(
				R.color.alert_contact_background));
		alertText.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimensionPixelSize(
				R.dimen.alert_contact_text_size));
		alertText.setTextColor(activity.getResources().getColor(
				R.color.alert_contact_color));

		alert.setView(alertText);

		setCacheColorHint(Color.TRANSPARENT);

		setOnScrollListener(this);
		setFastScrollEnabled(true);

		anim = AnimationUtils.loadAnimation(activity, R.anim.anim_slide_top_to_bottom);

		this.setOnItemClickListener(this);
		this.adapter = new VideoSearchAdapter(this, R.layout.muz_v_search_row_view);
		this.setAdapter(adapter);
	}

	public String getLastQuery() {
		return lastQuery;
	}

	/**
	 * Returns the dialog for one of the DIALOG_SEARCH codes, or null for any other code.
	 */
	public Dialog getDialog(int code) {
		switch (code) {
		case DIALOG_SEARCH_NO_RESULT:
			return new AlertDialog.Builder(activity)
					.setTitle(R.string.muz_v_search_no_result_title)
					.setIcon(R.drawable.icon_alert_dialog)
					.setMessage(R.string.muz_v_search_no_result)
					.setPositiveButton(R.string.dialog_ok_button,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {

								}
							}).create();
		case DIALOG_SEARCH_OVERRIDE:
			return new AlertDialog.Builder(activity)
					.setTitle(R.string.muz_v_search_override)
					.setMessage(R.string.muz_download_disclaimer)
					.setPositiveButton(R.string.dialog_yes_button,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// The existing tone record is removed only when the target
									// file resolves inside the download folder; if anything was
									// removed, the row is reset to not downloaded and the activity
									// is told, then the download restarts over the file.
									if (clicked != null) {
										File file = new File(ConfigParams
												.getDownloadFolder(), clicked
												.getName().trim());
										Tone tone = new Tone(file
												.getAbsolutePath(), -1);
										List<Tone> removed = isInsideFolder(
												ConfigParams.getDownloadFolder(), file)
												? ToneUtils.remove(tone, toneDAO, config)
												: new ArrayList<Tone>();
										if (removed.size() > 0) {
											clicked.setRead(-1);
											adapter.notifyDataSetChanged();
											activity.removeTones(removed);
										}
										VideoDownloadTask t = new VideoDownloadTask(
												clicked);
										currentDowns.add(t);
										t.execute();
									}
								}
							})
					.setNegativeButton(R.string.dialog_no_button,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {

								}
							}).create();
		case DIALOG_SEARCH_DOWNLOAD:
			return new AlertDialog.Builder(activity)
					.setTitle(R.string.muz_v_search_download)
					.setPositiveButton(R.string.dialog_yes_button,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									if (clicked != null) {
										VideoDownloadTask t = new VideoDownloadTask(
												clicked);
										currentDowns.add(t);
										t.execute();
									}
								}
							})
					.setNegativeButton(R.string.dialog_no_button,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {

								}
							}).create();
		case DIALOG_SEARCH_CANCEL:
			return new AlertDialog.Builder(activity)
					.setMessage(R.string.muz_v_search_cancel)
					.setPositiveButton(R.string.dialog_yes_button,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									if (clicked != null) {
										cancelCurrentDown(clicked);
									}
								}
							})
					.setNegativeButton(R.string.dialog_no_button,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {

								}
							}).create();
		// Offered only for a complete file: Delete removes the tone, Overwrite removes it and
		// downloads again, and Play opens EditToneActivity on the file.
		case DIALOG_SEARCH_PLAY_OVER_DEL:
			return new AlertDialog.Builder(activity)
					.setTitle(R.string.muz_v_search_del_over)
					.setNegativeButton(R.string.dialog_del_button,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									if (clicked != null) {
										File file = new File(ConfigParams
												.getDownloadFolder(), clicked
												.getName().trim());
										Tone tone = new Tone(file
												.getAbsolutePath(), -1);
										List<Tone> removed = isInsideFolder(
												ConfigParams.getDownloadFolder(), file)
												? ToneUtils.remove(tone, toneDAO, config)
												: new ArrayList<Tone>();
										if (removed.size() > 0) {
											clicked.setRead(-1);
											adapter.notifyDataSetChanged();
											Toast.makeText(
													activity,
													"File '"
															+ clicked
																	.getName()
															+ "' was removed successfully.",
													Toast.LENGTH_LONG).show();
											activity.removeTones(removed);
										}
									}
								}
							})
					.setNeutralButton(R.string.dialog_over_button,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									if (clicked != null) {
										File file = new File(ConfigParams
												.getDownloadFolder(), clicked
												.getName().trim());
										Tone tone = new Tone(file
												.getAbsolutePath(), -1);
										List<Tone> removed = isInsideFolder(
												ConfigParams.getDownloadFolder(), file)
												? ToneUtils.remove(tone, toneDAO, config)
												: new ArrayList<Tone>();
										if (removed.size() > 0) {
											clicked.setRead(-1);
											adapter.notifyDataSetChanged();
											activity.removeTones(removed);
										}
										VideoDownloadTask t = new VideoDownloadTask(
												clicked);
										currentDowns.add(t);
										t.execute();
									}
								}
							})
					.setPositiveButton(R.string.dialog_play_button,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									if (clicked != null) {
										File file = new File(ConfigParams
												.getDownloadFolder(), clicked
												.getName().trim());
										Tone tone = new Tone(file
												.getAbsolutePath(), -1);

										// The tone is passed as its toString form under
										// "videoTone", with "playVideo" set so the activity plays
										// rather than edits.
										Intent i = new Intent(activity,
												EditToneActivity.class);
										i.putExtra("playVideo", true);
										i.putExtra("title", tone.getFormatName());
										i.putExtra("videoTone", tone.toString());
										activity.startActivity(i);
									}
								}
							}).create();
		}
		return null;
	}

	/**
	 * Stored before the task starts; VideoSearchTask clears it again if the search fails.
	 */
	public void doSearch(String q) {
		lastQuery = q;
		new VideoSearchTask().execute(new String[] { q });
	}

	/**
	 * True while any download has not reached onPostExecute.
	 */
	public boolean hasCurrentDown() {
		return this.currentDowns.size() > 0;
	}

	/**
	 * Only sets the flag on matching tasks; the download loop sees it at its next read and the
	 * task reports FAIL_CANCEL.
	 */
	private void cancelCurrentDown(VideoSearch v) {
		for (VideoDownloadTask t : currentDowns) {
			if (t.videoSearch.equals(v))
				t.cancelDownload();
		}
	}

	private boolean isCurrentDown(VideoSearch v) {
		for (VideoDownloadTask t : currentDowns) {
			if (t.videoSearch.equals(v))
				return true;
		}
		return false;
	}

	/**
	 * Compares canonical paths so that ".." segments and links can't lead out of the folder. The
	 * trailing separator stops a sibling with a longer name from matching: with folder /sd/dl,
	 * /sd/dl2/a gives false while /sd/dl/a gives true. A null folder falls back to the canonical
	 * path of new File(""), and any IOException gives false.
	 */
	private static boolean isInsideFolder(File folder, File file) {
		try {
			File base = folder != null ? folder : new File("");
			String basePath = base.getCanonicalPath();
			if (!basePath.endsWith(File.separator)) {
				basePath = basePath + File.separator;
			}
			return file.getCanonicalPath().startsWith(basePath);
		} catch (IOException e) {
			return false;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		clicked = adapter.getItem(position);

		File f = ConfigParams.getDownloadFolder();
		if (f == null) {
			Toast.makeText(activity, "Sorry, we can't find your SD Card.",
					Toast.LENGTH_SHORT).show();
		} else {
			// A read of -1 marks an item with no downloaded data; it is offered for download only
			// while fewer than concurrentDownload tasks run. Otherwise a running item can be
			// cancelled, a complete one (read equal to file size) gets the play, overwrite or
			// delete dialog, and a partial one gets the overwrite dialog.
			if (clicked.getRead() == -1) {
				if (currentDowns.size() < ConfigParams.concurrentDownload) {
					activity.showDialog(DIALOG_SEARCH_DOWNLOAD);
				} else {
					Toast.makeText(
							activity,
							"Sorry, only "
									+ ConfigParams.concurrentDownload
									+ " concurrent downloads are permited.",
							Toast.LENGTH_LONG).show();
				}
			} else {
				if (isCurrentDown(clicked)) {
					activity.showDialog(DIALOG_SEARCH_CANCEL);
				} else {
					if (clicked.getRead() == clicked.getFileSize()) {
						activity.showDialog(DIALOG_SEARCH_PLAY_OVER_DEL);
					} else {
						activity.showDialog(DIALOG_SEARCH_OVERRIDE);
					}
				}
			}

			// Makes the same choice again from the file on disk: a missing file is offered for
			// download, and an existing one is judged complete when its length equals the item's
			// file size.
			File file = new File(f, clicked.getName().trim());
			if (file != null) {
				if (!file.exists()) {
					if (currentDowns.size() < ConfigParams.concurrentDownload) {
						activity.showDialog(DIALOG_SEARCH_DOWNLOAD);
					} else {
						Toast.makeText(
								activity,
								"Sorry, only "
										+ ConfigParams.concurrentDownload
										+ " concurrent downloads are permited.",
								Toast.LENGTH_LONG).show();
					}
				} else {
					if (isCurrentDown(clicked)) {
						activity.showDialog(DIALOG_SEARCH_CANCEL);
					} else {
						if (file.length() == clicked.getFileSize()) {
							activity.showDialog(DIALOG_SEARCH_PLAY_OVER_DEL);
						} else {
							activity.showDialog(DIALOG_SEARCH_OVERRIDE);
						}
					}
				}
			}
		}
	}

	/**
	 * Any scroll state change hides the letter popup.
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		try {
			alert.cancel();
		} catch (Exception e) {
		}
	}

	/**
	 * Shows the uppercased first letter of the first visible item's name each time the first
	 * visible row changes. Errors such as items being null or a name being empty are swallowed, so
	 * the popup just doesn't appear.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		try {
			if (lastFirst != -1 && lastFirst != firstVisibleItem) {
				alertText.setText(("" + items.get(firstVisibleItem)
						.getName().charAt(0)).toUpperCase());
				alert.show();
			}
			lastFirst = firstVisibleItem;
		} catch (Exception e) {
		}
	}

	/**
	 * Runs one search; onPreExecute shows a non-cancelable progress dialog that onPostExecute
	 * always dismisses.
	 */
	private class VideoSearchTask extends AsyncTask<String, Void, Boolean> {

		ProgressDialog progressDialog;

		int ERROR_RESPONSE = -2;
		int ERROR_FORMAT = -3;
		int ERROR_FORMAT_HEADER = -1;

		@Override
		protected void onPreExecute() {
			// Resets the scroll tracker so the new list's first onScroll shows no letter.
			lastFirst = -1;
			progressDialog = ProgressDialog.show(activity, getResources()
					.getText(R.string.dialog_progress_wait_title),
					getResources().getText(
							R.string.muz_v_search_progess_message), true,
					false);
		}

		@Override
		protected Boolean doInBackground(String... params) {

			boolean res = false;

			items = new ArrayList<VideoSearch>();

			DataInputStream in = null;
			String l;

			// The loop runs at most five times. A non-empty line sets retries to -1, which ends it
			// after one parse. An empty or null line waits one second before the next try, while
			// an exception tries again at once. If all five tries fail, res stays false.
			int retries = 5;

			String url = "http://203.0.113.10/~example/vs.php?q=";
			try {
				// A failed encoding is ignored and leaves the URL with an empty query.
				url += URLEncoder.encode(params[0], "UTF-8");
			} catch (UnsupportedEncodingException e) {
			}
			System.err.println("RESULT SEARCH> " + url);
			// Up to five attempts; an empty response waits a second before retrying
			while (retries-- > 0) {
				try {
					URL searchUrl = new URL(url);
					URLConnection connection = searchUrl.openConnection();
					in = new DataInputStream(connection.getInputStream());
					l = in.readLine();
					System.err.println("RESULT SEARCH> " + l);
					if (l != null && l.length() > 0) {
						retries = -1;
						// An exception inside process is caught below; since retries is already
						// -1, the loop still stops and res stays false.
						int n = process(l);
						if (n >= 0) {
							res = true;
						} else {
							res = false;
						}
					} else {
						try {
							Thread.sleep(1 * 1000);
						} catch (Throwable e) {
						}
					}
				} catch (Throwable e) {
				} finally {
					if (in != null) {
						try {
							in.close();
						} catch (Throwable e) {
						}
					}
				}

			}

			// Sorting uses VideoSearch's natural order, then each running download's item replaces
			// any equal result and is put at index 0. The task's own object is kept, so the row
			// shows its read progress. The task added last ends up first.
			Collections.sort(items);

			for (VideoDownloadTask t : currentDowns) {
				if (items.contains(t.videoSearch)) {
					items.remove(t.videoSearch);
				}
				items.add(0, t.videoSearch);
			}

			return res;
		}

		// Parses a line like "1...-<count>:(item)(item)..." into items;
		// returns the number of items or a negative error code.
		private int process(String l) {
			// A line not starting with "1" gives ERROR_RESPONSE. The count is the text between the
			// first "-" and the first ":"; a count that fails to parse or is negative gives
			// ERROR_FORMAT_HEADER. A count of 0 is returned as is and leads to the no-result
			// dialog. A token count other than the declared count gives ERROR_FORMAT.
			int count;
			if (l.startsWith("1")) {
				int p = l.indexOf(":");
				String info = l.substring(0, p);
				count = -1;
				try {
					count = Integer.parseInt(info.substring(info.indexOf("-")
							+ 1));
				} catch (NumberFormatException e) {
				}

				if (count != 0) {

					if (count > 0) {
						String data = l.substring(p + 1);
						StringTokenizer tk = new StringTokenizer(data, ")(");
						int k = tk.countTokens();
						if (k == count) {
							while (k-- > 0) {
								// Each token is rewrapped so it reads as (item): no "(" is added
								// to the first token and no ")" to the last, since those keep the
								// outer brackets of data. With count 3, k runs 2, 1, 0, so the
								// first token is the one at k == count - 1.
								String ele = (k == count - 1 ? "" : "(")
										+ tk.nextToken() + (k > 0 ? ")" : "");
								try {
									items.add(VideoSearch.parse(ele));
								} catch (VideoTonezException e) {
								}
							}
							// Items VideoSearch.parse rejects are skipped, so the result is the
							// number actually parsed and may be lower than the declared count.
							count = items.size();
						} else {
							count = ERROR_FORMAT;
						}

					} else {
						count = ERROR_FORMAT_HEADER;
					}
				}
			} else {
				count = ERROR_RESPONSE;
			}
			return count;
		}

		@Override
		protected void onPostExecute(Boolean res) {
			if (res) {
				adapter.clear();
				for (int i = 0; i < items.size(); i++) {
					adapter.add(items.get(i));
				}
				try {
					System.gc();
				} catch (Exception e) {

				}

				progressDialog.dismiss();
				adapter.notifyDataSetChanged();
				if (items.size() == 0) {
					activity.showDialog(DIALOG_SEARCH_NO_RESULT);
				}
			} else {
				// On failure the adapter keeps its old rows and the query is forgotten.
				lastQuery = null;
				progressDialog.dismiss();
			}
		}

	}

	/**
	 * Downloads one item's video into the download folder under the item's trimmed name and
	 * returns OK, FAIL_IO or FAIL_CANCEL to onPostExecute.
	 */
	private class VideoDownloadTask extends AsyncTask<Void, Void, Integer> {

		private final int OK = 1;
		private final int FAIL_IO = -1;
		private final int FAIL_CANCEL = -2;

		/**
		 * Volatile because cancelDownload sets it on the UI thread while the download loop reads
		 * it on the background thread.
		 */
		private volatile boolean cancel = false;

		VideoSearch videoSearch;
		/**
		 * Bytes written so far; it is copied to the item after each chunk so the row can show
		 * progress.
		 */
		long read = 0;

		public VideoDownloadTask(VideoSearch videoSearch) {
			this.videoSearch = videoSearch;
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Integer doInBackground(Void... params) {
			int res = -1;

			String url = "http://203.0.113.10/~example/videoSearch.php?id="
					+ videoSearch.getId() + "&action=getVid";

			InputStream in = null;
			try {
				URL searchUrl = new URL(url);
				URLConnection connection = searchUrl.openConnection();
				in = connection.getInputStream();
				res = saveVideo(in);
			} catch (Throwable e) {
				res = FAIL_IO;
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (Throwable e) {
					}
				}
			}
			return res;
		}

		public void cancelDownload() {
			cancel = true;
		}

		private int saveVideo(final InputStream in) {

			int res;

			byte[] buffer = new byte[1024];

			File file = new File(ConfigParams.getDownloadFolder(), videoSearch
					.getName().trim());

			// Refuses to write when the item name resolves outside the download folder.
			if (!isInsideFolder(ConfigParams.getDownloadFolder(), file)) {
				return FAIL_IO;
			}

			FileOutputStream out = null;
			try {
				if (!file.exists())
					file.createNewFile();
				out = new FileOutputStream(file);

				int l;
				long last = -1;
				while (!cancel) {
					l = in.read(buffer);
					if (l == -1) {
						break;
					}
					out.write(buffer, 0, l);
					read += l;
					videoSearch.setRead(read);

					// Refresh the list at most every 2.5 seconds
					if (l > 0
							&& (last == -1 || System.currentTimeMillis()
									- last >= 2500)) {
						last = System.currentTimeMillis();

						mHandler.post(new Runnable() {
							@Override
							public void run() {
								adapter.notifyDataSetChanged();
							}
						});
					}

					// Posts cancel(false) to mark the task as cancelled, so AsyncTask calls
					// onCancelled in place of onPostExecute.
					if (cancel) {
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								cancel(false);
							}
						});
					}

				}

				// Success needs the byte count to match the expected size exactly: 1000 of 1024
				// bytes at end of stream gives FAIL_IO.
				if (cancel) {
					res = FAIL_CANCEL;
				} else if (read == videoSearch.getFileSize()) {
					res = OK;
				} else {
					res = FAIL_IO;
				}

			} catch (Throwable e) {
				res = FAIL_IO;
			} finally {
				try {
					out.close();
				} catch (Throwable e) {
				}
			}
			return res;
		}

		@Override
		protected void onPostExecute(Integer res) {
			if (res != null) {
				// Removing the task first frees a slot for a new download whatever the result.
				currentDowns.remove(this);
				switch (res) {
				// Stores the finished file as a Tone both in toneDAO and through
				// ToneUtils.addOrReplaceTone.
				case OK:
					File file = new File(ConfigParams.getDownloadFolder(),
							videoSearch.getName().trim());
					Tone tone = new Tone(file.getAbsolutePath(), -1);

					toneDAO.save(tone);
					ToneUtils.addOrReplaceTone(tone);

					adapter.notifyDataSetChanged();

					Toast.makeText(
							activity,
							videoSearch.getName()
									+ " was successfully downloaded.",
							Toast.LENGTH_LONG).show();
					break;
				// A partial file inside the download folder is deleted, and the item is reset to
				// not downloaded. A file whose length already matches the expected size is kept.
				case FAIL_IO:
					File f = new File(ConfigParams.getDownloadFolder(),
							videoSearch.getName().trim());
					if (f.exists()
							&& isInsideFolder(ConfigParams.getDownloadFolder(), f)) {
						if (f.length() != videoSearch.getFileSize()) {
							try {
								f.delete();
							} catch (Throwable e) {
							}
						}
					}
					videoSearch.setRead(-1);
					adapter.notifyDataSetChanged();

					Toast.makeText(
							activity,
							"The download of '" + videoSearch.getName()
									+ "' was canceled by connection lost.",
							Toast.LENGTH_LONG).show();
					break;
				case FAIL_CANCEL:
					File fc = new File(ConfigParams.getDownloadFolder(),
							videoSearch.getName().trim());
					if (fc.exists()
							&& isInsideFolder(ConfigParams.getDownloadFolder(), fc)) {
						if (fc.length() != videoSearch.getFileSize()) {
							try {
								fc.delete();
							} catch (Throwable e) {
							}
						}
					}
					videoSearch.setRead(-1);
					adapter.notifyDataSetChanged();
					Toast.makeText(
							activity,
							"The download of '" + videoSearch.getName()
									+ "' was canceled successfully.",
							Toast.LENGTH_LONG).show();
					break;
				}
			}
		}

		/**
		 * Once cancelled, AsyncTask skips onPostExecute, so this routes into it with FAIL_CANCEL
		 * to remove the task and clean up the partial file.
		 */
		@Override
		protected void onCancelled() {
			onPostExecute(FAIL_CANCEL);
		}
	}

	/**
	 * Loads one item's thumbnail in the background. Any failure, including a stream BitmapFactory
	 * can't decode, gives null, and the given default bitmap is used.
	 */
	public class ThumbDownloadTask extends AsyncTask<String, Void, Bitmap> {

		VideoSearch videoSearch;

		Bitmap defaultPhoto;

		public ThumbDownloadTask(VideoSearch videoSearch, Bitmap defaultPhoto) {
			this.videoSearch = videoSearch;
			this.defaultPhoto = defaultPhoto;
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			Bitmap res = null;

			String url = "http://203.0.113.10/~example/videoSearch.php?id="
					+ videoSearch.getId() + "&action=getThumb";

			InputStream in = null;
			try {
				URL searchUrl = new URL(url);
				URLConnection connection = searchUrl.openConnection();
				in = connection.getInputStream();
				res = BitmapFactory.decodeStream(in);
			} catch (Throwable e) {
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (Throwable e) {
					}
				}
			}
			return res;
		}

		@Override
		protected void onPostExecute(Bitmap res) {
			if (res != null) {
				videoSearch.setThumb(res);
				adapter.notifyDataSetChanged();
			} else {
				// The default is set without notifying the adapter, so it shows on the next
				// refresh of the list.
				videoSearch.setThumb(defaultPhoto);
			}
		}
	}
}
