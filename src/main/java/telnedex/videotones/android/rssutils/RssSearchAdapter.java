/*
 * Renders RSS items as list rows that show each item's title and publication date, reusing
 * recycled row views where the list supplies them.
 */
package telnedex.videotones.android.rssutils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import telnedex.videotones.android.R;
import telnedex.videotones.android.views.RssSearchView;

public class RssSearchAdapter extends ArrayAdapter<RSSItem> {

    /**
     * Field initializers run after the super constructor, so getContext() already returns the
     * activity passed to it.
     */
    LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    RssSearchView view;
    /**
     * The owning view's activity supplies the context; textViewResourceId goes to ArrayAdapter,
     * although getView inflates its own row layout.
     */
    public RssSearchAdapter(RssSearchView view, int textViewResourceId) {
        super(view.activity, textViewResourceId);
        this.view = view;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        // Inflates only when the list has no recycled row to reuse.
        if (v == null) {
            v = vi.inflate(R.layout.muz_rss_search_row_view, null);
        }
        // Any exception while filling the row is swallowed, and the row is returned as inflated or
        // recycled.
        try {
            RSSItem item = getItem(position);
            TextView rssTitleView = (TextView)v.findViewById(R.id.rss_title);
            rssTitleView.setText(item.getTitle());
            TextView rssPubDateView = (TextView)v.findViewById(R.id.rss_pubdate);
            rssPubDateView.setText(item.getPubDate());
        } catch (Exception e) { }
        return v;
   }
}
