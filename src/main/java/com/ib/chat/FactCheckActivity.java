/*
 * Shows one fact-check item for a subject, lets the user replay its attached recording of board
 * strokes and audio, and sends a numeric verdict to the server. onCreate reads the intent extras,
 * wires the buttons and starts getFacts, which loads the fact and its doubt, shows the doubt's
 * image and text, and stores the fact's recording path in audiobsdfile. Play runs playBackVdoTask
 * to load vdoBuffers from that path, then playBackVdo starts an audio thread and a writer thread
 * that post work to mHandler on the UI thread. Stop runs stopRecordingTask. The send, cancel and
 * next buttons post values 1, 2 and 3 through sendMessageTask, which then reloads the next fact
 * with getFacts.
 */
package com.ib.chat;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.ib.net.NetworkSettings;
import com.ib.net.PacketFactory;
import com.ib.net.TCPClient;
import com.ib.net.clsSecurity;
import com.ib.net.dataSync;
import com.ib.utils.ToastUtils;
import com.ib.writer.writeOnBoard;
import com.galdenex.DoubtGanga.App;
import com.galdenex.DoubtGanga.R;
import com.galdenex.DoubtGanga.UserInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.xiph.speex.SpeexDecoder;
import org.xiph.speex.SpeexEncoder;

public class FactCheckActivity extends Activity {
    String TAG="DoubtsActivity 789456";

    LinearLayout next;
    Button left,right;
    TextView subjecttv;
    String subject,subjectCode,mdate,doubtno,msgtype;
    /**
     * pointVal comes from the PTVAL extra, is shown in the title and is sent as the pt field.
     * mrotate holds the total rotation in degrees.
     */
    int pointVal=0, mrotate=0;
    /**
     * The playback and writer threads poll isPlaying to know when to end their loops. isRecording
     * selects the save branch in stopRecordingOrPlayback.
     */
    boolean isRecording= false, isPlaying=false;
    /**
     * Cast to int when it sizes the audio buffer and when the Speex encoder and decoder are set
     * up.
     */
    private float samplerate=8000;
    private int mchannel=1;
    /**
     * Path of the current recording. Its extension chooses the loader in playBackVdoTask, and an
     * empty value means there is nothing to load.
     */
    private String audiobsdfile="";
    private ImageButton mButtonPlay,stopRecBtn;
    private Button mButtonSendRec,mButtonCancelRec;
    private TextView recTimerTxt;
    private TouchImageView2 imageTouchImageView;
    private writeOnBoard writevw;
    private RelativeLayout drawlayout;
    private LinearLayout recLayout;
    private SpeexEncoder speexEnc;
    private SpeexDecoder speexDec;
    private ProgressDialog progressdialog;
    byte[] image;
    AudioTrack mPlayer;
    AudioRecord microphone;
    /**
     * Two dialogs exist: progressDialog covers getFacts loading, and progressdialog covers the
     * send, play and stop tasks.
     */
    ProgressDialog progressDialog;

    private static final int RECORDER_SAMPLERATE = 8000;
    private static final int RECORDER_CHANNELS = AudioFormat.CHANNEL_IN_MONO;
    private static final int RECORDER_AUDIO_ENCODING = android.media.AudioFormat.ENCODING_PCM_16BIT;
    private static final int PLAYER_CHANNELS = AudioFormat.CHANNEL_OUT_MONO;
    private static final int PLAYER_SAMPLERATE = 8000;
    /**
     * Byte value of the '|' character. isAudioPacket looks for it to mark the end of a packet
     * header.
     */
    private static byte SEPARATOR=124; //for audio packet
    private static final int IMAGE_MAX_ZOOM = 4;
    private static final int REQUEST_PERMISSIONS_REQUEST_CODE_RECORD = 37;
    ArrayList<DoubtObject> arrayList;
    /**
     * Element 0 holds the background image bytes or null. Every later element is either a Speex
     * audio packet or a UTF-8 board command, as isAudioPacket decides.
     */
    private ArrayList<byte[]> vdoBuffers = new ArrayList<byte[]>();
    /**
     * Synchronized because the playback thread appends to this list while the writer thread reads
     * it by index.
     */
    private List<String> writeBuffers = Collections.synchronizedList(new ArrayList<String>());

    int screenwidth = 0;
    int screenheight = 0;

    /**
     * Only used to build recording file names in stopRecordingOrPlayback.
     */
    private int QuestionCode = 0;
    /**
     * Set from the loaded fact in getFacts and sent to the server as the did field.
     */
    private int DoubtID = 0;
    private String toUserId = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_factcheck);

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenheight = metrics.heightPixels;
        screenwidth = metrics.widthPixels;

        // The extras must contain SUBJECT, SUBCODE and PTVAL. SUBCODE must parse as an int at the
        // end of onCreate, or a NumberFormatException is thrown.
        Bundle b = getIntent().getExtras();
        progressDialog = new ProgressDialog(this);
       subject = b.getString("SUBJECT");
        subjectCode = b.getString("SUBCODE");
        pointVal = b.getInt("PTVAL");
        Log.i(TAG, "onCreate: subject code: "+subjectCode);
        subjecttv = findViewById(R.id.fc_title_tv);
        subjecttv.setText(subject);
        stopRecBtn = findViewById(R.id.btn_stop_rec);
        // The stop button starts out visible. stopRecordingTask.onPostExecute hides it and shows
        // the play, send and cancel buttons.
        stopRecBtn.setVisibility(View.VISIBLE);
        mButtonPlay=findViewById(R.id.btn_play_rec);
        mButtonSendRec=findViewById(R.id.btn_send_rec);
        mButtonCancelRec=findViewById(R.id.btn_cancel_rec);
        recTimerTxt=findViewById(R.id.timertxt);
        drawlayout=findViewById(R.id.writing_layout);
        recLayout=findViewById(R.id.recording_layout);
        // The recording controls stay hidden until playback is requested.
        recLayout.setVisibility(View.GONE);
        writevw=new writeOnBoard(this,drawlayout);
        progressdialog=new ProgressDialog(this);
        progressdialog.setMessage("Please wait....");
        right=findViewById(R.id.nextSoln);
        left=findViewById(R.id.btnFcBack);

        right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Value 3 is sent for this button. Once the reply arrives, sendMessageTask reloads
                // the next fact.
                new sendMessageTask().execute(3);
            }
        });
        left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        stopRecBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Navigation is hidden while stopping. The send and cancel handlers bring it back.
                progressdialog.show();
                new stopRecordingTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                right.setVisibility(View.GONE);
                left.setVisibility(View.GONE);
                recTimerTxt.setVisibility(View.GONE);
            }
        });
        mButtonPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog shown here is dismissed in playBackVdoTask.onPostExecute, whether or
                // not loading succeeded.
                progressdialog.show();
                recLayout.setVisibility(View.VISIBLE);
                recTimerTxt.setVisibility(View.VISIBLE);
                right.setVisibility(View.GONE);
                left.setVisibility(View.GONE);
                (new playBackVdoTask()).execute();
            }
        });
        mButtonSendRec.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Value 1 is sent for this button. The layout is reset at once, before the server
                // replies.
                new sendMessageTask().execute(1);
                recLayout.setVisibility(View.GONE);
                right.setVisibility(View.VISIBLE);
                left.setVisibility(View.VISIBLE);
            }
        });
        mButtonCancelRec.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Value 2 is sent for this button. Otherwise it follows the same path as send.
                new sendMessageTask().execute(2);
                recLayout.setVisibility(View.GONE);
                right.setVisibility(View.VISIBLE);
                left.setVisibility(View.VISIBLE);
            }
        });
        // Runs before getFacts so the image view starts hidden. displayImage reveals it only if an
        // image file is found.
        initTouchImageView();
        new getFacts().execute(Integer.parseInt(subjectCode));

    }

    /**
     * Each call adds 90 degrees. The total is not wrapped, so four taps give 360, which draws the
     * same as 0.
     */
    public void rotateRight(View v) {
        mrotate+=90;
        if(imageTouchImageView!=null){
            imageTouchImageView.setRotation(mrotate);
        }
    }

    /**
     * Any exception is swallowed. If the view lookup fails, imageTouchImageView is left null, and
     * rotateRight checks for that.
     */
    private void initTouchImageView() {
        try {
            imageTouchImageView = findViewById(R.id.image_touchimageview);
            imageTouchImageView.setMaxZoom(IMAGE_MAX_ZOOM);
            imageTouchImageView.setVisibility(View.GONE);
        } catch (Exception e) {
        }
    }

    /**
     * msgtype is the ordinal of the doubt's message type. 1 loads the local image file, 2 shows a
     * fixed audio icon, and any other value leaves the image view unchanged. The text is
     * URL-decoded whatever the type.
     */
    private void displayImage(String doubtImgfile, String doubtTxt, int msgtype) {
        try {
            if (msgtype == 1) {
                File imgFile = new File(doubtImgfile);
                if (imgFile.exists()) {
                    imageTouchImageView.setVisibility(View.VISIBLE);
                    drawlayout.setVisibility(View.VISIBLE);
                    Uri imageUri = Uri.fromFile(imgFile);
                    // The image is decoded at its full pixel size in ARGB_8888, with no
                    // transformation, into the zoomable view.
                    RequestOptions requestOptions = new RequestOptions()
                            .dontTransform()
                            .format(DecodeFormat.PREFER_ARGB_8888)
                            .override(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL);

                    // With the disk cache turned off, the file is read again on each call.
                    Glide.with(this).load(imageUri).apply(requestOptions.diskCacheStrategy(DiskCacheStrategy.NONE)).into(imageTouchImageView);

                } else {
                    ToastUtils.longToast("Image file missing!");
                }

            } else if (msgtype == 2) {
                imageTouchImageView.setImageResource(R.drawable.attach_audio);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        TextView tv = findViewById(R.id.message_text_large);
        if (doubtTxt.length() > 0) {
            try {
                // URL decoding turns '+' into a space and %XX sequences into characters. If
                // decoding fails, the view keeps its previous text.
                doubtTxt = URLDecoder.decode(doubtTxt, "UTF-8");
                tv.setText(doubtTxt);
            } catch (Exception e) {
            }
            drawlayout.setVisibility(View.VISIBLE);

        } else {

            tv.setText("");
        }

    }
    /**
     * stopRecordingOrPlayback sets this flag to end the timer loop. Because the loop checks it
     * only once per tick, the timer can post one more time after stopping.
     */
    boolean stoptimerflg=false;
    /**
     * Starts a background thread that posts the elapsed time as mm:ss in message 0, about once per
     * second, until stoptimerflg is set.
     */
    private void StartTimer(){
        stoptimerflg=false;
        final long start = System.currentTimeMillis(); //get the start time
        Thread timerthread=new Thread(new Runnable() {
            @Override
            public void run() {

                try{
                    while(true){
                        if(stoptimerflg)
                            break;
                        // Worked example: millis=125000 gives day=0, hour=0, minute=2 and
                        // second=125. Lines below then reduce second to 125-120=5, so the text is
                        // "02:05". Hours are removed from minute, so 1h02m05s also shows "02:05".
                        long millis = System.currentTimeMillis() - start;
                        long day = Math.abs(millis/(1000*60*60*24));
                        long hour = Math.abs((millis / (1000 * 60 * 60)));
                        long minute = Math.abs((millis / (1000 * 60)));
                        long second = Math.abs((millis / (1000)));
                        day=day*24;
                        hour=hour-day;
                        hour=hour*60;
                        day=day*60;
                        minute=minute-(day+hour);
                        second=second-(day*60+hour*60+minute*60);
                        String mintxt=""+minute;
                        if(minute<10){
                            mintxt="0"+minute;
                        }
                        String secondtxt=second+"";
                        if(second<10){
                            secondtxt="0"+second;
                        }
                        String time=mintxt+":"+secondtxt;
                        // What message 0 carries is the formatted string. mHandler writes it into
                        // recTimerTxt.
                        mHandler.obtainMessage(0, -1, -1, ""+time).sendToTarget();
                        Thread.sleep(1000);
                    }
                }
                catch(Exception e){

                }

            }
        });
        timerthread.start();
    }
    /**
     * Created during activity construction, so it runs on the main thread. 0 updates the timer
     * text, 3 starts stopRecordingTask, 4 shows a toast, and 5 passes a board command to writevw.
     */
    final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    if(recTimerTxt!=null){
                        recTimerTxt.setText(""+msg.obj);
                    }
                    break;
                case 3:
                    (new stopRecordingTask()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    break;
                case 4:
                    ToastUtils.longToast(""+msg.obj);
                    break;
                case 5:
                    writevw.processCommand(""+msg.obj);
                    break;
            }
        }

    };

    /**
     * Runs on the stopRecordingTask worker thread and always stops the timer. When recording with
     * packets, it first tries the encrypted V2 .bsd save. If that fails, it serializes to .bsd2
     * and encrypts that file into .bsd3. During playback it only clears isPlaying, which ends both
     * playback threads, and returns true. It returns false when neither flag is set or when
     * recording produced no packets.
     */
    private boolean stopRecordingOrPlayback() {
        stoptimerflg=true;
        boolean ret = false;
        if (isRecording) {
            isRecording = false;
            // With no packets, no file is written, ret stays false and audiobsdfile is left
            // unchanged.
            if (vdoBuffers.size() > 0) {
                File pathfile = new File(App.ibPath + "audio/");
                if (!pathfile.exists()) {
                    pathfile.mkdirs();
                }
                Date dt = new Date();
                // All three candidate names share the same dt timestamp, so the .bsd, .bsd2 and
                // .bsd3 files differ only by extension. Playback relies on this to map .bsd3 back
                // to .bsd2.
                audiobsdfile = App.ibPath + "audio/voice_" + QuestionCode + "_" + this.DoubtID + "_" + dt.getTime() + ".bsd";
                ret = clsSecurity.SaveEncryptedBSDV2(audiobsdfile, vdoBuffers, "adm076du");
                if (!ret) {
                    // Removes any partial .bsd file before trying the serialized fallback.
                    File fl = new File(audiobsdfile);
                    if (fl.exists()) {
                        fl.delete();
                    }
                    audiobsdfile = App.ibPath + "audio/voice_" + QuestionCode + "_" + this.DoubtID + "_" + dt.getTime() + ".bsd3";
                    String serialfile = App.ibPath + "audio/voice_" + QuestionCode + "_" + this.DoubtID + "_" + dt.getTime() + ".bsd2";
                    ret = clsSecurity.Serialize(serialfile, vdoBuffers);
                    if (ret) {
                        fl = new File(serialfile);
                        if (fl.exists()) {
                            boolean encrypted = false;
                            FileOutputStream streamout = null;
                            InputStream streamin = null;
                            try {
                                streamin = new FileInputStream(fl);
                                streamout = new FileOutputStream(new File(audiobsdfile));
                                if (streamin != null && streamout != null) {
                                    // Encrypts the .bsd2 file into the .bsd3 path held in
                                    // audiobsdfile.
                                    encrypted = clsSecurity.encryptfile(streamin, streamout, "adm076du");
                                }
                                if (streamin != null) {
                                    streamin.close();
                                }
                                if (streamout != null) {
                                    streamout.close();
                                }
                            } catch (IOException e) {
                                encrypted = false;
                            }
                            // fall back to the unencrypted serialized file
                            if (!encrypted) {
                                audiobsdfile = serialfile;
                            }
                        } else {
                            // If the serialized file is not on disk, stopRecordingOrPlayback reports failure even
                            // though Serialize returned true.
                            ret = false;
                        }
                    }
                }
            }
        } else if (isPlaying) {
            isPlaying = false;
            ret = true;
        }
        return ret;
    }

    /**
     * Picks the size call that exists on the running API level. Below 12 it uses rowBytes times
     * height, below 19 it uses getByteCount, and from 19 on it uses getAllocationByteCount, which
     * counts the whole allocated buffer.
     */
    @SuppressLint("NewApi")
    protected int byteSizeOf(Bitmap data) {
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB_MR1) {
            return data.getRowBytes() * data.getHeight();
        } else if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT) {
            return data.getByteCount();
        } else {
            return data.getAllocationByteCount();
        }

    }

    /**
     * The view must already have a non-zero size, because createBitmap rejects zero dimensions.
     * RGB_565 stores no alpha and uses 2 bytes per pixel.
     */
    public static Bitmap loadBitmapFromView(View v) {
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.RGB_565);
        Canvas c = new Canvas(b);
        v.layout(0, 0, v.getWidth(), v.getHeight());
        v.draw(c);
        return b;
    }

    /**
     * Decodes the whole buffer at full size and hands it to the board together with the screen
     * size. An undecodable buffer gives a null bitmap, which is passed to setImage unchanged.
     * Running out of memory only prints a message.
     */
    public void loadImage(byte[] buffer, boolean newimg) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = false;
            options.inSampleSize = 1;
            options.inPurgeable = true;
            Bitmap mBitmap = BitmapFactory.decodeByteArray(buffer, 0, buffer.length, options);
            writevw.setImage(mBitmap, newimg);
            writevw.setViewDime(screenwidth, screenheight);
        } catch (java.lang.OutOfMemoryError e) {
            System.out.println("" + e.getMessage());
        } catch (Exception ex) {
        }
    }


    /**
     * Called on the UI thread from playBackVdoTask.onPostExecute. It resets the board when
     * createcanvas is true, makes it read-only, opens a streaming AudioTrack, draws element 0 as
     * the background, then starts the writer thread and a playback thread over the rest of
     * vdoBuffers.
     */
    private void playBackVdo(boolean createcanvas) {
        isPlaying = true;
        isRecording = false;
        if (createcanvas) {
            try {
                writevw.clearBoard();
                writevw.close(true);
            } catch (Exception e) {

            }

        }
        try {
            writevw.loadWritingPadView();
            writevw.init();
            writevw.setCanWrite(false);
        } catch (Exception e) {

        }

        int channels = AudioFormat.CHANNEL_IN_MONO;
        int samplerate = (int) this.samplerate;
        int encoding = AudioFormat.ENCODING_PCM_16BIT;
        // The buffer size comes from the recorder-side minimum for 8000 Hz mono 16-bit, and the
        // same size is used for the AudioTrack.
        int bufferSize = AudioRecord.getMinBufferSize(samplerate, // the desired audio sample rate
                channels, // how many channels
                encoding); // sample encoding
        try {
            // If construction throws, the error is swallowed. Playback then goes on without sound,
            // and text packets are paced by the 20 ms sleep instead.
            mPlayer = new AudioTrack(AudioManager.STREAM_MUSIC, PLAYER_SAMPLERATE, PLAYER_CHANNELS, RECORDER_AUDIO_ENCODING, bufferSize, AudioTrack.MODE_STREAM);
        } catch (Exception eex) {
        }

        if (mPlayer != null) {
            mPlayer.play();
        }
        try {
            // Element 0 is the background image. If it is null, the board is set up unscaled with
            // the screen size instead.
            byte[] data = vdoBuffers.get(0);
            if (data != null) {
                loadImage(data, false);
            } else {
                writevw.scaledImage(false);
                writevw.setViewDime(screenwidth, screenheight);
            }
        } catch (Exception e) {
        }
        // The list is cleared before the writer thread starts, so that thread's index begins at
        // the first new command.
        writeBuffers.clear();
        writeToCanvasThread();
        // Skips element 0. Audio packets are decoded and written to the stream-mode AudioTrack,
        // whose blocking writes hold the loop to real-time speed, which keeps queued strokes in
        // step with the sound. Text packets are queued for the writer thread.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                boolean first = true;
                for (byte[] mdata : vdoBuffers) {
                    if (first) {
                        first = false;
                        continue;
                    }
                    if (mdata != null) {
                        if (isAudioPacket(mdata)) {
                            mdata = decodeWithSPEEX(mdata);
                            if (mPlayer != null) {
                                mPlayer.write(mdata, 0, mdata.length);
                            }
                        } else {
                            try {
                                String data = new String(mdata, 0, mdata.length, "UTF-8");
                                if (data.length() > 0) {
                                    writeBuffers.add(data);
                                }
                                // With no audio output, each text packet waits 20 ms, so 50
                                // commands take about one second.
                                if (mPlayer == null) {
                                    Thread.sleep(20);
                                }
                            } catch (Exception e) {
                            }
                        }
                        // Checked after each non-null packet, so a stop takes effect once the
                        // current packet is done.
                        if (!isPlaying) {
                            break;
                        }
                    }
                }
                // isPlaying is still true only when the loop reached the end by itself. Message 3
                // then runs stopRecordingTask, which clears isPlaying through stopRecordingOrPlayback, ends the
                // writer thread and resets the buttons.
                if (isPlaying) {
                    mHandler.obtainMessage(3, -1, -1, "").sendToTarget();
                }
                // The "play finish" toast is posted whether playback ended on its own or was
                // stopped.
                mHandler.obtainMessage(4, -1, -1, "play finish").sendToTarget();
                if (mPlayer != null) {
                    mPlayer.stop();
                    mPlayer.release();
                }
            }
        });
        thread.start();

    }

    /**
     * The index i persists across passes, so each queued command is posted once, in order, as
     * message 5 for writevw on the UI thread. Each pass posts everything queued since the last
     * pass, sleeps 4 ms, and exits after a pass in which isPlaying is false.
     */
    private void writeToCanvasThread() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                int i = 0;
                while (true) {
                    for (; i < writeBuffers.size(); i++) {
                        String data = writeBuffers.get(i);
                        mHandler.obtainMessage(5, -1, -1, data).sendToTarget();
                    }
                    if (!isPlaying) {
                        break;
                    }

                    try {
                        Thread.sleep(4);
                    } catch (Exception e) {
                    }
                }
            }
        });
        thread.start();
    }


    // a packet is not audio only when its header before the separator reads "076"
    public boolean isAudioPacket(byte[] data) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        boolean ret = true;
        boolean hasSeparator = false;
        try {
            for (int i = 0; i < 5; i++) {
                if (data[i] != SEPARATOR) {
                    baos.write(data[i]);
                } else {
                    hasSeparator = true;
                    break;
                }
            }
            baos.close();
            // Uses the platform default charset, which gives the same result as ASCII for these
            // digits.
            String header = new String(baos.toByteArray());
            if (hasSeparator) {
                ret = header.equals("076") ? false : true;
            }
        } catch (Exception e) {
        }

        return ret;
    }

    /**
     * The encoder is created on first use and reused, so codec state carries over between calls.
     * The output array is sized to exactly the number of bytes the encoder produced.
     */
    private byte[] encodeWithSPEEX(byte[] mdata) {

        if (speexEnc == null) {
            speexEnc = new SpeexEncoder();
            speexEnc.init(1, 8, (int) this.samplerate, mchannel);
        }
        speexEnc.processData(mdata, 0, mdata.length);
        mdata = new byte[speexEnc.getProcessedDataByteSize()];
        speexEnc.getProcessedData(mdata, 0);

        return mdata;
    }

    /**
     * Lazily created and reused, like the encoder. If processData throws, the error is swallowed
     * and whatever output is pending is returned, possibly an empty array, which AudioTrack.write
     * accepts.
     */
    private byte[] decodeWithSPEEX(byte[] mdata) {
        if (speexDec == null) {
            speexDec = new SpeexDecoder();
            speexDec.init(1, (int) this.samplerate, mchannel, true);
        }
        try {
            speexDec.processData(mdata, 0, mdata.length);
        } catch (Exception ex) {
        }
        mdata = new byte[speexDec.getProcessedDataByteSize()];
        speexDec.getProcessedData(mdata, 0);

        return mdata;
    }

    /**
     * With no mobile number, it returns "not active". A failed connection or any exception returns
     * "". Otherwise it sends packet type 178 and reads up to the "</se1fie>" terminator, then
     * strips it. Only replies containing "convid=" count as success in sendMessageTask.
     */
    private String sendMsgToServer(int type){
        if(UserInfo.MobileNo.isEmpty()){
           return "not active";
        }
        TCPClient svr=new TCPClient();
        String recresponse;
        try{
            if (!svr.isConnected()) {
                svr.connect(NetworkSettings.getHost(), NetworkSettings.getPort());
            }
            if(!svr.isConnected())
                return "";
            // type is the button value (1 send, 2 cancel, 3 next), and pt is the point value taken
            // from the intent.
            String cmd="from="+ UserInfo.MobileNo+"&did="+DoubtID+"&val="+type+"&pt="+pointVal+"&cc="+UserInfo.CountryCode;
            byte[] b=PacketFactory.createPacket(178,cmd);
            svr.sendBytes(b, b.length);
            recresponse=svr.receive("</se1fie>");
            recresponse=recresponse.replace("</se1fie>","");
        }catch (Exception e){

            return "";
        }
        try{
            svr.disconnect();
        }catch (Exception ex){

        }
        return recresponse;

    }

    /**
     * In the background, loads one fact for the subject code and, if it exists, the doubt it
     * refers to. On the UI thread it then shows that doubt and prepares the recording path. If no
     * fact is found, the activity closes.
     */
    public class getFacts extends AsyncTask<Integer,Void, ConvMessage> {

        DoubtMessage doubtinf=null;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log.i(TAG, "onPreExecute: ");
            progressDialog.setMessage("Loading...");
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.show();
        }

        @Override
        protected ConvMessage doInBackground(Integer... params) {
            ConvMessage factinf = dataSync.getSingleFact(params[0]);
            if(factinf!=null){
                doubtinf = dataSync.getDoubt(""+factinf.getDoubtNO());
            }
            return factinf;
        }
        @Override
        protected void onPostExecute(ConvMessage message) {
            Log.i(TAG, "onPostExecute: ");
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            if(message!=null){
                // DoubtID must be set before any send, because sendMsgToServer puts it in the did
                // field.
                DoubtID= (int) message.getDoubtNO();
                subjecttv.setText("Ref.No:"+DoubtID+"(Value :"+pointVal+")");
                // The recording path is taken from the fact's imageUrl. Clearing vdoBuffers makes
                // playBackVdoTask reload from this path, because it loads only into an empty list.
                audiobsdfile=message.imageUrl;
                vdoBuffers.clear();
                if(doubtinf!=null){
                    // The ordinal becomes displayImage's msgtype, where 1 means image and 2 means
                    // audio.
                    displayImage(doubtinf.imageUrl,doubtinf.getMessageText(),doubtinf.getMessageType().ordinal());
                }
            }else{
                ToastUtils.longToast("No data found!");
                finish();
            }
        }

    }
    /**
     * Sends the chosen value off the UI thread. A reply containing "convid=" is reported as sent,
     * with the rest shown as the reference id. Anything else is reported as a failure. In both
     * cases getFacts then reloads.
     */
    private class sendMessageTask extends AsyncTask<Integer, Void, String> {
        @Override
        protected void onPreExecute() {
            progressdialog.show();
        }

        @Override
        protected String doInBackground(Integer... params) {

            try{
                return sendMsgToServer(params[0]);
            }catch (Exception e){
                // The exception text contains no "convid=", so onPostExecute reports it as a
                // failure.
                return ""+e;
            }
        }
        @Override
        protected void onPostExecute(String response) {
            progressdialog.dismiss();
            if(response.indexOf("convid=")>-1){
                ToastUtils.longToast("Sent! Ref. ID="+response.replace("convid=","").trim());
            }else{
                ToastUtils.longToast("Failed to submit!");
            }
            // Reloading after every send moves the screen on to the next fact, or closes it when
            // none is left.
            new getFacts().execute(Integer.parseInt(subjectCode));
        }
    }

    /**
     * Loads only when a path is set and vdoBuffers is empty; otherwise it reuses the packets
     * already in memory. A .bsd2 path is deserialized directly, and a .bsd3 path is first
     * decrypted into its .bsd2 sibling. Any other path tries the V2 encrypted format and then the
     * older one. The result is true when at least one packet is available.
     */
    private class playBackVdoTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean ret = false;
            try {
                if ((!audiobsdfile.isEmpty()) && vdoBuffers.size() == 0) {
                    File f = new File(audiobsdfile);
                    if (f.exists()) {
                        if (audiobsdfile.endsWith(".bsd2")) {
                            vdoBuffers = (ArrayList<byte[]>) clsSecurity.DeSerialize(audiobsdfile);
                        } else if (audiobsdfile.endsWith(".bsd3")) {
                            String serialfile = audiobsdfile.replace(".bsd3", ".bsd2");
                            boolean decrypted = false;
                            FileOutputStream streamout = null;
                            InputStream streamin = null;
                            try {
                                streamin = new FileInputStream(new File(audiobsdfile));
                                streamout = new FileOutputStream(new File(serialfile));
                                clsSecurity.decryptfile(streamin, streamout, "adm076du");
                                // decrypted becomes true as soon as decryptfile returns without an
                                // IOException.
                                decrypted = true;
                            } catch (IOException e) {
                                decrypted = false;
                            } finally {
                                if (streamin != null) {
                                    try {
                                        streamin.close();
                                    } catch (IOException e) {
                                    }
                                }
                                if (streamout != null) {
                                    try {
                                        streamout.close();
                                    } catch (IOException e) {
                                    }
                                }
                            }
                            f = new File(serialfile);
                            if (decrypted && f.exists()) {
                                vdoBuffers = (ArrayList<byte[]>) clsSecurity.DeSerialize(serialfile);
                            }
                        } else {
                            try {
                                vdoBuffers = (ArrayList<byte[]>) clsSecurity.OpenEncryptedBSDV2(audiobsdfile, "adm076du");
                            } catch (Exception e) {
                            }
                            if (vdoBuffers == null) {
                                vdoBuffers = (ArrayList<byte[]>) clsSecurity.OpenEncryptedBSD(audiobsdfile, "adm076du");
                            }
                        }
                        // Replaces a null result with an empty list, so the size check below and
                        // later playback do not hit a null.
                        if (vdoBuffers == null) {
                            vdoBuffers = new ArrayList<byte[]>();
                        }
                        ret = vdoBuffers.size() > 0;

                    }
                } else if (vdoBuffers.size() > 0) {
                    ret = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return ret;
        }

        @Override
        protected void onPostExecute(Boolean r) {
            progressdialog.dismiss();
            if (r) {
                try {
                    playBackVdo(true);
                    // The timer starts only after playBackVdo has set isPlaying and started its
                    // threads.
                    StartTimer();
                } catch (Exception e) {
                    ToastUtils.longToast("play err "+e);
                    (new stopRecordingTask()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            } else {
                ToastUtils.longToast("Can't play");
            }
        }

    }

    /**
     * Runs stopRecordingOrPlayback in the background, then shows play, send and cancel and hides
     * stop. After a playback stop the result is true, so all three stay visible.
     */
    private class stopRecordingTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean ret = false;

            try {
                ret = stopRecordingOrPlayback();
            } catch (Exception e) {

                e.printStackTrace();
            }
            return ret;
        }

        @Override
        protected void onPostExecute(Boolean r) {
            progressdialog.dismiss();
            // isRecording is cleared even if stopRecordingOrPlayback threw.
            isRecording = false;
            mButtonPlay.setVisibility(View.VISIBLE);
            stopRecBtn.setVisibility(View.GONE);
            mButtonSendRec.setVisibility(View.VISIBLE);
            mButtonCancelRec.setVisibility(View.VISIBLE);
            if (!r) {
                // Only cancel stays visible, so a failed save can still be dismissed.
                mButtonPlay.setVisibility(View.GONE);
                mButtonSendRec.setVisibility(View.GONE);
                ToastUtils.longToast("Unable to save recording. Only image can send!");
            }
        }

    }


}
