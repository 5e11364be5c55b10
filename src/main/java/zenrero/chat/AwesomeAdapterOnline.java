/*
 * Lists the users of a room in recycled rows, one per Online entry. getView fills each row with
 * the name, an "age, region" line built by region, a gender icon and the small profile picture,
 * which comes through AwesomeAdapterChat's shared file cache and view-tag check. Row taps leave
 * the adapter only as a broadcast sent through activity. AwesomeAdapterSearch reuses region to
 * format its numeric region codes.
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
 * Rows of the users in a room. A tap sends NEW_GCM with gotochat holding the user.
 */
public class AwesomeAdapterOnline extends BaseAdapter {

	/**
	 * Held as given, not copied, so changes made by the owner of the list show after
	 * notifyDataSetChanged.
	 */
	private ArrayList<Online> mOnline;
	/**
	 * Used to inflate rows and to resolve strings in region; the constructor fills it with an
	 * Activity.
	 */
	private Context mContext;
	private Activity activity;

	/**
	 * context inflates rows and resolves strings, activity sends the broadcasts; callers may pass
	 * the same Activity twice.
	 */
	public AwesomeAdapterOnline(Activity context, ArrayList<Online> online, Activity activity) {
		this.activity = activity;
		mContext = context;
		mOnline = online;
	}

	@Override
	public int getCount() {
		return mOnline.size();
	}

	@Override
	public Object getItem(int position) {
		return mOnline.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids change whenever entries are inserted or removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final Online online = (Online) getItem(position);
		final ViewHolder holder;
		// Only a fresh row looks up its views; a recycled row reuses the holder kept in its tag,
		// so every field below must be set on each call or the row keeps the previous user's
		// values.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.online_row, parent, false);
			holder.bild = (ImageView) convertView.findViewById(R.id.onlineBild);
			holder.name = (TextView) convertView.findViewById(R.id.onlineName);
			holder.info = (TextView) convertView.findViewById(R.id.onlineInfo);
			holder.geschlecht = (ImageView) convertView.findViewById(R.id.onlineGeschlecht);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.name.setText(online.getChatpartner());
		// For example, age 25 with aus "3" gives "25, 3XXXX".
		holder.info.setText(online.getAlter() + ", " + region(mContext, online.getAus()));
		// Any value other than exactly "m", an empty one included, shows the female icon.
		if (online.getGeschlecht().equals("m")) {
			holder.geschlecht.setImageResource(R.drawable.male);
		} else {
			holder.geschlecht.setImageResource(R.drawable.female);
		}
		// The url carries a time stamp, so it differs on each bind and a late download for the
		// former user of a recycled row fails the tag check; the cache file is keyed by user name
		// only.
		AwesomeAdapterChat.ladeBild(AwesomeAdapterChat.kleinesBildUrl(online.getChatpartner()),
				AwesomeAdapterChat.kleinesBild(online.getChatpartner()), holder.bild);

		// Set on every bind so a recycled row sends the name of the user it shows now, captured in
		// the final online.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setAction("NEW_GCM");
				intent.putExtra("gotochat", online.getChatpartner());
				activity.sendBroadcast(intent);
			}
		});
		return convertView;
	}

	/** The region of aus as the profiles show it: "3XXXX", a country, or no data. */
	static String region(Context context, String aus) {
		// aus is parsed as a decimal integer; 0 to 9 come back with four X appended, 10, 11 and 99
		// pick fixed strings, and any other number, text or null falls through to profil21.
		try {
			int region = Integer.parseInt(aus);
			if (region >= 0 && region < 10) {
				return aus + "XXXX";
			} else if (region == 10) {
				return context.getResources().getString(R.string.profil18);
			} else if (region == 11) {
				return context.getResources().getString(R.string.profil19);
			} else if (region == 99) {
				return context.getResources().getString(R.string.profil20);
			}
		} catch (NumberFormatException e) {
		}
		// Reached for out-of-range numbers and for anything that is not a number; the empty catch
		// only routes those here.
		return context.getResources().getString(R.string.profil21);
	}

	/**
	 * Keeps the row's four views so a recycled row needs no findViewById.
	 */
	private static class ViewHolder {
		ImageView bild;
		TextView name;
		TextView info;
		ImageView geschlecht;
	}
}
