/*
 * Binds a list of UsersItem rows into item_dialog views, with bounds-checked get and set, a
 * forward substring search and whole-list clearing. getView reuses row views through
 * MessageListHolder, so it first resets every style it may change and then applies per-item rules.
 * Those rules set a name suffix and subtitle, and an avatar that is a letter drawable, a fixed
 * resource or a remote photo loaded through the shared Glide request. They also set unread and
 * doubt counters, highlight colors for clip rows, and special layouts for rows whose mobile number
 * is a marker value.
 */
package com.ib.chat;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.ib.textdrawable.TextDrawable;
import com.ib.textdrawable.util.ColorGenerator;
import com.galdenex.DoubtGanga.R;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;

public class ChatDialogListAdapter extends ArrayAdapter<UsersItem> {

    /**
     * The same list object is handed to ArrayAdapter in the constructor, so changes made through
     * this field alter what the superclass counts and returns.
     */
    private List<UsersItem> mMessagesList;
    private Context mContext;
    private HashMap<String, Integer> textDrawables = new HashMap<>();

    /**
     * Builds round, bold, upper-case letter avatars; it is configured once and reused for each
     * row.
     */
    private TextDrawable.IBuilder mDrawableBuilder;
    private ColorGenerator mColorGenerator = ColorGenerator.MATERIAL;
    private RequestBuilder<Drawable> thumbRequest;
    Activity activity;

    public ChatDialogListAdapter(Context context, List<UsersItem> messagesList, Activity activity) {
        super(context, android.R.layout.simple_list_item_1, messagesList);
        this.mContext = context;
        this.mMessagesList = messagesList;
        this.activity = activity;
        mDrawableBuilder = TextDrawable.builder()
                .beginConfig()
                .bold()
                .toUpperCase()
                .endConfig()
                .round();

        // One request template serves every image in this adapter: full disk caching, the user
        // placeholder while loading, and decoding capped at 150 px. Each load call starts a new
        // request from it.
        thumbRequest = Glide.with(mContext).asDrawable().apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.ALL)
                .placeholder(R.drawable.placeholder_user).override(150))
                .transition(DrawableTransitionOptions.withCrossFade());

    }

    /**
     * Returns null instead of throwing for an index outside 0..size-1, e.g. get(-1) or get(size).
     */
    public UsersItem get(int position){
        if(position < mMessagesList.size() && position > -1)
            return mMessagesList.get(position);
        else
            return null;
    }

    /**
     * Out-of-range positions are ignored without notifying; a valid one replaces the item and
     * refreshes the list.
     */
    public void set(int position, UsersItem chatMessage){
        if(position < mMessagesList.size() && position > -1){
            mMessagesList.set(position, chatMessage);
            notifyChange();
        }
    }
    
    /**
     * Scans forward from pStart and returns the first index whose upper-cased name contains the
     * upper-cased search text, or whose roll number, as text, occurs inside the search text;
     * returns -1 if none. Example: search "ra" matches name "Kiran", and search "1042" matches
     * roll number 42. Passing found+1 as pStart finds the next match; pStart must not be negative.
     */
    public int SearchUser(String Search, int pStart)
    {
        int found= -1;
        for(int i = pStart; i < mMessagesList.size(); i++){
            UsersItem u = mMessagesList.get(i);
            String Name = u.getUserName().toUpperCase();
            if((Name.indexOf(Search.toUpperCase()) > -1) || (Search.indexOf(""+ u.getRollNo()) > -1)) {
                found = i;
                break;
            }
        }
        return found;
    }

    public void removeAll(){

        mMessagesList.clear();
        notifyChange();
    }

    /**
     * Appends without notifying, so call notifyChange afterwards for the list to redraw.
     */
    @Override
    public void add(UsersItem chatMessage){
        mMessagesList.add(chatMessage);
    }

    public void notifyChange(){
        notifyDataSetChanged();
    }

    /**
     * Treats a null list as empty.
     */
    public int getItemCount() {
        return mMessagesList == null ? 0 : mMessagesList.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Inflates only when the list offers no recycled row; otherwise the holder stored in the
        // tag saves repeated findViewById calls.
        MessageListHolder holder = null;
        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(R.layout.item_dialog, parent, false);
            holder = new MessageListHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (MessageListHolder) convertView.getTag();
        }
        UsersItem chatMessage = mMessagesList.get(position);
        String extra = "";
        // A subject code of exactly 999 marks a clip row. A branch of two or more characters is
        // shown only for codes below 999, e.g. branch "CS" with code 12 gives "Name (CS)".
        boolean forClip = false;
        if(chatMessage.getBranch().length() > 1 && chatMessage.getSubjectCode() < 999)
            extra = " (" + chatMessage.getBranch() + ")";
        else if(chatMessage.getSubjectCode() == 999) {
            extra = "'s (Motivational Clip)";
            forClip = true;
        }

        String lastMessage = "";
        // The subtitle is the course when it has more than one character, and always the course
        // for clip rows, where an empty course falls back to the user title. Otherwise the user
        // title is used.
        if(chatMessage.getCourse().length() > 1 || forClip) {
            lastMessage = chatMessage.getCourse();
            if(lastMessage.isEmpty() && forClip)
                lastMessage = chatMessage.getUserTitle();
        }else {
            lastMessage = chatMessage.getUserTitle();
        }
        // Only text containing +, % or & is URL-decoded as UTF-8 (so + becomes a space); the
        // bracketed placeholders are then turned back into & and a comma. If decoding throws, the
        // text is shown as it was.
        if(lastMessage.indexOf("+") > -1 || lastMessage.indexOf("%") > -1 || lastMessage.indexOf("&") > -1) {
            try {
                lastMessage = URLDecoder.decode(lastMessage, "UTF-8");
                lastMessage = lastMessage.replace("[amp]", "&");
                lastMessage = lastMessage.replace("[coma]", ",");
            }catch (Exception ex){

            }
        }
        // Resets backgrounds, gravity and visibility first, because a recycled row may still carry
        // the highlight or centered layout of the item it showed before.
        holder.lastMessageTextView.setBackgroundColor(Color.WHITE);
        holder.nameTextView.setBackgroundColor(Color.WHITE);
        holder.nameTextView.setGravity(Gravity.LEFT);
        holder.nameTextView.setVisibility(View.VISIBLE);
        String name = chatMessage.getUserName();
        String str = "";
        // A letter is taken only when the trimmed name has at least two characters; otherwise no
        // letter drawable is built and drawable stays null.
        if(name.trim().length() > 1)
            str = name.trim().toLowerCase().substring(0, 1);
        holder.nameTextView.setText(name + extra);
        String url = "" + chatMessage.getAvatarImageUrl();
        if(url == null)
            url = "";
        TextDrawable drawable = null;
        if(!str.isEmpty()) {
            int color = mColorGenerator.getColor(name);
            drawable = mDrawableBuilder.build(str, color);
        }
        holder.avatarImageView.setVisibility(View.VISIBLE);
        // With a photo path, user types 1 and 6 still get the letter avatar when one exists, and
        // other types load the photo by appending the path to the fixed photo base URL. Without a
        // path, clip rows get a fixed image and the rest get the letter drawable, which may be
        // null and then clears the recycled image.
        if(!url.isEmpty()) {
            if(drawable != null && (chatMessage.getUserType() == 1 || chatMessage.getUserType() == 6)) {
                holder.avatarImageView.setImageDrawable(drawable);
                holder.avatarImageView.setBackgroundColor(Color.TRANSPARENT);
            }else {
                thumbRequest.load("http://photos.example/photos/" + url).into(holder.avatarImageView);
            }
        }else if(forClip)
        {
            holder.avatarImageView.setImageResource(R.drawable.l003c);
        }
        else {
            holder.avatarImageView.setImageDrawable(drawable);
            holder.avatarImageView.setBackgroundColor(Color.TRANSPARENT);
        }

        long count = chatMessage.getTotalUnread();
        // INVISIBLE rather than GONE keeps the badge's space, so the row layout does not shift
        // between items.
        if(count > 0){
            holder.unreadMessagesTextView.setText(""+count);
            holder.unreadMessagesTextView.setVisibility(View.VISIBLE);
        }else
            holder.unreadMessagesTextView.setVisibility(View.INVISIBLE);

        if(forClip)
        {
            // A cleared value of 2 and any other non-zero value give two different highlight
            // colors on the name and subtitle; 0 keeps the white reset applied above.
            long c = chatMessage.getCleared();
            if(c == 2)
            {
                int color = Color.parseColor("#FFFF00");
                holder.nameTextView.setBackgroundColor(color);
                holder.lastMessageTextView.setBackgroundColor(color);
            }
            else if(c != 0)
            {
                int color = Color.parseColor("#7FFF00");
                holder.nameTextView.setBackgroundColor(color);
                holder.lastMessageTextView.setBackgroundColor(color);
            }
        }

        if(chatMessage.getTotalDoubts() > 0)
        {
            holder.unreadMessagesTextView2.setVisibility(View.VISIBLE);
            holder.unreadMessagesTextView2.setText(""+ chatMessage.getTotalDoubts());
        }
        else
        {
            holder.unreadMessagesTextView2.setVisibility(View.INVISIBLE);
        }

        holder.lastMessageTextView.setText(lastMessage);
        // Hidden by default so a recycled ad row does not show its image on a normal item.
        holder.adsImageView.setVisibility(View.GONE);
        // Mobile numbers "-9", "-8" and "-7" switch the row to special layouts. "-9" and "-7" hide
        // the avatar and doubt count and center the name on gray or a fixed color. "-8" hides the
        // name, avatar and doubt count and shows an image loaded with the short message text as
        // its source.
        if(chatMessage.getMobileNo().equals("-9"))
        {
            holder.avatarImageView.setVisibility(View.INVISIBLE);
            holder.nameTextView.setBackgroundColor(Color.GRAY);
            holder.nameTextView.setGravity(Gravity.CENTER);
            holder.unreadMessagesTextView2.setVisibility(View.GONE);
        }else if(chatMessage.getMobileNo().equals("-8"))
        {
            holder.avatarImageView.setVisibility(View.INVISIBLE);
            holder.unreadMessagesTextView2.setVisibility(View.GONE);
            holder.nameTextView.setVisibility(View.GONE);
            holder.adsImageView.setVisibility(View.VISIBLE);
            thumbRequest.load(chatMessage.getShortMessage()).into(holder.adsImageView);;
        }
        else if(chatMessage.getMobileNo().equals("-7"))
        {
            holder.avatarImageView.setVisibility(View.INVISIBLE);
            holder.nameTextView.setBackgroundColor(Color.parseColor("#FF5F00"));
            holder.nameTextView.setGravity(Gravity.CENTER);
            holder.unreadMessagesTextView2.setVisibility(View.GONE);
        }

        return convertView;
    }

    /**
     * Caches the row's child views; one is created per inflated row and kept in its tag.
     */
    class MessageListHolder {
        public RoundedImageView avatarImageView;
        public TextView nameTextView;
        public TextView lastMessageTextView;
        public TextView unreadMessagesTextView, unreadMessagesTextView2;
        public ImageView adsImageView;


        MessageListHolder(View convertView) {
            avatarImageView = convertView.findViewById(R.id.avatar_imageview);
            nameTextView = convertView.findViewById(R.id.name_textview);
            lastMessageTextView = convertView.findViewById(R.id.last_message_textview);
            unreadMessagesTextView = convertView.findViewById(R.id.unread_messages_textview);
            unreadMessagesTextView2 = convertView.findViewById(R.id.unread_messages_textview2);
            adsImageView = convertView.findViewById(R.id.iv_image);
        }
    }
}
