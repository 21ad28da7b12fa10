/*
 * Backs a side-menu list whose rows are built from section-name strings, each shown with a
 * matching system icon. Rows are recycled through a view holder. Each bind resets the colours and
 * installs a touch listener that tints the row red while it is pressed. On release the listener
 * passes the section name to the OnClickMenu callback given to the constructor.
 */
package com.ib.chat;

import android.app.Activity;
import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galdenex.DoubtGanga.R;

import java.util.List;

public class MenuItemsAdapter extends BaseAdapter {
    private List<String> mSections;
    private Context mContext;
    private OnClickMenu mListener;

    /**
     * Static, so one value is shared by every adapter instance, and each new adapter overwrites it
     * with its own first section.
     */
    private static String lastSelectedSection;

    /**
     * Holds the title colour saved on press so it can be restored on release; there is one field
     * for the whole adapter, not one per row.
     */
    private int currentTextcolor;
    // Constructor
    public MenuItemsAdapter(Context c,List<String> mSections,OnClickMenu mListener) {
        mContext = c;
        this.mSections=mSections;
        this.mListener=mListener;
        // mSections.get(0) throws on an empty list, so the adapter needs at least one section.
        this.lastSelectedSection=mSections.get(0);
    }

    public int getCount() {
        return mSections.size();
    }

    public String getItem(int position) {
        return mSections.get(position);
    }

    /**
     * The position doubles as the id, so ids change whenever the list order changes.
     */
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView, parent);
    }

    public View getCustomView(int position, View convertView, ViewGroup parent) {

        View row = convertView;

        MenuItemHolder holder = null;

        if (row == null) {
            // The context must be an Activity here, because the cast fails for any other Context
            // whenever a new row has to be inflated.
            LayoutInflater inflater = ((Activity) mContext)
                    .getLayoutInflater();

            row = inflater.inflate(R.layout.left_menu_item, parent, false);

            holder = new MenuItemHolder(row);
            row.setTag(holder);
        } else {
            holder = (MenuItemHolder) row.getTag();
        }

        // Converts 8dp to pixels for the current screen, for example 16px at density 2.0, for use
        // as top and bottom padding.
        int pixelDefault = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, mContext.getResources().getDisplayMetrics());

        holder.position=position;
        // Only these six names set an icon and title; any other name leaves the row as inflated,
        // or as last bound if the row was recycled.
        if(mSections.get(position).equals("Search")){
            holder.mIconView.setImageResource(android.R.drawable.ic_menu_search);
            holder.mTitle.setText("Search");
            holder.mLayoutItem.setPadding(0,pixelDefault,0,pixelDefault);
        }else if(mSections.get(position).equals("Settings")){
            holder.mIconView.setImageResource(android.R.drawable.ic_menu_manage);
            holder.mTitle.setText("Settings");
            holder.mLayoutItem.setPadding(0,pixelDefault,0,pixelDefault);
        }else if(mSections.get(position).equals("Report")){
            holder.mIconView.setImageResource(android.R.drawable.ic_menu_info_details);
            holder.mTitle.setText("Report");
            holder.mLayoutItem.setPadding(0,pixelDefault,0,pixelDefault);
        }else if(mSections.get(position).equals("Filter")){
            holder.mIconView.setImageResource(android.R.drawable.ic_menu_edit);
            holder.mTitle.setText("Filter");
            holder.mLayoutItem.setPadding(0,pixelDefault,0,pixelDefault);
        }else if(mSections.get(position).equals("Subjects")){
            holder.mIconView.setImageResource(android.R.drawable.ic_menu_help);
            holder.mTitle.setText("Subjects");
            holder.mLayoutItem.setPadding(0,pixelDefault,0,pixelDefault);
        }else if(mSections.get(position).equals("Profile")){
            holder.mIconView.setImageResource(android.R.drawable.ic_menu_agenda);
            holder.mTitle.setText("Profile");
            holder.mLayoutItem.setPadding(0,pixelDefault,0,pixelDefault);
        }

            // Colours are reset on every bind so that a recycled row never keeps the red pressed
            // tint.
            holder.mTitle.setTextColor(mContext.getResources().getColor(R.color.primary_dark));
            holder.mIconView.setColorFilter(mContext.getResources().getColor(R.color.primary_dark));

        final MenuItemHolder holder1= holder;
        // A new listener replaces the old one on each bind, so the captured holder and position
        // always match the row's current item.
        holder.mLayoutItem.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getActionMasked()){
                    // Returning true on ACTION_DOWN is what lets the row receive the later UP or
                    // CANCEL events.
                    case MotionEvent.ACTION_DOWN:
                        currentTextcolor=holder1.mTitle.getCurrentTextColor();
                        holder1.mTitle.setTextColor(mContext.getResources().getColor(R.color.text_red));
                        holder1.mIconView.setColorFilter(mContext.getResources().getColor(R.color.text_red));
                        return true;
                    case MotionEvent.ACTION_CANCEL:
                        holder1.mTitle.setTextColor(currentTextcolor);
                        holder1.mIconView.setColorFilter(mContext.getResources().getColor(R.color.primary_dark));
                        return true;
                    // Release restores the colours and then reports this row's section name to the
                    // listener.
                    case MotionEvent.ACTION_UP:
                        holder1.mTitle.setTextColor(currentTextcolor);
                        holder1.mIconView.setColorFilter(mContext.getResources().getColor(R.color.primary_dark));
                        mListener.onClick(mSections.get(position));
                        return true;
                    default:
                        return false;
                }
            }
        });

        return row;
    }

    /**
     * Caches the row's child views so that recycled rows skip findViewById; it is stored as the
     * row's tag.
     */
    class MenuItemHolder {
        TextView mTitle;
        ImageView mIconView;
        LinearLayout mLayoutItem;
        View view;
        int position;
        public MenuItemHolder(View row) {
            mTitle = (TextView) row.findViewById(R.id.name_textview);
            mIconView = (ImageView) row.findViewById(R.id.avatar_imageview);
            mLayoutItem=(LinearLayout)row.findViewById(R.id.layoutItem);
            view=row;
        }
    }

    /**
     * Updates the static value that all adapter instances share.
     */
    public void setLastSelectedSection(String selectedSection){
        this.lastSelectedSection=selectedSection;
    }
}
