/*
 * Binds a list of ConvMessage objects to an Android list view, with one row layout for messages
 * from others and another for the user's own messages. The adapter keeps the caller's list by
 * reference and reads it by position. add and the status and flag setters change that list, then
 * call notifyDataSetChanged so visible rows redraw. getView reuses rows through view holders
 * stored in each row's tag, resets a row's widgets before filling them, and loads image thumbnails
 * through one shared Glide request template. getIndex turns a message ID into the position that
 * the setters expect.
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

public class ConvListAdapter extends BaseAdapter {
    private ArrayList<ConvMessage> chatMessages;
    private Context context;
    /**
     * Used as the override size for thumbRequest and also as one key of EDGE_TO_SIZE_KEY.
     */
    public static final int SQUARE_THUMB_SIZE = 320;
    /**
     * Fills the map through an instance initializer of an anonymous SparseArray subclass. Each
     * edge value maps to a one-letter key.
     */
    private static final SparseArray<String> EDGE_TO_SIZE_KEY = new SparseArray<String>() {
        {
            put(75, "s");
            put(100, "t");
            put(150, "q");
            put(240, "m");
            put(SQUARE_THUMB_SIZE, "n");
            put(640, "z");
            put(1024, "b");
        }
    };
    /**
     * The static block fills this with every key of EDGE_TO_SIZE_KEY in ascending order: 75, 100,
     * 150, 240, 320, 640, 1024.
     */
    private static final List<Integer> SORTED_SIZE_KEYS = new ArrayList<Integer>(EDGE_TO_SIZE_KEY.size());
    static {
        for (int i = 0; i < EDGE_TO_SIZE_KEY.size(); i++) {
            SORTED_SIZE_KEYS.add(EDGE_TO_SIZE_KEY.keyAt(i));
        }
        Collections.sort(SORTED_SIZE_KEYS);
    }
    /**
     * Built once in the constructor and reused for every thumbnail load. It skips the disk cache,
     * resizes to SQUARE_THUMB_SIZE and cross-fades in.
     */
    private RequestBuilder<Drawable> thumbRequest;
    /**
     * Template with a center crop and a gray placeholder, built alongside thumbRequest.
     */
    private RequestBuilder<Drawable> fullRequest;
    /**
     * HH:mm gives the time on every row. dd/MM/yyyy serves both to compare a message's day with
     * today and as the date prefix. Both use the default locale and time zone.
     */
    public static final SimpleDateFormat SIMPLE_DATE_FORMAT = new SimpleDateFormat("HH:mm");
    public static final SimpleDateFormat SIMPLE_DATE_FORMAT2 = new SimpleDateFormat("dd/MM/yyyy");
    public int totVisibleCount=120;

    /**
     * Caches the views of a chat_user1_item row, used for messages whose user type is OTHER.
     */
    private class ViewHolderText1 {
        public TextView userTextView;
        public TextView messageTextView;
        public TextView timeTextView;
        public ImageView ivImage;
    }

    /**
     * Caches the views of a chat_user2_item row, used for SELF messages. It adds the delivery
     * status icon.
     */
    private class ViewHolderText2 {
        public TextView userTextView;
        public TextView messageTextView;
        public TextView timeTextView;
        public ImageView messageStatus;
        public ImageView ivImage;
    }

    /**
     * Both Glide templates come from the given context, and the list itself is kept by reference,
     * not copied.
     */
    public ConvListAdapter(ArrayList<ConvMessage> chatMessages, Context context) {
        this.chatMessages = chatMessages;
        this.context = context;
        RequestManager glide_instance = Glide.with(context);
        fullRequest = glide_instance
                .asDrawable()
                .apply(RequestOptions.centerCropTransform().placeholder(new ColorDrawable(Color.GRAY)));
        thumbRequest = glide_instance
                .asDrawable()
                .apply(RequestOptions
                        .diskCacheStrategyOf(DiskCacheStrategy.NONE)
                        .override(SQUARE_THUMB_SIZE)
                )
                .transition(DrawableTransitionOptions.withCrossFade());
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
        // The position doubles as the ID, so a row's ID shifts when items are inserted before it.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Two view types, one per row layout.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        ConvMessage chatMessage = chatMessages.get(position);
        // The UserType ordinal is the view type. ListView expects it to lie between 0 and
        // getViewTypeCount()-1, and it only recycles a row into a position of the same type. That
        // is what lets getView cast a recycled row's tag to the matching holder class.
        return chatMessage.getUserType().ordinal();
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        // Any exception while binding is caught, and whatever convertView holds at that point is
        // returned. A message whose user type is neither OTHER nor SELF skips both branches and
        // gets convertView back unchanged.
        try {
            ConvMessage chatMessage = chatMessages.get(position);
            if (chatMessage.getUserType() == UserType.OTHER) {
                ViewHolderText1 holder = null;
                if (convertView == null) {
                    LayoutInflater layoutInflater = LayoutInflater.from(context);
                    convertView = layoutInflater.inflate(R.layout.chat_user1_item, null, false);
                    holder = new ViewHolderText1();
                    holder.userTextView = (TextView) convertView.findViewById(R.id.chat_company_reply_author);
                    holder.messageTextView = (TextView) convertView.findViewById(R.id.message_text);
                    holder.ivImage = (ImageView) convertView.findViewById(R.id.iv_image);
                    holder.timeTextView = (TextView) convertView.findViewById(R.id.time_text);
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolderText1) convertView.getTag();
                }
                // Recycled holders keep the state of their previous row, so text and image are
                // hidden first and shown again only when needed, and an image still loading for
                // the previous row is cancelled.
                holder.userTextView.setVisibility(View.VISIBLE);
                // The "" prefix turns a null UserName into the text "null" instead of throwing.
                holder.userTextView.setText(""+chatMessage.UserName);
                holder.messageTextView.setVisibility(View.GONE);
                holder.ivImage.setVisibility(View.GONE);
                Glide.with(context).clear(holder.ivImage);
                String msgVal = chatMessage.getMessageText();
                // Only text containing +, % or & is URL-decoded, which turns + into a space and
                // %XX into characters. After that, the [amp] and [coma] markers become & and a
                // comma. For example, "a+b%2Cc" shows as "a b,c". If decoding throws, msgVal keeps
                // the raw text.
                if (msgVal.indexOf("+") > -1 || msgVal.indexOf("%") > -1 || msgVal.indexOf("&") > -1) {
                    try {
                        msgVal = URLDecoder.decode(msgVal, "UTF-8");
                        msgVal = msgVal.replace("[amp]", "&").replace("[coma]", ",");
                    } catch (Exception ex) {

                    }
                }
                // Empty text leaves the text view hidden, so an image-only row shows just the
                // image.
                if(msgVal.length()>0) {
                    holder.messageTextView.setVisibility(View.VISIBLE);
                    holder.messageTextView.setText(msgVal);
                }
                if (chatMessage.getMessageType() == MessageType.IMAGE) {
                    holder.ivImage.setVisibility(View.VISIBLE);
                    // A URL starting with http loads remotely, and anything else is treated as a
                    // local path. A missing file shows the gallery placeholder. A null imageUrl
                    // leaves the view visible but cleared.
                    if (chatMessage.imageUrl != null) {
                        if(chatMessage.imageUrl.startsWith("http"))
                            thumbRequest.load(chatMessage.imageUrl).into(holder.ivImage);
                        else{
                            File mFile=new File(chatMessage.imageUrl);
                            if( mFile.exists())
                                thumbRequest.load(mFile).into(holder.ivImage);
                            else
                                holder.ivImage.setImageResource(R.drawable.attach_gallery);
                        }
                    }
                }
                else if(chatMessage.getMessageType() == MessageType.AUDIO){
                    holder.ivImage.setVisibility(View.VISIBLE);
                    // An imageUrl containing ".bsd" picks the attach_audio_write icon. Any other
                    // value, or null, picks attach_audio.
                    if(chatMessage.imageUrl != null && chatMessage.imageUrl.indexOf(".bsd")>-1)
                        holder.ivImage.setImageResource(R.drawable.attach_audio_write);
                    else
                        holder.ivImage.setImageResource(R.drawable.attach_audio);
                }
                else if(chatMessage.getMessageType() == MessageType.DOCUMENT){
                    holder.ivImage.setVisibility(View.VISIBLE);
                    holder.ivImage.setImageResource(R.drawable.attach_file);
                }
                // Compares the dd/MM/yyyy strings for now and for the message time. When they
                // match, the message is from today and only HH:mm shows. A message from an earlier
                // day at 09:30 shows its date, a space, then 09:30.
                String formatedCurrentDate = SIMPLE_DATE_FORMAT2.format(new Date());
                String formatedDate = SIMPLE_DATE_FORMAT2.format(new Date(chatMessage.getMessageTime()));
                String dtDisp=formatedCurrentDate.equals(formatedDate)?"":formatedDate+" ";
                holder.timeTextView.setText(dtDisp + SIMPLE_DATE_FORMAT.format(new Date(chatMessage.getMessageTime())));

            } else if (chatMessage.getUserType() == UserType.SELF) {
                // SELF branch, which follows the same holder reuse and reset order as the OTHER
                // branch.
                ViewHolderText2 holder = null;
                if (convertView != null) {
                    holder = (ViewHolderText2) convertView.getTag();
                } else {
                    LayoutInflater layoutInflater = LayoutInflater.from(context);
                    convertView = layoutInflater.inflate(R.layout.chat_user2_item, null, false);

                    holder = new ViewHolderText2();
                    holder.userTextView = (TextView) convertView.findViewById(R.id.chat_company_reply_author);
                    holder.messageTextView = (TextView) convertView.findViewById(R.id.message_text);
                    holder.ivImage = (ImageView) convertView.findViewById(R.id.iv_image);
                    holder.timeTextView = (TextView) convertView.findViewById(R.id.time_text);
                    holder.messageStatus = (ImageView) convertView.findViewById(R.id.user_reply_status);
                    convertView.setTag(holder);
                }

                holder.userTextView.setText("");
                holder.messageTextView.setVisibility(View.GONE);
                holder.ivImage.setVisibility(View.GONE);
                Glide.with(context).clear(holder.ivImage);

                // Here only TEXT messages show text, and the text is shown without URL decoding.
                // In the OTHER branch, any non-empty text is shown whatever the type.
                if (chatMessage.getMessageType() == MessageType.TEXT) {
                    holder.messageTextView.setVisibility(View.VISIBLE);
                    holder.messageTextView.setText(chatMessage.getMessageText());
                } else if (chatMessage.getMessageType() == MessageType.IMAGE && chatMessage.imageUrl != null) {
                    holder.ivImage.setVisibility(View.VISIBLE);
                    if(chatMessage.imageUrl.startsWith("http"))
                        thumbRequest.load(chatMessage.imageUrl).into(holder.ivImage);
                    else{
                        File mFile=new File(chatMessage.imageUrl);
                        if( mFile.exists())
                            thumbRequest.load(mFile).into(holder.ivImage);
                        else
                            holder.ivImage.setImageResource(R.drawable.attach_gallery);
                    }
                } else if (chatMessage.getMessageType() == MessageType.AUDIO) {
                    holder.ivImage.setVisibility(View.VISIBLE);
                    if(chatMessage.imageUrl != null && chatMessage.imageUrl.indexOf(".bsd")>-1)
                        holder.ivImage.setImageResource(R.drawable.attach_audio_write);
                    else
                        holder.ivImage.setImageResource(R.drawable.attach_audio);
                } else if (chatMessage.getMessageType() == MessageType.DOCUMENT) {
                    holder.ivImage.setVisibility(View.VISIBLE);
                    holder.ivImage.setImageResource(R.drawable.attach_file);
                }

                // Only DELIVERED, SENT and FAILED set an icon. Other statuses show none.
                if(chatMessage.getMessageStatus()==Status.DELIVERED)
                    holder.messageStatus.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_double_tick));
                else if(chatMessage.getMessageStatus()==Status.SENT)
                    holder.messageStatus.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_single_tick));
                else if(chatMessage.getMessageStatus()==Status.FAILED)
                    holder.messageStatus.setImageDrawable(context.getResources().getDrawable(R.drawable.msg_warning));
                else
                    holder.messageStatus.setImageDrawable(null);

                holder.userTextView.setVisibility(View.VISIBLE);
                // Own rows show "# " followed by messageID in the author line, in place of a name.
                holder.userTextView.setText("# "+chatMessage.messageID);
                String formatedCurrentDate = SIMPLE_DATE_FORMAT2.format(new Date());
                String formatedDate = SIMPLE_DATE_FORMAT2.format(new Date(chatMessage.getMessageTime()));
                String dtDisp=formatedCurrentDate.equals(formatedDate)?"":formatedDate+" ";
                holder.timeTextView.setText(dtDisp+SIMPLE_DATE_FORMAT.format(new Date(chatMessage.getMessageTime())));
            }
        }
        catch (Exception ex){
        }

        return convertView;
    }

    /**
     * Scans linearly and returns the first position whose messageID equals sNo, or -1 when none
     * matches. Callers must check for -1 before passing the result to the setters below, since
     * they index the list directly.
     */
    public int getIndex(long sNo) {
        for (int i = 0; i < chatMessages.size(); i++)
            if (chatMessages.get(i).messageID == sNo) {
                return i;
            }
        return -1;
    }

    /**
     * Applies the mask through ConvMessage.setUnreadFlags, where a set bit means read. The set
     * call stores the same object back at the same index.
     */
    public void setUnReadFlag(int index, int unreadFlag) {
        ConvMessage chatMessage = chatMessages.get(index);
        chatMessage.setUnreadFlags(unreadFlag);
        chatMessages.set(index, chatMessage);
        notifyDataSetChanged();
    }

    /**
     * convID is applied only when positive, so 0 or a negative value keeps the message's current
     * ConvID.
     */
    public void setMsgStatus(int index, Status status,int convID) {
        ConvMessage chatMessage = chatMessages.get(index);
        chatMessage.setMessageStatus(status);
        if(convID>0)
            chatMessage.setConvID(convID);
        chatMessages.set(index, chatMessage);
        notifyDataSetChanged();
    }

    /**
     * Maps codes 0 to 6 onto Status values. For example, 1 becomes DELIVERED, which getView draws
     * as a double tick. Any other code leaves the status as it was but still triggers a redraw.
     */
    public void setMsgStatus(int index,int mStatus) {
        ConvMessage chatMessage = chatMessages.get(index);
        switch (mStatus) {
            case 0:
                chatMessage.setMessageStatus(Status.SENT);
                break;
            case 1:
                chatMessage.setMessageStatus(Status.DELIVERED);
                break;
            case 2:
                chatMessage.setMessageStatus(Status.PENDING);
                break;
            case 3:
                chatMessage.setMessageStatus(Status.PENDINGATTACHMENT);
                break;
            case 4:
                chatMessage.setMessageStatus(Status.FAILED);
                break;
            case 5:
                chatMessage.setMessageStatus(Status.SENDING);
                break;
            case 6:
                chatMessage.setMessageStatus(Status.DOWNLOADING);
                break;
        }
        chatMessages.set(index, chatMessage);
        notifyDataSetChanged();
    }

    /**
     * Appends to the list shared with the caller, so the caller's list grows too.
     */
    public void add(ConvMessage chatMessage) {
        chatMessages.add(chatMessage);
        notifyDataSetChanged();
    }
}
