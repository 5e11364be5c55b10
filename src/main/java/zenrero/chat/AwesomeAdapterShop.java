/*
 * Lists shop articles in recycled rows, each with name, text and either a price in CP or a check
 * mark. Owned rows are dimmed and lose their listener; the others get a listener that broadcasts
 * the article's id, name, text and price as strings through activity. Price text, alpha and
 * listener are set in both branches, so a recycled row never keeps the state of its former
 * article.
 */
package zenrero.chat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Rows of the shop. A tap on an article not owned sends NEW_GCM with itemid, itemname, itemtext
 * and itemprice.
 */
public class AwesomeAdapterShop extends BaseAdapter {

	/**
	 * Held as given; changes show after notifyDataSetChanged.
	 */
	private ArrayList<ShopItem> mItems;
	private Context mContext;
	private Activity activity;

	/**
	 * context inflates the rows, activity sends the broadcasts; both are Activities.
	 */
	public AwesomeAdapterShop(Activity context, ArrayList<ShopItem> items, Activity activity) {
		this.activity = activity;
		mContext = context;
		mItems = items;
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public Object getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Position serves as the id.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ShopItem item = (ShopItem) getItem(position);
		final ViewHolder holder;
		// Only a new row looks up its three text views; a recycled one takes them from its tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.shop_row, parent, false);
			holder.name = (TextView) convertView.findViewById(R.id.shopName);
			holder.text = (TextView) convertView.findViewById(R.id.shopText);
			holder.preis = (TextView) convertView.findViewById(R.id.shopPreis);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.name.setText(item.getName());
		holder.text.setText(item.getText());
		if (item.isOwns()) {
			// Owned articles are shown with a check mark and take no tap.
			holder.preis.setText("\u2713");
			// Alpha 0.5 dims the whole row, name, text and mark alike.
			convertView.setAlpha(0.5f);
			convertView.setOnClickListener(null);
		} else {
			// For example, a price of 50 reads "50 CP".
			holder.preis.setText(item.getPrice() + " CP");
			// Reset to full because a recycled row may come from an owned article that was dimmed.
			convertView.setAlpha(1f);
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setAction("NEW_GCM");
					// id and price are turned into strings, e.g. id 7 becomes "7", so all four
					// extras are strings.
					intent.putExtra("itemid", "" + item.getId());
					intent.putExtra("itemname", item.getName());
					intent.putExtra("itemtext", item.getText());
					intent.putExtra("itemprice", "" + item.getPrice());
					activity.sendBroadcast(intent);
				}
			});
		}
		return convertView;
	}

	private static class ViewHolder {
		TextView name;
		TextView text;
		TextView preis;
	}
}
