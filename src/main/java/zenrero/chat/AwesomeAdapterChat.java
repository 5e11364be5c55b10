package zenrero.chat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.apache.http.Header;

/**
 * Rows of open chats or group members. A tap sends NEW_GCM with gotochat, a long press with
 * deleteChat, both holding the row's partner.
 */
public class AwesomeAdapterChat extends BaseAdapter {

	private ArrayList<Chat> mChats;
	private Context mContext;
	private Activity activity;

	public AwesomeAdapterChat(Context context, ArrayList<Chat> chats, Activity activity) {
		this.activity = activity;
		mContext = context;
		mChats = chats;
	}

	@Override
	public int getCount() {
		return mChats.size();
	}

	@Override
	public Object getItem(int position) {
		return mChats.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final Chat chat = (Chat) getItem(position);
		final ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.chat_row, parent, false);
			holder.bild = (ImageView) convertView.findViewById(R.id.chatBild);
			holder.name = (TextView) convertView.findViewById(R.id.chatName);
			holder.letzte = (TextView) convertView.findViewById(R.id.chatLetzte);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.name.setText(chat.getText());
		// Chats with unread lines are set in bold.
		holder.name.setTypeface(null, chat.isNeu() ? Typeface.BOLD : Typeface.NORMAL);
		holder.letzte.setText(chat.getLastMessage());

		String partner = chat.getChatpartner();
		if (partner.equals("add") || partner.startsWith("Gruppenchat") || partner.startsWith("#")) {
			holder.bild.setTag(null);
			holder.bild.setImageResource(R.drawable.no);
		} else {
			ladeBild(kleinesBildUrl(partner), kleinesBild(partner), holder.bild);
		}

		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setAction("NEW_GCM");
				intent.putExtra("gotochat", chat.getChatpartner());
				activity.sendBroadcast(intent);
			}
		});
		convertView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				Intent intent = new Intent();
				intent.setAction("NEW_GCM");
				intent.putExtra("deleteChat", chat.getChatpartner());
				activity.sendBroadcast(intent);
				return true;
			}
		});
		return convertView;
	}

	static String kleinesBildUrl(String name) {
		return "http://" + Conf.servername + "/smartphone/Profilbild/small/" + name + ".jpg?a="
				+ System.currentTimeMillis();
	}

	/** Where the small picture of a user is kept, beside those of AwesomeAdapter. */
	static File kleinesBild(String name) {
		return new File(Environment.getExternalStorageDirectory() + File.separator + "Chatro"
				+ File.separator + "pbild", name + ".jpg");
	}

	/**
	 * Shows the picture at url in view: from the file cache when it holds it, else from the server,
	 * R.drawable.no until it arrives or when there is none. The view's tag keeps the url, so a row
	 * that was reused meanwhile keeps its new picture.
	 */
	static void ladeBild(final String url, final File cache, final ImageView view) {
		view.setTag(url);
		if (cache != null && cache.exists()) {
			view.setImageBitmap(BitmapFactory.decodeFile(cache.getPath()));
			return;
		}
		view.setImageResource(R.drawable.no);
		new AsyncHttpClient().get(url, null, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				Bitmap bild = BitmapFactory.decodeByteArray(responseBody, 0, responseBody.length);
				if (bild == null) {
					return;
				}
				if (url.equals(view.getTag())) {
					view.setImageBitmap(bild);
				}
				if (cache != null) {
					try {
						cache.getParentFile().mkdirs();
						FileOutputStream out = new FileOutputStream(cache);
						bild.compress(Bitmap.CompressFormat.JPEG, 90, out);
						out.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	private static class ViewHolder {
		ImageView bild;
		TextView name;
		TextView letzte;
	}
}
