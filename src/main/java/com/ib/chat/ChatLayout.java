/*
 * Sizes itself from its first three children. Width is the widest of the three, raised to at least
 * 80 px, plus 12.667 dp, then raised to at least 100 px; height is the sum of their three heights.
 * With fewer than three children, the normal RelativeLayout measurement stands.
 */
package com.ib.chat;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.RelativeLayout;

public class ChatLayout extends RelativeLayout {

    public ChatLayout(Context context) {
        super(context);
    }

    public ChatLayout(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
    }

    public ChatLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if(getChildCount() < 3)
            return;

        View child0 = getChildAt(0);
        int width1 = child0.getMeasuredWidth();
        int height1 = child0.getMeasuredHeight();

        View child = getChildAt(1);
        int w = child.getMeasuredWidth();

        if(w > width1)
            width1 = w;
        int height2 = child.getMeasuredHeight();


        child = getChildAt(2);
        int height3 = child.getMeasuredHeight();
        w = child.getMeasuredWidth();

        if(w > width1)
            width1 = w;

        if(width1 < 80)
            width1 = 80;


        // Example at densityDpi 320: widths 50, 60 and 40 give 60, raised to 80, plus 25.33 px
        // gives 105 after truncation.
        width1 = (int)(width1 + convertDpToPixel(12.667f,this.getContext()));

        if(width1 < 100)
            width1 = 100;

        setMeasuredDimension(width1, height3 + height2 + height1);
    }

    /**
     * Scales by densityDpi over the 160 dpi baseline, so 1 dp is 2 px at 320 dpi.
     */
    public static float convertDpToPixel(float dp, Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        return dp * ((float)metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT);
    }

}
