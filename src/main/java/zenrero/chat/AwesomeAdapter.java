/*
 * Binds a list of Message objects to chat rows, each made of a text view, a profile image and a
 * container whose gravity places the row. getView picks the row's content by kind: image
 * attachment, smiley code, failed message, group chat entry or plain text. It reports taps only
 * through broadcasts with action NEW_GCM that carry an openImage, clickGruppenChat or
 * sendErrorAgain extra. Profile pictures come from the Message itself, then from a JPEG cache
 * under Chatro/pbild on external storage, then from the server, and a downloaded picture is stored
 * back into both. Because rows are recycled, every text, drawable, background and listener set for
 * one message must be reset for the next.
 */
package zenrero.chat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.Header;

public class AwesomeAdapter extends BaseAdapter {

    /**
     * The list is held by reference, so the adapter shows whatever the list's owner adds or
     * removes.
     */
    private ArrayList<Message> mMessages;
    private Context mContext;
    private Activity activity;

    /**
     * Set in every getView call before it is read. It tells later steps that this row shows a
     * smiley, so they leave its drawable, text and background alone; it carries no meaning between
     * calls.
     */
    private boolean smiley = false;

    public AwesomeAdapter(Context context, ArrayList<Message> messages, Activity activity) {
        this.activity = activity;
        mContext = context;
        mMessages = messages;

    }

    @Override
    public int getCount() {
        return mMessages.size();
    }

    @Override
    public Object getItem(int position) {
        return mMessages.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are list positions, so they shift when a message is inserted in front of others.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Message message = (Message) getItem(position);
        final ViewHolder holder;
        // A new row inflates sms_row and keeps its three views in a ViewHolder tag. A recycled row
        // reuses them and still shows the previous message's state until the steps below overwrite
        // it.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(mContext).inflate(R.layout.sms_row, parent, false);
            holder.message = (TextView) convertView.findViewById(R.id.message_text);
            holder.imgleft = (ImageView) convertView.findViewById(R.id.ImageView01);
            holder.mylayout = (LinearLayout) convertView.findViewById(R.id.mylayout);


            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // An attachment row shows the group name, or else the sender for incoming messages, or
        // else no text, next to the attachment icon. A tap broadcasts the image reference so the
        // host can open it.
        if (message.getImage() != null) {
            if (message.getGruppenChatVon() != null) {
                holder.message.setText(message.getGruppenChatVon());
            } else if (message.getVon() != null && !message.isMine) {
                holder.message.setText(message.getVon());

            } else {

                holder.message.setText(null);
            }

            holder.message.setCompoundDrawablesWithIntrinsicBounds(R.drawable.anhang, 0, 0, 0);
            holder.message.setBackgroundColor(0x00000000);
            holder.message.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    Intent intent2 = new Intent();
                    intent2.setAction("NEW_GCM");
                    intent2.putExtra("openImage", message.getImage());
                    activity.sendBroadcast(intent2);
                }

            });
        }


        String helpmessage;

        helpmessage = message.getMessage().toString();

        // A smiley row shows only the name and an icon, and a failed message never takes this
        // path. The checks are substring tests run in order, so a later match replaces an earlier
        // one. For #smi?10, the #smi?1 check first sets lachen and the #smi?10 check then sets rh.
        // Likewise #smi?20 first gets love and ends on sleep2.
        if (message.getImage() == null && helpmessage.contains("#smi?") && !message.getError()) {
            if (message.getGruppenChatVon() != null) {
                holder.message.setText(message.getGruppenChatVon());
            } else if (message.getVon() != null && !message.isMine) {
                holder.message.setText(message.getVon());

            } else {

                holder.message.setText(null);
            }
            if (helpmessage.contains("#smi?1")) {
                holder.message.setCompoundDrawablesWithIntrinsicBounds(R.drawable.lachen, 0, 0, 0);
            }
            if (helpmessage.contains("#smi?2")) {
                holder.message.setCompoundDrawablesWithIntrinsicBounds(R.drawable.love, 0, 0, 0);
            }
            if (helpmessage.contains("#smi?3")) {
                holder.message.setCompoundDrawablesWithIntrinsicBounds(R.drawable.freuen, 0, 0, 0);
            }
            if (helpmessage.contains("#smi?4")) {
                holder.message.setCompoundDrawablesWithIntrinsicBounds(R.drawable.hand, 0, 0, 0);
            }
            if (helpmessage.contains("#smi?5")) {
                holder.message.setCompoundDrawablesWithIntrinsicBounds(R.drawable.traurig, 0, 0, 0);
            }
            if (helpmessage.contains("#smi?6")) {
                holder.message.setCompoundDrawablesWithIntrinsicBounds(R.drawable.kiss, 0, 0, 0);
            }
            if (helpmessage.contains("#smi?7")) {
                holder.message.setCompoundDrawablesWithIntrinsicBounds(R.drawable.sleep, 0, 0, 0);
            }
            if (helpmessage.contains("#smi?8")) {
                holder.message.setCompoundDrawablesWithIntrinsicBounds(R.drawable.mh, 0, 0, 0);
            }
            if (helpmessage.contains("#smi?9")) {
                holder.message.setCompoundDrawablesWithIntrinsicBounds(R.drawable.schrei, 0, 0, 0);
            }
            if (helpmessage.contains("#smi?10")) {
                holder.message.setCompoundDrawablesWithIntrinsicBounds(R.drawable.rh, 0, 0, 0);
            }
            if (helpmessage.contains("#smi?11")) {
                holder.message.setCompoundDrawablesWithIntrinsicBounds(R.drawable.wat, 0, 0, 0);
            }
            if (helpmessage.contains("#smi?12")) {
                holder.message.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ahh, 0, 0, 0);
            }
            if (helpmessage.contains("#smi?13")) {
                holder.message.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ahh2, 0, 0, 0);
            }
            if (helpmessage.contains("#smi?14")) {
                holder.message.setCompoundDrawablesWithIntrinsicBounds(R.drawable.heulen, 0, 0, 0);
            }
            if (helpmessage.contains("#smi?15")) {
                holder.message.setCompoundDrawablesWithIntrinsicBounds(R.drawable.zwinker, 0, 0, 0);
            }
            if (helpmessage.contains("#smi?16")) {
                holder.message.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ruhe, 0, 0, 0);
            }
            if (helpmessage.contains("#smi?17")) {
                holder.message.setCompoundDrawablesWithIntrinsicBounds(R.drawable.heulen2, 0, 0, 0);
            }
            if (helpmessage.contains("#smi?18")) {
                holder.message.setCompoundDrawablesWithIntrinsicBounds(R.drawable.bitte, 0, 0, 0);
            }
            if (helpmessage.contains("#smi?19")) {
                holder.message.setCompoundDrawablesWithIntrinsicBounds(R.drawable.cool, 0, 0, 0);
            }
            if (helpmessage.contains("#smi?20")) {
                holder.message.setCompoundDrawablesWithIntrinsicBounds(R.drawable.sleep2, 0, 0, 0);
            }
            holder.message.setBackgroundColor(0x00000000);
            smiley = true;

        } else {
            smiley = false;
        }
        // For a plain text row, the click listener and compound drawable left by a recycled row
        // are dropped before the message text is shown.
        if (message.getImage() == null) {
            holder.message.setOnClickListener(null);
            if (!smiley) {
                holder.message.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                holder.message.setText(message.getMessage());
            }
        }


        // A group chat row becomes clickable and broadcasts the group name; for a group attachment
        // this replaces the openImage listener set above.
        if (message.getGruppenChatVon() != null) {
            holder.message.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    Intent intent2 = new Intent();
                    intent2.setAction("NEW_GCM");
                    intent2.putExtra("clickGruppenChat", message.getGruppenChatVon());
                    activity.sendBroadcast(intent2);
                }

            });
        } else {
            if (message.getImage() == null) {
                holder.message.setOnClickListener(null);
            }
        }


        // A failed message gets a transparent background and a tap that resends it, replacing any
        // listener set above; smiley is always false here, since smiley rows exclude errors.
        if ((message.getError()) && !smiley) {

            holder.message.setBackgroundColor(0x00000000);
            holder.message.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    // The resent text is the piece between the first and second ''' markers: with
                    // limit 3, a'''hello'''b splits into [a, hello, b], so hello is sent.
                    String[] parts = message.getMessage().toString().split("'''", 3);

                    String nachricht = parts[1];


                    Intent intent2 = new Intent();
                    intent2.setAction("NEW_GCM");
                    intent2.putExtra("sendErrorAgain", nachricht);
                    activity.sendBroadcast(intent2);


                }

            });


        } else {
            // The listener is cleared only when no attachment or group listener was meant to stay.
            if (message.getImage() == null && message.getGruppenChatVon() == null) {
                holder.message.setOnClickListener(null);

            }
        }

        String profileName;

        // Group messages use the group name for the picture and others the sender; with no sender,
        // the concatenation yields the text null.
        if (message.getGruppenChatVon() != null) {
            profileName = message.getGruppenChatVon();
        } else {
            profileName = message.getVon() + "";
        }
        // The row keeps whose picture it shows now, so a late answer for a message that this
        // recycled row showed before leaves it alone.
        holder.imgleft.setTag(profileName);


        // Profile pictures are cached on external storage, otherwise loaded from the server
        if (message.getBitmap() == null) {


            // mkdir creates a single level, so Chatro has to exist before pbild can be created
            // inside it.
            File folder = new File(Environment.getExternalStorageDirectory(), "Chatro");
            if (!folder.exists()) {

                folder.mkdir();

            }

            File photoFile2 = new File(Environment.getExternalStorageDirectory() + File.separator + "Chatro", "pbild");
            if (!photoFile2.exists()) {
                photoFile2.mkdir();

            }

            // The cache file is named after profileName, which comes from message data. If the
            // resolved path falls outside pbild, the cached file is not read here and no download
            // is written to it.
            final String filename = photoFile2 + File.separator + profileName + ".jpg";
            File helpfile = new File(filename);
            final boolean inFolder = isInsideFolder(photoFile2, helpfile);

            if (inFolder && helpfile.exists()) {

                // decodeFile returns null when the file cannot be decoded. That null is stored and
                // shown, so getBitmap stays null and the next getView tries again.
                Bitmap b = BitmapFactory.decodeFile(filename);

                message.setBitmap(b);

                holder.imgleft.setImageBitmap(b);

            } else {
                // Only a message still flagged as first load starts a download, with the
                // placeholder shown meanwhile. A failed download clears the flag, so later redraws
                // show the placeholder without asking the server again.
                if (message.isFirstload()) {
                    holder.imgleft.setImageResource(R.drawable.no);

                    AsyncHttpClient client = new AsyncHttpClient();

                    // The millisecond timestamp makes each URL different, so an HTTP cache cannot
                    // answer with an older picture.
                    String timestamp = System.currentTimeMillis() + "";

                    client.get("http://" + Conf.servername + "/smartphone/Profilbild/small/" + profileName + ".jpg?a=" + timestamp, null, new AsyncHttpResponseHandler() {
                        // When the response returned by REST has Http
                        // response code '200'
                        @Override
                        public void onSuccess(int statusCode, Header[] headers,
                                              byte[] responseBody) {
                            Bitmap image = BitmapFactory.decodeByteArray(
                                    responseBody, 0, responseBody.length);

                            // Once the bitmap is stored in the message, later getView calls take
                            // the last branch below and skip both cache and network.
                            message.setBitmap(image);

                            if (profileName.equals(holder.imgleft.getTag())) {
                                holder.imgleft.setImageBitmap(image);
                            }

                            // Nothing is written when the path lies outside pbild or the bytes did
                            // not decode.
                            if (!inFolder || image == null) {
                                return;
                            }

                            FileOutputStream out = null;

                            try {
                                // The downloaded picture is re-encoded as JPEG at quality 90. A
                                // write error is only logged, and the stream is closed in finally
                                // either way.
                                out = new FileOutputStream(filename);
                                image.compress(Bitmap.CompressFormat.JPEG,
                                        90, out);
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                try {
                                    if (out != null) {
                                        out.close();
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        // When the response returned by REST has Http
                        // response code other than '200' such as '404',
                        // '500' or '403' etc
                        @Override
                        public void onFailure(int statusCode, Header[] headers,
                                              byte[] responseBody, Throwable error) {
                            if (profileName.equals(holder.imgleft.getTag())) {
                                holder.imgleft.setImageResource(R.drawable.no);
                            }
                            message.setFirstload(false);


                        }
                    });

                } else {
                    holder.imgleft.setImageResource(R.drawable.no);
                }

            }
        } else {
            holder.imgleft.setImageBitmap(message.getBitmap());
        }


        // The text view's layout params are changed in place; they are set back on the view only
        // for normal rows.
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) holder.message.getLayoutParams();

        // Status messages are centered, with no bubble and no picture.
        if (message.isStatusMessage()) {
            holder.message.setBackgroundDrawable(null);

            lp.gravity = Gravity.CENTER;

            holder.mylayout.setGravity(Gravity.CENTER);
            holder.imgleft.setVisibility(View.GONE);
        } else {
            // Own messages go right without a picture, and others go left with one. The green or
            // orange bubble goes only on plain text rows, because smiley, attachment and error
            // rows were given a transparent background above.
            if (message.isMine()) {

                if (!smiley && message.getImage() == null && !message.getError()) {
                    holder.message.setBackgroundResource(R.drawable.speech_bubble_green);
                }


                holder.mylayout.setGravity(Gravity.RIGHT);
                holder.imgleft.setVisibility(View.GONE);
            } else {

                if (!smiley && message.getImage() == null && !message.getError()) {
                    holder.message.setBackgroundResource(R.drawable.speech_bubble_orange);
                }

                holder.imgleft.setVisibility(View.VISIBLE);

                holder.mylayout.setGravity(Gravity.LEFT);
            }

            holder.message.setLayoutParams(lp);
        }
        return convertView;
    }

    /**
     * Compares canonical paths, which resolve .. and symbolic links. The added separator keeps a
     * sibling such as pbild2 from passing the prefix test for pbild. Example: profileName ../x
     * resolves to Chatro/x.jpg, which is outside pbild, so the result is false. An IOException
     * also counts as outside.
     */
    private static boolean isInsideFolder(File folder, File file) {
        try {
            String base = folder.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Holds the views found once per inflated row and is kept in the row's tag, so recycled rows
     * skip findViewById.
     */
    private static class ViewHolder {
        TextView message;
        ImageView imgleft;
        LinearLayout mylayout;

    }

}
