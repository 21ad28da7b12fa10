package com.ib.writer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

/**
 * Transparent writing board over an optional image. While writing is on, each touch is drawn and
 * sent to the handler (what 0) as a stroke event: "D<x>,<y>" starts a stroke, "M<x>,<y>" draws a
 * line to the point, and "CLEAR" when the board is cleared. decode replays one stroke event.
 */
public class CanvasView extends View {
    private final Handler handler;
    private final Path path = new Path();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Bitmap image;
    private boolean scaled;
    private boolean canWrite;
    private int viewWidth, viewHeight;

    public CanvasView(Context context, Handler handler) {
        super(context);
        this.handler = handler;
        paint.setColor(Color.RED);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
    }

    /**
     * scaled fits the image into the size given by setViewDime; otherwise it is drawn 1:1 at the
     * top left.
     */
    public void setImage(Bitmap bm, boolean scaled) {
        image = bm;
        scaledImage(scaled);
    }

    public void scaledImage(boolean scaled) {
        this.scaled = scaled;
        invalidate();
    }

    public void setViewDime(int width, int height) {
        viewWidth = width;
        viewHeight = height;
        invalidate();
    }

    public void initCanvas(boolean clear) {
        if (clear) path.reset();
        invalidate();
    }

    public void Clear() {
        path.reset();
        invalidate();
        if (canWrite) handler.obtainMessage(0, "CLEAR").sendToTarget();
    }

    public void setCanWrite(boolean write) {
        canWrite = write;
    }

    public void decode(String event) {
        try {
            event = event.trim();
            String[] xy = event.substring(1).split(",");
            float x = Float.parseFloat(xy[0]), y = Float.parseFloat(xy[1]);
            if (event.startsWith("D")) path.moveTo(x, y);
            else if (event.startsWith("M")) path.lineTo(x, y);
        } catch (Exception e) {
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!canWrite) return false;
        String stroke;
        if (event.getAction() == MotionEvent.ACTION_DOWN) stroke = "D";
        else if (event.getAction() == MotionEvent.ACTION_MOVE) stroke = "M";
        else return true;
        stroke += (int) event.getX() + "," + (int) event.getY();
        decode(stroke);
        invalidate();
        handler.obtainMessage(0, stroke).sendToTarget();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (image != null) {
            if (scaled) {
                float scale = Math.min((float) (viewWidth > 0 ? viewWidth : getWidth()) / image.getWidth(),
                        (float) (viewHeight > 0 ? viewHeight : getHeight()) / image.getHeight());
                canvas.drawBitmap(image, null, new RectF(0, 0, image.getWidth() * scale, image.getHeight() * scale), null);
            } else canvas.drawBitmap(image, 0, 0, null);
        }
        canvas.drawPath(path, paint);
    }
}
