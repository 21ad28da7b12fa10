/*
 * Binds ChatMessage items to two row layouts, one for messages from others and one for the user's
 * own. The layout is picked through getItemViewType from the message's user-type ordinal, so
 * ListView only recycles a row into the same kind. getView fills in the text, a Glide thumbnail
 * from a URL or local file, an audio icon, a label built from message, reply and doubt ids, and a
 * day-aware timestamp. On own messages it also sets a delivery-status icon. The mutators take a
 * list index, usually from getIndex, change one field and call notifyDataSetChanged so visible
 * rows are rebound.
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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class ChatListAdapter extends BaseAdapter {
    public static final int SQUARE_THUMB_SIZE = 320;
    /**
     * Shared formatters: one gives the time of day, the other the day, used both to compare a
     * message with today and as a prefix for older messages.
     */
    public static final SimpleDateFormat SIMPLE_DATE_FORMAT = new SimpleDateFormat("HH:mm");
    public static final SimpleDateFormat SIMPLE_DATE_FORMAT2 = new SimpleDateFormat("dd/MM/yyyy");
    /**
     * Maps an edge length in pixels to a one-letter size key.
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
    private static final List<Integer> SORTED_SIZE_KEYS = new ArrayList<>(EDGE_TO_SIZE_KEY.size());

    static {
        // Collects the edge lengths in ascending order: 75, 100, 150, 240, 320, 640, 1024.
        for (int i = 0; i < EDGE_TO_SIZE_KEY.size(); i++) {
            SORTED_SIZE_KEYS.add(EDGE_TO_SIZE_KEY.keyAt(i));
        }
        Collections.sort(SORTED_SIZE_KEYS);
    }

    private ArrayList<ChatMessage> chatMessages;
    private Context context;
    private RequestBuilder<Drawable> fullRequest;
    private RequestBuilder<Drawable> thumbRequest;
    public int totVisibleCount = 120;

    public ChatListAdapter(ArrayList<ChatMessage> chatMessages, Context context) {
        this.chatMessages = chatMessages;
        this.context = context;

        RequestManager glide = Glide.with(this.context);

        // Center-cropped request that shows a gray placeholder while loading.
        this.fullRequest = glide.asDrawable()
                .apply(RequestOptions.centerCropTransform()
                        .placeholder(new ColorDrawable(
                                Color.GRAY)));

        // Thumbnail request: caches the source data on disk, decodes at most SQUARE_THUMB_SIZE
        // (320) px and cross-fades in. Each load call builds a new request from it.
        this.thumbRequest = glide.asDrawable()
                .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.DATA)
                        .override(SQUARE_THUMB_SIZE))
                .transition(DrawableTransitionOptions.withCrossFade());
    }

    @Override
    public int getCount() {
        return this.chatMessages.size();
    }

    @Override
    public Object getItem(int position) {

        return this.chatMessages.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift when messages are inserted before an item.
        return position;
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {

        ChatMessage chatMessage = this.chatMessages.get(position);
        try {
            ViewHolderText1 holder1;

            ViewHolderText2 holder2;
            // Messages whose user type is OTHER use chat_user1_item and SELF uses chat_user2_item;
            // any other type leaves v as it was passed in.
            if (chatMessage.getUserType() == UserType.OTHER) {

                    if (v == null) {
                        v = LayoutInflater.from(context).inflate(R.layout.chat_user1_item, null,false);
                        holder1 = new ViewHolderText1();
                        holder1.userTextView = (TextView) v.findViewById(R.id.chat_company_reply_author);
                        holder1.messageTextView = (TextView) v.findViewById(R.id.message_text);
                        holder1.ivImage = v.findViewById(R.id.iv_image);
                        holder1.timeTextView = (TextView) v.findViewById(R.id.time_text);
                        v.setTag(holder1);
                    } else
                        holder1 = (ViewHolderText1) v.getTag();


                    // Hides the optional parts and clears any pending or shown Glide image first.
                    // A recycled row may still hold the previous message's text, image, or a load
                    // that would otherwise finish into it.
                    holder1.userTextView.setText("");
                    holder1.messageTextView.setVisibility(View.GONE);
                    holder1.ivImage.setVisibility(View.GONE);
                    Glide.with(context).clear(holder1.ivImage);
                    // For these rows, text is shown only when it is non-empty.
                    if (chatMessage.getMessageType() == MessageType.TEXT && chatMessage.getMessageText().length() > 0) {
                        holder1.messageTextView.setVisibility(View.VISIBLE);
                        holder1.messageTextView.setText(chatMessage.getMessageText());
                    }
                    if (chatMessage.getMessageType() == MessageType.IMAGE) {
                        holder1.ivImage.setVisibility(View.VISIBLE);

                        if (chatMessage.imageUrl != null)
                        {
                            // URLs starting with http are loaded remotely, and anything else is
                            // taken as a local file path. A null URL leaves the image view visible
                            // but empty.
                            if (chatMessage.imageUrl.startsWith("http"))
                            {
                                thumbRequest.load(chatMessage.imageUrl).into(holder1.ivImage);
                            }
                            else
                            {
                                File f = new File(chatMessage.imageUrl);
                                thumbRequest.load(f).into(holder1.ivImage);
                            }
                        }
                    }
                    if (chatMessage.getMessageType() == MessageType.AUDIO) {
                        holder1.ivImage.setVisibility(View.VISIBLE);
                        holder1.ivImage.setImageResource(R.drawable.attach_audio);
                    }
                    if (chatMessage.getMessageType() == MessageType.VIDEO) {

                    }
                    holder1.userTextView.setVisibility(View.VISIBLE);
                    // Label priority: a reply id gives "Reply:id". Otherwise the label is the
                    // message id, with the doubt number appended when refID is positive; e.g.
                    // messageID 15 and refID 3 give "Message:15,Doubt No:3".
                    if (chatMessage.getReplyOfID() > 0)
                    {
                        holder1.userTextView.setText("Reply:" + chatMessage.getReplyOfID());
                    }
                    else
                        {
                            if (chatMessage.refID > 0) {
                                holder1.userTextView.setText("Message:" + chatMessage.messageID + ",Doubt No:" + chatMessage.refID);
                            } else
                                holder1.userTextView.setText("Message:" + chatMessage.messageID);
                    }

                    // Done messages get a fixed color, unfinished doubts and every non-text
                    // message get red, and plain text gets light gray.
                    if (chatMessage.IsDone()) {
                        // done
                        int color = Color.parseColor("#009900");
                        holder1.userTextView.setBackgroundColor(color);
                        holder1.userTextView.setTextColor(Color.WHITE);
                    } else if ((chatMessage.isDoubt == true) || (chatMessage.getMessageType() != MessageType.TEXT)) {
                        // not done
                        holder1.userTextView.setBackgroundColor(Color.RED);
                        holder1.userTextView.setTextColor(Color.WHITE);
                    } else {
                        holder1.userTextView.setBackgroundColor(Color.LTGRAY);
                    }
                    // The day prefix appears only when the message day differs from today's.
                    // Today's messages show just HH:mm, and older ones show the day and then the
                    // time.
                    String today = SIMPLE_DATE_FORMAT2.format(new Date());
                    String msgday = SIMPLE_DATE_FORMAT2.format(chatMessage.getMessageTime());
                    String pre = "";
                    if(!today.equals(msgday))
                        pre = msgday + " ";
                    holder1.timeTextView.setText(pre + "" + SIMPLE_DATE_FORMAT.format(chatMessage.getMessageTime()));
            } else if (chatMessage.getUserType() == UserType.SELF) {


                    if (v == null) {
                        v = LayoutInflater.from(context).inflate(R.layout.chat_user2_item, null, false);

                        holder2 = new ViewHolderText2();
                        holder2.userTextView = (TextView) v.findViewById(R.id.chat_company_reply_author);
                        holder2.messageTextView = (TextView) v.findViewById(R.id.message_text);
                        holder2.ivImage = (ImageView) v.findViewById(R.id.iv_image);
                        holder2.timeTextView = (TextView) v.findViewById(R.id.time_text);
                        holder2.messageStatus = (ImageView) v.findViewById(R.id.user_reply_status);
                        v.setTag(holder2);
                    } else
                        holder2 = (ViewHolderText2) v.getTag();

                    holder2.userTextView.setText("");
                    holder2.messageTextView.setVisibility(View.GONE);
                    holder2.ivImage.setVisibility(View.GONE);
                    Glide.with(context).clear(holder2.ivImage);

                    // Own text messages are shown even when empty; an image needs a non-null URL
                    // before its view is made visible.
                    if (chatMessage.getMessageType() == MessageType.TEXT) {
                        holder2.messageTextView.setVisibility(View.VISIBLE);
                        holder2.messageTextView.setText(chatMessage.getMessageText());
                    } else if (chatMessage.getMessageType() == MessageType.IMAGE && chatMessage.imageUrl != null) {
                        holder2.ivImage.setVisibility(View.VISIBLE);
                        if (chatMessage.imageUrl.startsWith("http"))
                        {
                            thumbRequest.load(chatMessage.imageUrl).into(holder2.ivImage);
                        }
                        else
                        {
                            File f = new File(chatMessage.imageUrl);
                                thumbRequest.load(f).into(holder2.ivImage);
                        }
                    } else if (chatMessage.getMessageType() == MessageType.AUDIO) {
                        holder2.ivImage.setVisibility(View.VISIBLE);
                        holder2.ivImage.setImageResource(R.drawable.attach_audio);
                    } else if (chatMessage.getMessageType() == MessageType.VIDEO) {

                    }
                    holder2.userTextView.setVisibility(View.VISIBLE);
                    // Label priority for own messages: reply id with a reply doubt number, then
                    // reply id alone, then reply doubt number alone, then message id with its
                    // doubt number if any. E.g. reply id 7 and reply ref 2 give
                    // "ReplyTo(message):7,doubt no:2".
                    if (chatMessage.getReplyOfID() > 0)
                    {
                        if (chatMessage.getReplyToRefID() > 0) {
                            holder2.userTextView.setText("ReplyTo(message):" + chatMessage.getReplyOfID() + ",doubt no:" + chatMessage.getReplyToRefID());
                        } else
                            holder2.userTextView.setText("ReplyTo(message):" + chatMessage.getReplyOfID());
                    }
                    else
                        {
                        if (chatMessage.getReplyToRefID() > 0) {
                            holder2.userTextView.setText("ReplyTo(doubt no):" + chatMessage.getReplyToRefID());
                        }
                        else
                        {
                            if (chatMessage.refID > 0) {
                                holder2.userTextView.setText("Message:" + chatMessage.messageID + ",Doubt No:" + chatMessage.refID);
                            } else
                                holder2.userTextView.setText("Message:" + chatMessage.messageID);
                        }
                    }

                    // Delivered shows a double tick, sent a single tick and failed a warning.
                    // Other statuses set no icon, which also clears any icon left on a recycled
                    // row.
                    if (chatMessage.getMessageStatus() == Status.DELIVERED) {
                        holder2.messageStatus.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_double_tick));
                    } else if (chatMessage.getMessageStatus() == Status.SENT) {
                        holder2.messageStatus.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_single_tick));
                    } else if (chatMessage.getMessageStatus() == Status.FAILED) {
                        holder2.messageStatus.setImageDrawable(context.getResources().getDrawable(R.drawable.msg_warning));
                    } else {
                        holder2.messageStatus.setImageDrawable(null);
                    }
                String today = SIMPLE_DATE_FORMAT2.format(new Date());
                String msgday = SIMPLE_DATE_FORMAT2.format(chatMessage.getMessageTime());
                String pre = "";
                if(!today.equals(msgday))
                    pre = msgday + " ";
                holder2.timeTextView.setText(pre + "" + SIMPLE_DATE_FORMAT.format(chatMessage.getMessageTime()));
            }

        } catch (Exception e) {
            // Any failure while binding is printed, and the row is returned as far as it was
            // filled.
            e.printStackTrace();
        }
        return v;
    }

    @Override
    public int getItemViewType(int position) {
        ChatMessage chatMessage = this.chatMessages.get(position);
        return chatMessage.getUserType().ordinal();
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    public void add(ChatMessage chatMessage) {
        this.chatMessages.add(chatMessage);
        notifyDataSetChanged();
    }

    /**
     * Linear search by messageID that returns the first matching position or -1. Callers pass the
     * result to the setters below, which throw on -1 through List.get.
     */
    public int getIndex(long id)
    {
        for(int i=0;i<this.chatMessages.size();i++)
        {
            long x = this.chatMessages.get(i).messageID;
            if(x == id)
                return i;
        }
        return -1;
    }
    /**
     * Each setter changes the message object in place, stores it back at its index and redraws the
     * list.
     */
    public void setUnReadFlag(int index, int flags) {
        ChatMessage message = this.chatMessages.get(index);
        message.setUnreadFlags(flags);
        this.chatMessages.set(index, message);
        notifyDataSetChanged();
    }

    public void setMsgStatus(int index, Status status) {
        ChatMessage message = this.chatMessages.get(index);
        message.setMessageStatus(status);
        this.chatMessages.set(index, message);
        notifyDataSetChanged();
    }

    public void setReplyDone(int index, boolean status) {
        ChatMessage message = this.chatMessages.get(index);
        message.setIsDone(true);
        this.chatMessages.set(index, message);
        notifyDataSetChanged();
    }
    /**
     * Maps numeric status codes 0-6 to Status in the order SENT, DELIVERED, PENDING,
     * PENDINGATTACHMENT, FAILED, SENDING, DOWNLOADING. E.g. 4 becomes FAILED, which getView shows
     * as the warning icon. The list is refreshed even when the code is unknown.
     */
    public void setMsgStatus(int index, int status) {
        Status v;
        ChatMessage message = this.chatMessages.get(index);
        switch (status)
        {
            case 0:
                v = Status.SENT;
                break;
            case 1:
                v = Status.DELIVERED;
                break;
            case 2:
                v = Status.PENDING;
                break;
            case 3:
                v = Status.PENDINGATTACHMENT;
                break;
            case 4:
                v = Status.FAILED;
                break;
            case 5:
                v = Status.SENDING;
                break;
            case 6:
                v = Status.DOWNLOADING;
                break;
            default:
                // unknown codes leave the status unchanged
                v = null;
        }

        if (v != null)
            message.setMessageStatus(v);
        this.chatMessages.set(index, message);
        notifyDataSetChanged();
    }
    /**
     * Row views for other users' messages, kept in the row's tag.
     */
    private class ViewHolderText1 {
        public TextView userTextView;
        public TextView messageTextView;
        public TextView timeTextView;
        public ImageView ivImage;
    }

    /**
     * Row views for the user's own messages, which add the delivery-status icon.
     */
    private class ViewHolderText2 {
        public TextView userTextView;
        public TextView messageTextView;
        public TextView timeTextView;
        public ImageView messageStatus;
        public ImageView ivImage;
    }
}
