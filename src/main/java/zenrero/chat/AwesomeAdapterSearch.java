/*
 * Shows search results in pairs: each Search entry holds two users, and getView binds both halves
 * of a recycled search_row through zeige. zeige hides a half with no user; otherwise it fills the
 * text with name, age and region from AwesomeAdapterOnline.region, loads the picture from the url
 * the result carries with no file cache, and attaches a listener that opens that user's profile.
 * The picture goes through AwesomeAdapterChat.ladeBild, whose view tag guards recycled rows.
 */
package zenrero.chat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Rows of found users, two a row. A tap on one sends NEW_GCM with openProfil holding the user.
 * A slot with no user (null, or the server's filler "") stays empty.
 */
public class AwesomeAdapterSearch extends BaseAdapter {

	/**
	 * One entry per row, so n entries show up to 2n users.
	 */
	private ArrayList<Search> mSearches;
	private Context mContext;
	private Activity activity;

	public AwesomeAdapterSearch(Activity context, ArrayList<Search> searches, Activity activity) {
		this.activity = activity;
		mContext = context;
		mSearches = searches;
	}

	@Override
	public int getCount() {
		return mSearches.size();
	}

	@Override
	public Object getItem(int position) {
		return mSearches.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final Search search = (Search) getItem(position);
		final ViewHolder holder;
		// The six views are looked up once per inflated row; the clickable containers eintrag1 and
		// eintrag2 are plain Views.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.search_row, parent, false);
			holder.eintrag1 = convertView.findViewById(R.id.suche1);
			holder.bild1 = (ImageView) convertView.findViewById(R.id.sucheBild1);
			holder.text1 = (TextView) convertView.findViewById(R.id.sucheText1);
			holder.eintrag2 = convertView.findViewById(R.id.suche2);
			holder.bild2 = (ImageView) convertView.findViewById(R.id.sucheBild2);
			holder.text2 = (TextView) convertView.findViewById(R.id.sucheText2);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Both halves are bound on every call, since a recycled row may still carry another pair,
		// or a hidden half, from before.
		zeige(search.getName(), search.getBild(), search.getAlter(), search.getAus(), holder.eintrag1,
				holder.bild1, holder.text1);
		zeige(search.getName2(), search.getBild2(), search.getAlter2(), search.getAus2(), holder.eintrag2,
				holder.bild2, holder.text2);
		return convertView;
	}

	private void zeige(final String name, String bild, int alter, int aus, View eintrag, ImageView bildView,
			TextView text) {
		// INVISIBLE rather than GONE keeps the empty half's layout space, so the filled half does
		// not shift; its listener is removed along with it.
		if (name == null || name.isEmpty()) {
			eintrag.setVisibility(View.INVISIBLE);
			eintrag.setOnClickListener(null);
			return;
		}
		// Needed because a recycled row may have hidden this half for an earlier entry.
		eintrag.setVisibility(View.VISIBLE);
		// aus is an int here and is turned into a string for region; age 22 with aus 11 gives the
		// name, a line break, then "22, " and the profil19 text.
		text.setText(name + "\n" + alter + ", " + AwesomeAdapterOnline.region(mContext, "" + aus));
		// With no cache file the picture is downloaded again on every bind; bild is used as the
		// url exactly as given.
		AwesomeAdapterChat.ladeBild(bild, null, bildView);
		// name is final and captured, so each half opens the profile of the user it shows at this
		// bind.
		eintrag.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setAction("NEW_GCM");
				intent.putExtra("openProfil", name);
				activity.sendBroadcast(intent);
			}
		});
	}

	private static class ViewHolder {
		View eintrag1;
		ImageView bild1;
		TextView text1;
		View eintrag2;
		ImageView bild2;
		TextView text2;
	}
}
