/*
 * Binds VideoSearch results to rows showing the name, a thumbnail and download state. A missing
 * thumbnail shows the shared default image while the owning VideoSearchView's ThumbDownloadTask is
 * started for that item. The read and fileSize pair decides whether a row shows nothing, a
 * percentage with a progress bar, or an already-downloaded note.
 */
package telnedex.videotones.android.views.search;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import telnedex.videotones.android.R;
import telnedex.videotones.android.views.VideoSearchView;

public class VideoSearchAdapter extends ArrayAdapter<VideoSearch>
{
	/**
	 * Field initializers run after the superclass constructor, so getContext already returns the
	 * activity passed to super.
	 */
	LayoutInflater	vi	= (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	private VideoSearchView view;

	private Bitmap defaultPhoto;
	public VideoSearchAdapter(VideoSearchView view, int textViewResourceId)
	{
		super(view.activity, textViewResourceId);
		this.view = view;
		// Decoded once per adapter and shared by every row that lacks a thumbnail.
		defaultPhoto = BitmapFactory.decodeResource(view.getResources(), R.drawable.default_video_thumb);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
        View v = convertView;
        if (v == null)
        {
            v = vi.inflate(R.layout.muz_v_search_row_view, null);
        }
        try
        {
			final VideoSearch item		= getItem(position);
			TextView	nameView		= (TextView) v.findViewById(R.id.v_search_row);
			nameView.setText(item.getName());
			
			ImageView thumb = (ImageView) v.findViewById(R.id.v_search_thumb);
			if (item.getThumb() != null)
			{
				thumb.setImageBitmap(item.getThumb());
			}
			else
			{
				thumb.setImageBitmap(defaultPhoto);
				// A new task starts on each bind of a row whose thumbnail is still null.
				view.new ThumbDownloadTask(item, defaultPhoto).execute();
			}
			
			TextView percent = (TextView) v.findViewById(R.id.v_search_row_percent);
			ProgressBar progress = (ProgressBar) v.findViewById(R.id.v_search_row_bar);
			// Example: read 500 of 1000 shows 50.00% with the bar at 500 of 1000; read equal to
			// fileSize shows "Already downloaded" and hides the bar; read -1 hides both.
			if (item.getRead() != -1)
			{
				percent.setVisibility(View.VISIBLE);
				if (item.getRead() == item.getFileSize())
					percent.setText("Already downloaded");
				else
					percent.setText(item.getPercent());
				if (item.getRead() != item.getFileSize())
				{
					progress.setVisibility(View.VISIBLE);
					// ProgressBar takes int values, so the long byte counts are narrowed before
					// use.
					progress.setMax((int) (item.getFileSize()%2147483646L));
					progress.setProgress((int) (item.getRead()%2147483646L));
				}
				else
				{
					if (progress != null)
						progress.setVisibility(View.GONE);
				}
			}
			else
			{
				percent.setVisibility(View.GONE);
				progress.setVisibility(View.GONE);
			}
        }
        catch (Exception e){}
        return v;
	}
}
