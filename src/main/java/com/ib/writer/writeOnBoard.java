/*
 * Records drawing events from a CanvasView as a UTF-8 text log and replays such logs onto the
 * canvas. Each entry is an action string, optionally followed by a comma and the milliseconds
 * since the previous entry, and ends with "|". The handler given to the canvas passes message 0 to
 * write, which appends the entry to the log. getWrittings returns the log and starts a new one,
 * while processCommand parses a log and decodes each drawing entry with its recorded pause.
 */
package com.ib.writer;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import java.io.ByteArrayOutputStream;
import java.util.StringTokenizer;

public class writeOnBoard {
    RelativeLayout rlCanvasView;
    CanvasView canvasView;
    Context appcontext;
    RelativeLayout relativeLayout;
    /**
     * wbios holds the current log; wbios2 collects entries written while writelock is set, between
     * getWrittings setting it and clearWritings clearing it.
     */
    private ByteArrayOutputStream wbios = new ByteArrayOutputStream();
    private ByteArrayOutputStream wbios2 = new ByteArrayOutputStream();
    /**
     * Time of the last write or reset, from which each entry's delay is measured.
     */
    long start = 0;
    boolean writelock = false;

    public writeOnBoard(Context context, RelativeLayout rl) {

        appcontext = context;
        relativeLayout = rl;
        canvasView = new CanvasView(context, cvwHandler);
        // Every log begins with the header "076", written without a delay so that processCommand
        // can skip it.
        wbios = new ByteArrayOutputStream();
        write("076", false);
        start = System.currentTimeMillis();
    }

    public void loadWritingPadView() {
        rlCanvasView = WritingPadView();
        relativeLayout.addView(rlCanvasView);
    }
    public void setImage(Bitmap bmp, boolean setScaled){
        canvasView.setImage(bmp,setScaled);
    }
    public  void setViewDime(int width, int height){
        canvasView.setViewDime(width, height);
    }
    public  void scaledImage(boolean scaled){
        canvasView.scaledImage(scaled);
    }
    public RelativeLayout WritingPadView() {
        RelativeLayout rl = new RelativeLayout(appcontext);
        rl.setGravity(Gravity.CENTER);
        rl.setBackgroundColor(0x00000000);
        LayoutParams lp = new LayoutParams(LayoutParams.FILL_PARENT,
                LayoutParams.FILL_PARENT);
        rl.setLayoutParams(lp);
        rl.addView(canvasView);
        return rl;
    }

    public void close(boolean clear) {
        try {
            rlCanvasView.removeAllViews();
            relativeLayout.removeView(rlCanvasView);
            if (clear) {
                wbios.close();
            }
        } catch (Exception ex) {
        }
    }

    public void init() {
        canvasView.initCanvas(true);
        start = System.currentTimeMillis();

    }

    public void clearBoard() {
        canvasView.Clear();
    }

    public void setCanWrite(boolean write) {
        canvasView.setCanWrite(write);
    }

    public void processCommand(String wbfile) {
        if (wbfile == null)
            return;
        try {
            StringTokenizer tkn = new StringTokenizer(wbfile, "|");
            boolean isfirstLine = true;
            while (tkn.hasMoreTokens()) {
                String command = tkn.nextToken();
                String sleep = "0";

                // lastIndexOf splits only at the final comma, so "x,y,250" becomes command "x,y"
                // with a sleep of "250".
                if (command.indexOf(",") > -1) {
                    sleep = command.substring(command.lastIndexOf(",") + 1);
                    command = command
                            .substring(0, command.lastIndexOf(","));
                }

                // isfirstLine only becomes false once a "076" token has been skipped, so the first
                // "076" seen is dropped and any later one goes to decode.
                if (isfirstLine && command.trim().equals("076")) {
                    isfirstLine = false;
                    continue;
                }
                if (command.trim().equals("CLEAR")) {
                    canvasView.Clear();
                } else if (command.trim().indexOf("STROKE:") > -1
                        || command.trim().indexOf("COLOR:") > -1) {
                    // stroke and color settings are skipped on playback
                } else if (command.length() > 0) {
                    canvasView.decode(command);
                    canvasView.invalidate();
                    try {
                        // Sleeps on the calling thread to reproduce the recorded timing; a
                        // non-numeric delay throws, and that entry gets no pause.
                        Thread.sleep(Integer.parseInt(sleep.trim()));
                    } catch (Exception ex) {
                    }
                }

            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private final Handler cvwHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // String concatenation turns a null obj into the text "null".
                    String event = msg.obj + "";
                    write(event, true);
                    break;
            }
        }
    };

    public void write(String action, boolean wTime) {
        try {
            long end = System.currentTimeMillis();
            // For example, with start at 1000 and end at 1250, a timed action "a" is stored as
            // "a,250|".
            long diff = end - start;
            start = System.currentTimeMillis();
            if (wTime)
                action += "," + diff;
            if (writelock) {
                action += "|";
                wbios2.write(action.getBytes("UTF-8"));
                wbios2.flush();
            } else {
                action += "|";
                wbios.write(action.getBytes("UTF-8"));
                wbios.flush();
            }


        } catch (Exception ex) {

        }

    }

    public byte[] getWrittings() {
        writelock = true;
        // The snapshot includes the old header; clearWritings then begins the next log with a
        // fresh one.
        byte[] data = wbios.toByteArray();
        clearWritings();
        start = System.currentTimeMillis();
        return data;
    }

    public void clearWritings() {
        wbios.reset();
        write("076", false);
        try {
            // Entries that arrived during the snapshot are appended after the new header, so they
            // become part of the next log.
            wbios.write(wbios2.toByteArray());
            writelock = false;
            wbios2.reset();

        } catch (Exception ex) {

        }
    }
}
