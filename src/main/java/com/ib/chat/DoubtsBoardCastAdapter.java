/*
 * Feeds a ListView with one row for each broadcast doubt message in a list that the caller owns
 * and this adapter changes in place. getView inflates a row or reuses one, resets it, decodes the
 * message text, and picks a remote image, a local file or an attachment icon. It then sets a
 * status tick, a "Solution" label with the conversation count, and the time. The mutators change
 * the message at a position and call notifyDataSetChanged so the list redraws. getIndex turns a
 * message ID into that position first.
 */
package com.ib.chat;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.galdenex.DoubtGanga.R;

import java.io.File;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class DoubtsBoardCastAdapter  extends BaseAdapter {


    /**
     * The caller's list itself, not a copy, so clearing or adding here also changes the caller's
     * list.
     */
    private ArrayList<DoubtMessage> chatMessages;
    public int totVisibleCount=120;

    private Context context;
    private RequestBuilder<Drawable> fullRequest;
    private RequestBuilder<Drawable> thumbRequest;

    /**
     * Time of day, such as 14:05, shown on every row. The day format below is prepended only when
     * the message is not from today.
     */
    public static final SimpleDateFormat SIMPLE_DATE_FORMAT = new SimpleDateFormat("HH:mm");
    public static final SimpleDateFormat SIMPLE_DATE_FORMAT2 = new SimpleDateFormat("dd/MM/yyyy");
    /**
     * Thumbnails are resized to 320 by 320 pixels, because override with a single size sets both
     * width and height.
     */
    public static final int SQUARE_THUMB_SIZE = 320;

    public DoubtsBoardCastAdapter(ArrayList<DoubtMessage> chatMessages, Context context) {
        this.chatMessages = chatMessages;
        this.context = context;
        // Glide.with ties loads to this context's lifecycle. The thumbnail request is built once
        // and reused by each getView call; it skips the disk cache and cross-fades in.
        final RequestManager requestManager = Glide.with(this.context);
        fullRequest = requestManager.asDrawable()
                .apply(RequestOptions.centerCropTransform()
                        .placeholder(new ColorDrawable(Color.GRAY)));

        thumbRequest = requestManager.asDrawable()
                .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE)
                        .override(SQUARE_THUMB_SIZE))
                .transition(DrawableTransitionOptions.withCrossFade());



    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public int getItemViewType(int position) {
        return 1;
    }

    @Override
    public int getCount() {
        return chatMessages.size();
    }

    @Override
    public Object getItem(int position) {
        return chatMessages.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position serves as the ID, so IDs shift when rows are inserted or removed.
        return position;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        View v =  convertView;
        ViewHolderText2 viewHolder;



        DoubtMessage message = chatMessages.get(position);

        try
        {
            // A null convertView means no recycled row exists, so one is inflated and its child
            // views are cached in a holder via setTag, which spares later reuse the findViewById
            // calls.
            if (v == null)
            {
                v = LayoutInflater.from(this.context).inflate(R.layout.chat_user_broadcast, null, false);

                viewHolder = new ViewHolderText2();
                viewHolder.userTextView = (TextView)	v.findViewById(R.id.chat_company_reply_author);
                viewHolder.messageTextView = (TextView)	v.findViewById(R.id.message_text);
                viewHolder.ivImage = (ImageView)	v.findViewById(R.id.iv_image);
                viewHolder.timeTextView =      (TextView)v.findViewById(R.id.time_text);
                viewHolder.messageStatus =     (ImageView)v.findViewById(R.id.user_reply_status);
                viewHolder.ConvStatTextView = (TextView)v.findViewById(R.id.chat_convs);


                v.setTag(viewHolder);
            }
            else {
                viewHolder = (ViewHolderText2) v.getTag();
            }

            //fill values

            viewHolder.userTextView.setText("");
            // A recycled row still shows the previous message, so text and image are hidden and
            // any pending Glide load is cancelled first. Otherwise an image still loading for an
            // earlier position could land in this row.
            viewHolder.messageTextView.setVisibility(View.GONE);
            viewHolder.ivImage.setVisibility(View.GONE);
            Glide.with(context).clear(viewHolder.ivImage);

            String msgText=message.getMessageText();

            // text may arrive URL-encoded with placeholder tokens
            if (msgText.indexOf("+")>-1 || msgText.indexOf("%")>-1 || msgText.indexOf("&")>-1)
            {
                // URL decoding turns '+' into a space and %XX escapes into UTF-8 characters, then
                // the placeholder tokens are restored, so "a+b[coma]c" shows as "a b,c". Text
                // holding none of +, % or & skips this step and keeps its tokens as written. If
                // decode throws, as on a malformed % escape, msgText stays as received.
                try
                {
                    msgText = URLDecoder.decode(msgText, "UTF-8");
                    msgText = msgText.replace("[amp]", "&").replace("[coma]", ",");
                }catch (Exception e) {  }
            }






            // Empty text leaves the text view hidden from the reset above.
            if (msgText.length()>0)
            {
                viewHolder.messageTextView.setVisibility(View.VISIBLE);

                viewHolder.messageTextView.setText(msgText);
            }

            // An image message with a null URL is neither audio nor document, so its image view
            // stays hidden.
            if (message.getMessageType()==MessageType.IMAGE && message.imageUrl != null)
            {
                viewHolder.ivImage.setVisibility(View.VISIBLE);
                // The "http" prefix also matches https URLs. Any other value is treated as a local
                // file path, and a missing file shows the gallery icon instead.
                if (message.imageUrl.startsWith("http"))
                    thumbRequest.load(message.imageUrl)
                        .into(viewHolder.ivImage);
                else
                {
                    File file = new File(message.imageUrl);
                    if (file.exists()) {
                        thumbRequest.load(file)
                                .into(viewHolder.ivImage);
                    }
                    else
                    {
                        viewHolder.ivImage.setImageResource(R.drawable.attach_gallery);
                    }
                }
            }
            else if (message.getMessageType()==MessageType.AUDIO) {
                viewHolder.ivImage.setVisibility(View.VISIBLE);
                viewHolder.ivImage.setImageResource(R.drawable.attach_audio);
            }
            else if (message.getMessageType()==MessageType.DOCUMENT) {
                viewHolder.ivImage.setVisibility(View.VISIBLE);
                viewHolder.ivImage.setImageResource(R.drawable.attach_file);
            }

            //message status
            if (message.getMessageStatus()==Status.DELIVERED)
                viewHolder.messageStatus.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_double_tick));
            else if (message.getMessageStatus()==Status.SENT)
                viewHolder.messageStatus.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_single_tick));
            else if (message.getMessageStatus()==Status.FAILED)
                viewHolder.messageStatus.setImageDrawable(context.getResources().getDrawable(R.drawable.msg_warning));
            else
                viewHolder.messageStatus.setImageDrawable(null);

                viewHolder.userTextView.setVisibility(View.VISIBLE);

                // The doubt number follows "Solution : ", and the count gets a leading space, so 7
                // shows as " 7".
                viewHolder.userTextView.setText("Solution : "+message.getDoubtNo());

                int totConv = message.getTotalConversations();

                viewHolder.ConvStatTextView.setText(" " + totConv);



            // The two days are compared as dd/MM/yyyy strings. A message from today shows only
            // HH:mm, while an older one shows its day, a space, then the time.
            String now = SIMPLE_DATE_FORMAT2.format(new Date());
            String receivedTime = SIMPLE_DATE_FORMAT2.format(message.getMessageTime());
            String strDateInfo = now.equals(receivedTime) ? "" : receivedTime+" ";

            viewHolder.timeTextView.setText(strDateInfo+SIMPLE_DATE_FORMAT.format(message.getMessageTime()));

        }
        catch (Exception ex)
        {

            // Any exception while filling the row is only logged, and the possibly half-filled
            // view is still returned.
            ex.printStackTrace();
        }
        return v;
    }

    /**
     * Empties the shared list and redraws; any exception here is swallowed.
     */
    public void removeAll()
    {
       try
       {
        chatMessages.clear();
        notifyDataSetChanged();
       }catch (Exception e){}
    }


    /**
     * Appends without calling notifyDataSetChanged, so the new row appears only after a later call
     * that does, such as one of the setters below.
     */
    public void add(DoubtMessage object)
    {
        chatMessages.add(object);
    }


    /**
     * Linear search that returns the position of the first message with this ID, or -1 when none
     * matches. Callers must check for -1 before passing it to the setters, since get(-1) throws.
     */
    public int getIndex(long msgID)
    {
        int pos=-1;

        for(int i=0;i<chatMessages.size();i++)
        {
            if (chatMessages.get(i).messageID==msgID)
            {
                pos=i;
                break;
            }
        }

        return pos;
    }


    /**
     * Changes the message object in place and redraws; set only puts back the same reference. A
     * position outside the list throws IndexOutOfBoundsException.
     */
    public void setCleared(int pos, int doubtAction)
    {
        DoubtMessage message = chatMessages.get(pos);
        message.setDoubtAction(doubtAction);
        chatMessages.set(pos, message);
        notifyDataSetChanged();
    }

    public void setUnReadFlag(int pos, int un)
    {
        DoubtMessage message = chatMessages.get(pos);
        message.setUnreadFlags(un);
        chatMessages.set(pos, message);
        notifyDataSetChanged();
    }


    /**
     * A dNO of 0 or less keeps the existing doubt number, so a caller can change only the status.
     */
    public void setMsgStatus(int pos, Status msgStatus, int dNO)
    {
        DoubtMessage message = chatMessages.get(pos);
        message.setMessageStatus(msgStatus);
        if (dNO>0)
            message.setDoubtNo(dNO);
        chatMessages.set(pos, message);
        notifyDataSetChanged();
    }


    /**
     * Maps the numeric codes 0 to 6 onto Status values; for example, 4 becomes FAILED. Any other
     * code leaves the status unchanged but still redraws.
     */
    public void setMsgStatus(int pos, int msgStatus)
    {
        DoubtMessage message = chatMessages.get(pos);

        switch (msgStatus)
        {
            case 0:
                message.setMessageStatus(Status.SENT);
                break;
            case 1:
                message.setMessageStatus(Status.DELIVERED);

                break;
            case 2:
                message.setMessageStatus(Status.PENDING);

                break;
            case 3:
                message.setMessageStatus(Status.PENDINGATTACHMENT);

                break;
            case 4:
                message.setMessageStatus(Status.FAILED);

                break;
            case 5:
                message.setMessageStatus(Status.SENDING);

                break;
            case 6:
                message.setMessageStatus(Status.DOWNLOADING);

                break;

        }
        chatMessages.set(pos, message);
        notifyDataSetChanged();
    }



    /**
     * Caches a row's child views so a recycled row needs no lookups.
     */
    private class ViewHolderText2{
        public TextView userTextView, messageTextView,timeTextView,ConvStatTextView;
        public ImageView ivImage, messageStatus;
    }


    /**
     * Maps the sizes 75 to 1024, including the thumbnail size, to one-letter keys. The static
     * block copies the keys into a list sorted ascending: 75, 100, 150, 240, 320, 640, 1024.
     */
    private static final SparseArray<String> EDGE_TO_SIZE_KEY = new SparseArray<String>() {{
        put(75, "s");
        put(100, "t");
        put(150, "q");
        put(240, "m");
        put(SQUARE_THUMB_SIZE, "n");
        put(640, "z");
        put(1024, "b");
    }};

    private static final List<Integer> SORTED_SIZE_KEYS = new ArrayList<Integer>(EDGE_TO_SIZE_KEY.size());

    static {
        for (int i = 0; i < EDGE_TO_SIZE_KEY.size(); ++i) {
            SORTED_SIZE_KEYS.add(EDGE_TO_SIZE_KEY.keyAt(i));
        }

        Collections.sort(SORTED_SIZE_KEYS);
    }
}
