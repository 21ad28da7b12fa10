/*
 * Draws a filled oval or rectangle in the given colour with the text centred in white. The fluent
 * Builder records bold, uppercase and round flags, and build passes them and the text to the
 * constructor. The text size follows the bounds each time draw runs. An intrinsic size of -1 lets
 * the drawable take the view's size.
 */
package com.ib.textdrawable;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.graphics.drawable.shapes.RectShape;

/**
 * A tile of one colour (round or square) with the text centred on it in white.
 */
public class TextDrawable extends ShapeDrawable {
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final String text;

    private TextDrawable(Builder builder, String text, int color) {
        super(builder.round ? new OvalShape() : new RectShape());
        getPaint().setColor(color);
        // no size of its own: it fills the view it is set on
        setIntrinsicWidth(-1);
        setIntrinsicHeight(-1);
        // Uppercasing happens once, at build time, and draw reuses the stored result.
        this.text = builder.upperCase ? text.toUpperCase() : text;
        textPaint.setColor(Color.WHITE);
        textPaint.setFakeBoldText(builder.bold);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        Rect r = getBounds();
        // The text height is half the shorter side: 80x120 bounds give size 40.
        textPaint.setTextSize(Math.min(r.width(), r.height()) / 2f);
        // Ascent is negative and descent positive, so subtracting half their sum centres the
        // glyphs vertically. With ascent -30 and descent 8 the baseline falls 11 pixels below
        // centre.
        canvas.drawText(text, r.centerX(), r.centerY() - (textPaint.descent() + textPaint.ascent()) / 2, textPaint);
    }

    public static Builder builder() {
        return new Builder();
    }

    public interface IBuilder {
        TextDrawable build(String text, int color);
    }

    public static class Builder implements IBuilder {
        /**
         * All flags start false, giving a square, plain, unchanged-case tile.
         */
        private boolean bold, upperCase, round;

        public Builder beginConfig() {
            return this;
        }

        public Builder bold() {
            bold = true;
            return this;
        }

        public Builder toUpperCase() {
            upperCase = true;
            return this;
        }

        public Builder endConfig() {
            return this;
        }

        /**
         * Returns the narrower IBuilder, so after round() only build can follow.
         */
        public IBuilder round() {
            round = true;
            return this;
        }

        public TextDrawable build(String text, int color) {
            return new TextDrawable(this, text, color);
        }
    }
}
