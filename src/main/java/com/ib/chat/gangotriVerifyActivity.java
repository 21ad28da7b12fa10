/*
 * Verifies question and solution pairs fetched from a server over TCP, one subject at a time.
 * Choosing a subject runs loadGangotriQnToVerify, then loadFromServerTask, which parses the reply
 * into the shared SOLFILE/QNFILE/type/GQID fields. fileDownloadTask then brings both files into
 * local folders chosen by type and shows thumbnails. Tapping a thumbnail opens an image in the
 * zoomable view, plays plain audio in a dialog, or replays a ".bsd" recording through
 * playBackVdoTask and playBackVdo, where Speex audio and board commands share one buffer list. The
 * isPlaying and stoptimerflg flags are read by several worker threads and halt them. Approve or
 * reject sends a status through UpdateStatusTask, which then loads the next item.
 */
package com.ib.chat;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.ib.audio.AudioRecorder;
import com.ib.net.NetworkSettings;
import com.ib.net.TCPClient;
import com.ib.net.clsSecurity;
import com.ib.net.dataSync;
import com.ib.utils.ToastUtils;
import com.ib.writer.writeOnBoard;
import com.galdenex.DoubtGanga.App;
import com.galdenex.DoubtGanga.DeviceInfo;
import com.galdenex.DoubtGanga.PacketFactory;
import com.galdenex.DoubtGanga.R;
import com.galdenex.DoubtGanga.UserInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.xiph.speex.SpeexDecoder;
import org.xiph.speex.SpeexEncoder;

public class gangotriVerifyActivity extends Activity {


	/**
	 * Playback format for replayed recordings: mono, 8000 Hz, matching the recording constants
	 * below.
	 */
	private static final int PLAYER_CHANNELS = AudioFormat.CHANNEL_OUT_MONO;
	private static final int PLAYER_SAMPLERATE = 8000;
	AudioTrack mPlayer;
	private AudioRecorder audioRec;

	private static final int RECORDER_SAMPLERATE = 8000;
	private static final int RECORDER_CHANNELS = AudioFormat.CHANNEL_IN_MONO;
	private static final int RECORDER_AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;
	AudioRecord microphone;
	private SpeexEncoder speexEnc;
	private SpeexDecoder speexDec;
	boolean isPlaying;
	private String audiobsdfile = "";

	private ArrayList<byte[]> vdoBuffers = new ArrayList<byte[]>();

	/**
	 * Marker byte that isAudioPacket looks for within the first five bytes of a buffer, ending a
	 * command header.
	 */
	private static byte SEPARATOR = 124;
	int screenwidth=0;
	int screenheight=0;

	private float samplerate = 8000;
	private int mchannel = 1;
	private writeOnBoard writevw;
	ImageView Q_questionimg, A_Ansimg;
	Button Approved, back , reject;
	TextView qn_code,sol_by_txt;

	TextView timetv;
	ProgressDialog dialog;
	ImageButton stopplay;
	private LinearLayout recLayout;
	private RelativeLayout drawlayout;

	Spinner subjectsel;
	ArrayAdapter adpSubject;

	String SOLFILE="",SOLTYPE="" ,SOLBY="", QNFILE="", QNTYPE="", QNCODE="",GQID="";
	String[] subject={"PHYSIC","CHEMISTRY","BOTANY","ZOOLOGY","MATH"};
	/**
	 * Indexed by spinner position, so the five subjects map to "2","3","4","5","1"; for example
	 * MATH at position 4 sends "1".
	 */
	String[] subjectcode={"2","3","4","5","1","0"};

	private TouchImageView2 imageTouchImageView;
	private static final int IMAGE_MAX_ZOOM = 4;

	AlertDialog.Builder  builder;
	AlertDialog  playDialog;
	boolean stoptimerflg = false;

	/**
	 * Created during field initialisation on the UI thread, so every message is handled there. 0
	 * updates both timer labels, 3 clicks stop, 4 shows a long toast, and 5 forwards a board
	 * command to writevw.
	 */
	final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 0:
					if(timetv!=null) {
						timetv.setText("" + msg.obj);
					}
					if(timetv2!=null){
						timetv2.setText("" + msg.obj);
					}
					break;
				case 3:
					stopplay.performClick(); //stop
					break;
				case 4:
					ToastUtils.longToast("" + msg.obj);
					break;
				case 5:
					writevw.processCommand(""+msg.obj);
					break;
			}
		}
	};

	/**
	 * Stays null until audioPlayingDialog inflates its layout, which is why the handler checks it.
	 */
	TextView timetv2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gangotriverify);

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		screenheight = dm.heightPixels;
		screenwidth = dm.widthPixels;

		qn_code = (TextView) findViewById(R.id.qn_text);
		sol_by_txt = (TextView) findViewById(R.id.sol_by_text );
		timetv = (TextView) findViewById(R.id.timertxt);
		stopplay = (ImageButton) findViewById(R.id.btn_stop_rec);

		Q_questionimg = (ImageView) findViewById(R.id.Questionimg);
		A_Ansimg = (ImageView) findViewById(R.id.Ansimage);
		subjectsel = (Spinner)findViewById( R.id.subject_select );
		adpSubject = new ArrayAdapter( this, android.R.layout.simple_spinner_item, subject );
		adpSubject.setDropDownViewResource( android.R.layout.simple_spinner_dropdown_item );

		subjectsel.setAdapter( adpSubject );
		dialog = new ProgressDialog( this );
		getIntent();

		Q_questionimg.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Type 1 opens the image viewer and type 2 is audio. Any type 2 path containing
				// ".bsd" (including .bsd2/.bsd3) is replayed as a recorded board, and any other
				// path plays as plain audio.
				if(Integer.parseInt(QNTYPE) ==1){
					displayImage( QNFILE,Integer.parseInt(QNTYPE) );
				}else if(Integer.parseInt(QNTYPE) ==2){
					if(QNFILE.indexOf(".bsd")>-1){
						recLayout.setVisibility(View.VISIBLE);
						drawlayout.setVisibility(View.VISIBLE);
						audiobsdfile = QNFILE;
						// playBackVdoTask reads the file only when vdoBuffers is empty, so
						// clearing it forces a fresh load of this path.
						vdoBuffers.clear();
						dialog.show();
						new playBackVdoTask().execute();
					}else{
						audioRec.setAudioFile(QNFILE);
						// The playback dialog is built once and reused; the recorder is pointed at
						// the new file before it is shown.
						if(playDialog == null) {
							audioPlayingDialog(false);
						}else{
							playDialog.show();
						}
					}

				}
			}
		} );
		A_Ansimg.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(Integer.parseInt(SOLTYPE) ==1){
					displayImage( SOLFILE, Integer.parseInt(SOLTYPE) );
				}else if(Integer.parseInt(SOLTYPE) ==2) {
					if(SOLFILE.indexOf(".bsd")>-1){
						recLayout.setVisibility(View.VISIBLE);
						drawlayout.setVisibility(View.VISIBLE);
						audiobsdfile = SOLFILE;
						vdoBuffers.clear();
						dialog.show();
						new playBackVdoTask().execute();
					} else {
						audioRec.setAudioFile(SOLFILE);
						if (playDialog == null) {
							audioPlayingDialog(false);
						} else {
							playDialog.show();
						}
					}
				}
			}
		} );


		// Clearing isPlaying ends the playback and canvas threads, and stoptimerflg ends the timer
		// thread. Handler message 3 triggers this same click when a recording reaches its end.
		stopplay.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				audiobsdfile = "";
				isPlaying = false;
				stoptimerflg = true;
				if(writevw!=null) {
					writevw.clearBoard();
					writevw.close(true);
				}
				recLayout.setVisibility(View.INVISIBLE);

			}
		} );
		Approved = (Button)findViewById( R.id.btn_submit );
		back = (Button)findViewById( R.id.btn_back );
		reject = (Button)findViewById( R.id.btn_reject );
		back.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		} );
		Approved.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.show();
				// Status "1" approves and "0" rejects the item identified by GQID.
				new gangotriVerifyActivity.UpdateStatusTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,new String[]{"1"});
			}
		} );

		reject.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.show();
				new gangotriVerifyActivity.UpdateStatusTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,new String[]{"0"});
			}
		} );
		subjectsel.setOnItemSelectedListener( new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Also runs for the spinner's initial selection, which is how the first item gets
				// loaded.
				loadGangotriQnToVerify();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		} );

		recLayout = (LinearLayout) findViewById(R.id.recording_layout);
		drawlayout = (RelativeLayout)findViewById( R.id.writing_layout );
		// These views are assigned after the listeners are set, but before any click can reach
		// those listeners.
		audioRec = new AudioRecorder(this);

		writevw = new writeOnBoard(this,drawlayout);

		initTouchImageView();
	}

	/**
	 * Back first closes the image viewer, then the drawing layout, and consumes the key in both
	 * cases. While audio plays it stops playback, but still falls through to the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// If the key we want is pressed
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			if(imageTouchImageView.getVisibility() == View.VISIBLE){
				imageTouchImageView.setVisibility( View.GONE );
				drawlayout.setVisibility( View.GONE );
				return true;
			}else if (drawlayout.getVisibility() == View.VISIBLE){
				drawlayout.setVisibility( View.GONE );
				imageTouchImageView.setVisibility( View.GONE );
				return true;
			}else if(isPlaying) {
				try {
					audiobsdfile = "";
					isPlaying = false;
					stoptimerflg = true;
					if(writevw!=null) {
						writevw.clearBoard();
						writevw.close(true);
					}
					recLayout.setVisibility(View.INVISIBLE);
				}catch (Exception e){
					//
				}

			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Spawns a thread that posts elapsed time as mm:ss once a second. For example, 125000 ms gives
	 * mins 2 and secs 125 - 120 = 5, so "02:05". Hours are subtracted out and not shown, so
	 * 3725000 ms also shows "02:05".
	 */
	private void StartTimer(){

		final long start = System.currentTimeMillis();
		// Reset here so the new thread runs until the next stop sets the flag again.
		stoptimerflg = false;

		Thread timer = new Thread(new Runnable() {
			public void run() {
				try{
					for(;;){
						if(stoptimerflg){
							break;
						}
						long millis = System.currentTimeMillis() - start;

						long hours = Math.abs((millis / (1000 * 60 * 60)));
						long mins = Math.abs(((millis / (1000 * 60)))) ;
						long secs = Math.abs((millis / 1000)) ;

						long days = hours / 24;
						hours = hours - (days*24);
						mins =  mins - ((days*24*60)+(hours*60));
						secs =  secs - ((days*24*60*60)+(hours*60*60)+(mins*60));

						String smins = "" + mins ;
						smins = smins.length()<2 ? "0"+smins : smins;
						String ssec = "" + secs ;
						ssec = ssec.length()<2 ? "0"+ssec : ssec;
						String ms = smins+":"+ssec;

						mHandler.obtainMessage(0,-1,-1,  ""+ms).sendToTarget();
						Thread.sleep(1000);
					}
				}catch (Exception e){
					//
				}
			}
		});
		timer.start();
	}

	/**
	 * Builds a non-cancelable dialog where only Play shows at first. Play swaps to Stop, starts
	 * the recorder and the timer, and Stop or Cancel reverse that. The dialog is kept in
	 * playDialog for reuse.
	 */
	private void audioPlayingDialog(boolean playStart){

		AlertDialog.Builder builder= new AlertDialog.Builder(this);
		View vw = getLayoutInflater().inflate(R.layout.soundrecorder_dialog,null,false);

		timetv2 = (TextView) vw.findViewById(R.id.timertxt);

		final Button btnrec =  (Button)vw.findViewById(R.id.buttonRec);
		final Button btnPlay=  (Button)vw.findViewById(R.id.buttonPlay);
		final Button btnStop=  (Button)vw.findViewById(R.id.buttonStop);

		btnPlay.setVisibility(View.VISIBLE);
		btnStop.setVisibility(View.GONE);
		btnrec.setVisibility(View.GONE);
		builder.setView(vw);

		btnPlay.setOnClickListener(new View.OnClickListener(){
			public void onClick(View arg0) {

				// Stops a second tap from starting another playback and timer while one is
				// running.
				if(isPlaying){
					return;
				}

				try{
					btnPlay.setVisibility(View.GONE);
					btnStop.setVisibility(View.VISIBLE);
					isPlaying = true;
					audioRec.Play();
					StartTimer();
				}catch (Exception e){
					// On failure the recorder's own flags are reset and the error is shown as a
					// toast.
					audioRec.isPlaying = false;
					audioRec.isRecording = false;
					ToastUtils.shortToast(""+e);
				}
			}
		});

		btnStop.setOnClickListener(new View.OnClickListener(){
			public void onClick(View arg0) {

				try{
					stoptimerflg = true;
					if(isPlaying){
						isPlaying = false;
						audioRec.StopPlaying();
						audioRec.closeInStream();
					}

				}catch (Exception e){
					audioRec.isPlaying = false;
					audioRec.isRecording = false;
					ToastUtils.shortToast(""+e);
				}
				btnPlay.setVisibility(View.VISIBLE);
				btnStop.setVisibility(View.GONE);

			}
		});

		builder.setPositiveButton("Cancel", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				try{
					btnPlay.setVisibility(View.VISIBLE);
					btnStop.setVisibility(View.GONE);
					stoptimerflg = true;
					if(isPlaying){
						isPlaying = false;
						audioRec.StopPlaying();
						audioRec.closeInStream();
					}
				}catch (Exception e){
					audioRec.isPlaying = false;
					audioRec.isRecording = false;
					ToastUtils.shortToast(""+e);
				}
			}
		});
		builder.setCancelable(false);
		playDialog = builder.create();
		playDialog.show();

	}

	/**
	 * The viewer stays hidden until displayImage finds an existing file.
	 */
	private void initTouchImageView() {
		try{
			imageTouchImageView = (TouchImageView2) findViewById(R.id.image_touchimageview);
			imageTouchImageView.setMaxZoom( IMAGE_MAX_ZOOM );
			imageTouchImageView.setVisibility( View.GONE );
		}catch (Exception e){
		}
	}

	/**
	 * Does nothing if the file is missing. Glide loads at original size with no disk cache, so the
	 * file is read again each time.
	 */
	private void displayImage(String imagepath, int imageType) {
		File imgFile = new File(imagepath);
		if (imgFile.exists()) {
			imageTouchImageView.setVisibility( View.VISIBLE );
			drawlayout.setVisibility( View.VISIBLE );
			Uri imageurl = Uri.fromFile(new File(imagepath));
			RequestOptions options = new RequestOptions()
					.override(Target.SIZE_ORIGINAL);

			Glide.with(this)
					.load(imageurl)
					.apply(options.diskCacheStrategy(DiskCacheStrategy.NONE))
					.into(imageTouchImageView);

		}

	}



	/**
	 * Prepares the board as read-only, opens a streaming AudioTrack, and shows element 0 of
	 * vdoBuffers as the background image. A worker thread then walks the remaining buffers: audio
	 * packets are Speex-decoded into the track, and UTF-8 commands are queued for
	 * writeToCanvasThread. On a natural end, isPlaying is still true, so message 3 runs the stop
	 * logic.
	 */
	private void playBackVdo(boolean clear){

		isPlaying = true;
		if(clear) {
			try {
				writevw.clearBoard();
				writevw.close(true);
			} catch (Exception e) {
				//
			}
		}

		try {
			writevw.loadWritingPadView();
			writevw.init();
			writevw.setCanWrite(false);
		} catch (Exception e) {
			//
		}

		// The buffer size comes from the recording-side minimum for the same rate and 16-bit
		// encoding.
		int playerbuffersize = AudioRecord.getMinBufferSize(PLAYER_SAMPLERATE, RECORDER_CHANNELS,
				RECORDER_AUDIO_ENCODING);

		try{
			mPlayer = new AudioTrack(AudioManager.STREAM_MUSIC, PLAYER_SAMPLERATE,
					PLAYER_CHANNELS , RECORDER_AUDIO_ENCODING,
					playerbuffersize , AudioTrack.MODE_STREAM);
		}catch (Exception e){
			//
		}

		if(mPlayer!=null) {
			mPlayer.play();
		}

		try {
			byte[] imagebuf = vdoBuffers.get(0);
			if (imagebuf != null) {
				loadImage(imagebuf, true);
			} else {
				// With no background image in element 0, the board is scaled to the screen
				// instead.
				writevw.scaledImage(true);
				writevw.setViewDime(screenwidth, screenheight);
			}
		}catch (Exception e){
			//
		}

		// Must be cleared before the consumer thread starts, because that thread begins at index
		// 0. Otherwise commands from a previous replay would be drawn again.
		writeBuffers.clear();
		writeToCanvasThread();

		new Thread(new Runnable() {
			public void run(){

				boolean firstread = true;
				for (byte[] buffer : vdoBuffers) {
					if(firstread==true){ // ignore the 1st buffer
						firstread = false;
						continue;
					}

					if(buffer==null) {
						continue;
					}

					if(isAudioPacket(buffer)){
						byte[] decoded = decodeWithSPEEX(buffer );
						if(mPlayer!=null) {
							// A streaming AudioTrack write blocks until the data is queued, which
							// paces the whole replay to audio speed.
							mPlayer.write(decoded, 0, decoded.length);
						}
					}else{
						try {
							String cmd = new String(buffer, 0, buffer.length, "UTF-8");
							if(cmd.length()>0){
								writeBuffers.add(cmd);
							}
							if(mPlayer==null) {
								Thread.sleep(20); // pace the commands when there is no audio output
							}
						} catch (Exception e) {
							//
						}

					}
					// Checked after every buffer, so a stop takes effect within one packet.
					if(isPlaying==false){
						break;
					}
				}

				if(isPlaying) {
					mHandler.obtainMessage(3, -1, -1, "").sendToTarget(); //auto stop
				}
				mHandler.obtainMessage(4, -1, -1, "play finish").sendToTarget();
				if(mPlayer!=null) {
					mPlayer.stop();
					mPlayer.release();
				}
			}
		}).start();

	}

	/**
	 * Decodes at full size (inSampleSize 1). On OutOfMemoryError the message is printed and the
	 * board keeps its previous image.
	 */
	public void loadImage(byte[] buffer, boolean fittoscreen){
		try{
			BitmapFactory.Options optionsnew = new BitmapFactory.Options();
			optionsnew.inJustDecodeBounds = false;
			optionsnew.inSampleSize = 1;
			optionsnew.inPurgeable = true;
			Bitmap expBitMap = BitmapFactory.decodeByteArray(buffer, 0, buffer.length, optionsnew);

			writevw.setImage(expBitMap, fittoscreen);
			writevw.setViewDime(screenwidth, screenheight);
		} catch (OutOfMemoryError e) {
			System.out.println(""+ e.getMessage());
		}catch (Exception e){
			//
		}

	}

	/**
	 * Synchronized because the replay thread appends while the canvas thread reads.
	 */
	private List<String> writeBuffers = Collections.synchronizedList(new ArrayList<String> ());

	/**
	 * Polls every 4 ms and forwards each new entry once, in order, through handler message 5. It
	 * exits after the first pass in which isPlaying is false.
	 */
	private void writeToCanvasThread(){

		new Thread(new Runnable() {
			public void run(){
				int idxTopointer = -1; // index of the last command sent
				int i;
				for(;;) {
					for(i = idxTopointer+1; i < writeBuffers.size(); i++){
						String data = writeBuffers.get(i);
						mHandler.obtainMessage(5, -1, -1, data ).sendToTarget();
						idxTopointer = i;
					}
					if(isPlaying==false) 	{
						break;
					}else{
						try{
							Thread.sleep(4);
						}catch (Exception e){
							//
						}
					}
				}
			}
		}).start();

	}


	/**
	 * Collects bytes before SEPARATOR among the first five. Only a separator found there with the
	 * exact prefix "076" marks a board command. For example '0','7','6',SEPARATOR gives false,
	 * while a buffer shorter than five bytes with no separator throws inside the try, keeps
	 * hasSeparator false, and counts as audio.
	 */
	public boolean isAudioPacket(byte[] rcvbuffer) {
		boolean audio_packet = true;

		boolean hasSeparator = false;
		int i=0;

		ByteArrayOutputStream header = new ByteArrayOutputStream();
		try{

			for(i=0;i<5;i++){
				if(rcvbuffer[i] != SEPARATOR){
					header.write(rcvbuffer[i]);
				}else{
					hasSeparator = true;
					break;
				}
			}
			header.close();

		}catch(Exception e){
			//
		}

		// Decoded with the platform default charset; the prefix digits compare equal under common
		// charsets.
		String cmdstr=new String(header.toByteArray());
		// only a "076" prefix before the marker denotes a writing command
		if(hasSeparator){
			if(cmdstr.equals("076")){
				audio_packet=false;
			}else{
				audio_packet=true;
			}
		}else{
			audio_packet=true;
		}

		return audio_packet;
	}

	/**
	 * Creates the encoder on first use with init(1, 8, 8000, 1) and returns the encoded bytes of
	 * one call.
	 */
	private byte[] encodeWithSPEEX(byte[] bytesIn)
	{
		if(speexEnc == null){
			speexEnc = new SpeexEncoder();
			speexEnc.init(1, 8, (int)samplerate, mchannel);
		}

		speexEnc.processData(bytesIn, 0, bytesIn.length);

		byte[] processedData = new byte[speexEnc.getProcessedDataByteSize()];
		speexEnc.getProcessedData(processedData, 0);
		return processedData;
	}

	/**
	 * Creates the decoder on first use at 8000 Hz mono with enhancement on. Decode errors are
	 * swallowed, so the returned array holds whatever output the decoder reports, possibly zero
	 * bytes.
	 */
	private byte[] decodeWithSPEEX(byte[] bytesIn)
	{
		if(speexDec == null){
			speexDec = new SpeexDecoder();
			speexDec.init(1, (int)samplerate, mchannel, true);
		}

		try {
			speexDec.processData(bytesIn, 0, bytesIn.length);
		}catch (Exception e){}

		byte[] processedData = new byte[speexDec.getProcessedDataByteSize()];
		speexDec.getProcessedData(processedData, 0);

		return processedData;
	}

	private void loadGangotriQnToVerify(){

		// For example CHEMISTRY at position 1 sends subject code "3".
		String subjCode = subjectcode[subjectsel.getSelectedItemPosition()];

		dialog.setMessage( "Loading..." );
		dialog.show();
		new gangotriVerifyActivity.loadFromServerTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{""+subjCode});


	}

	/**
	 * Opens a fresh connection, sends the path descriptor, and expects a "path&size" reply ending
	 * at the marker. It returns false if connecting fails or the reply has no "&".
	 */
	private boolean downloadfile(String ipdirpath, String localdirpath){
		TCPClient tcp = new TCPClient();
		if(!tcp.isConnected()){
			tcp.connect(NetworkSettings.getHost(), NetworkSettings.getPort());
		}
		boolean downloaded=false;
		if(tcp.isConnected()){
			byte[] packetbyte = PacketFactory.createPacket( 137L,  ipdirpath );
			tcp.sendBytes(packetbyte, packetbyte.length);

			String resp = tcp.receive( "</se1fie>" );
			resp = resp.replace("</se1fie>", "");
			System.out.println( resp );
			if(resp.indexOf( "&" )>-1){
				String[] splt = resp.split( "&" );
				String ipFilePath = splt[0].trim();
				long ipFileSize = Long.parseLong( splt[1].trim() );

				// For example, the reply path "C:\data\a.jpg" has no '/', so getName keeps it
				// whole. The backslashes are then turned into '/' and the text after the last '/'
				// gives "a.jpg".
				String fName = (new File(ipFilePath)).getName();

				if(fName.indexOf("\\")>-1){
					fName = fName.replace("\\", "/");
				}
				if(fName.indexOf("/")>-1){
					fName = fName.substring(fName.lastIndexOf("/")+1);
				}

				downloaded = dataSync.downloadFile(ipFilePath, localdirpath,  fName, ipFileSize, tcp);
			}

			tcp.disconnect();
		}
		return downloaded;
	}

	/**
	 * Picks the local folder by type (1 photos, 2 audios, 3 videos, anything else docs), reuses an
	 * existing file of the same name, and otherwise downloads it. SOLFILE and QNFILE are set to
	 * the local path whether or not the download worked. The result is true only when both files
	 * exist.
	 */
	private class fileDownloadTask extends AsyncTask<String, Void, Boolean> {
		@Override
		protected Boolean doInBackground(String... params) {
			try {


				int solType = Integer.parseInt(SOLTYPE);
				int qnType = Integer.parseInt(QNTYPE);

				String solPath ="";
				if(solType == 1){
					solPath = App.ibPath + "photos/";
				}else if(solType == 2){
					solPath = App.ibPath + "audios/";
				}else if(solType == 3){
					solPath = App.ibPath + "videos/";
				}else{
					solPath = App.ibPath + "docs/";
				}

				String queryPath ="";
				if(qnType == 1){
					queryPath = App.ibPath + "photos/";
				}else if(qnType == 2){
					queryPath = App.ibPath + "audios/";
				}else if(qnType == 3){
					queryPath = App.ibPath + "videos/";
				}else{
					queryPath = App.ibPath + "docs/";
				}

				File fsol = new File(solPath + new File(SOLFILE).getName());
				if(fsol.exists()){
					SOLFILE = fsol.getAbsolutePath();
				}else{

					// Descriptor fields are "0", the type, the file name, the user's mobile number
					// and the device id, joined by ';'.
					String ipdirpath =  "0;" + solType +";" + fsol.getName() + ";"+ UserInfo.MobileNo+";"+ DeviceInfo.AndroidID;
					downloadfile( ipdirpath, solPath );
					SOLFILE = fsol.getAbsolutePath();
				}

				File fque = new File(queryPath + new File(QNFILE).getName());
				if(fque.exists()){
					QNFILE = fque.getAbsolutePath();
				}else{
					String ipdirpath =  "0;" + qnType +";" + fque.getName() + ";"+ UserInfo.MobileNo+";"+ DeviceInfo.AndroidID;
					downloadfile(ipdirpath, queryPath);
					QNFILE = fque.getAbsolutePath();
				}
			}catch (Exception e){
				e.printStackTrace();
			}


			return new File(SOLFILE).exists() && new File(QNFILE).exists();
		}

		@Override
		protected void onPostExecute(Boolean result) {
			dialog.dismiss();
			if(result) {
				ToastUtils.longToast("Done!");

			}else{
				ToastUtils.longToast("Failed!");
			}
			File solFile = new File(SOLFILE);
			File qnFile = new File(QNFILE);

			// Type "2" shows an audio icon, with a board variant for ".bsd" paths. Any other type
			// is rendered by Glide at 240 px with a cross-fade.
			if(solFile.exists()) {
				if (SOLTYPE.equals( "2" )) {
					if(SOLFILE.indexOf(".bsd")>-1){
						A_Ansimg.setImageResource( R.drawable.attach_audio_write );
					}else{
						A_Ansimg.setImageResource( R.drawable.attach_audio );
					}


				} else {
					Glide.with( gangotriVerifyActivity.this /* context */)
							.asDrawable()
							.apply( RequestOptions.diskCacheStrategyOf( DiskCacheStrategy.NONE )
									.override( 240 ) )
							.transition( DrawableTransitionOptions.withCrossFade() )
							.load( solFile )
							.into( A_Ansimg );
				}

			}

			if(qnFile.exists()) {
				if (QNTYPE.equals( "2" )) {
					if(QNFILE.indexOf(".bsd")>-1){
						Q_questionimg.setImageResource( R.drawable.attach_audio_write );
					}else{
						Q_questionimg.setImageResource( R.drawable.attach_audio );
					}
				} else {
					Glide.with( gangotriVerifyActivity.this /* context */)
							.asDrawable()
							.apply( RequestOptions.diskCacheStrategyOf( DiskCacheStrategy.NONE )
									.override( 240 ) )
							.transition( DrawableTransitionOptions.withCrossFade() )
							.load( qnFile )
							.into( Q_questionimg );
				}

			}
		}
	}


	/**
	 * Sends the mobile number and subject code, and returns the reply without its end marker. It
	 * returns "Failed to connect." when connecting fails, or "" on an exception.
	 */
	private class loadFromServerTask extends AsyncTask<String, String, String> {
		@Override
		protected String doInBackground(String... params) {

			String resp = "";
			String subjCode  = params[0];

			try
			{
				TCPClient tcp = new TCPClient();
				if (tcp.connect(NetworkSettings.getHost(), NetworkSettings.getPort()))
				{
					byte[] packetbyte = PacketFactory.createPacket(  145L,   UserInfo.MobileNo+","+subjCode );
					tcp.sendBytes(packetbyte, packetbyte.length);

					resp = tcp.receive( "</se1fie>" );
					resp = resp.replace("</se1fie>", "");
					tcp.disconnect();
				}else{
					resp = "Failed to connect.";
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			return resp;
		}

		@Override
		protected void onPostExecute(String result) {
			dialog.dismiss();

			// Defaults are set before parsing, so after a failed load both types are "0" and
			// thumbnail taps do nothing.
			SOLFILE="";
			SOLTYPE="0" ;
			SOLBY="";
			QNFILE="";
			QNTYPE="0";
			QNCODE="0";
			GQID ="0";
			// Only the first '#'-separated record is used, and its '&' fields must come in the
			// order qnc, sf, st, by, qf, qt, id. For example
			// "qnc=Q1&sf=a.jpg&st=1&by=X&qf=q.bsd2&qt=2&id=9#" gives SOLTYPE "1", QNTYPE "2" and
			// GQID "9".
			if(result.indexOf( "#"  ) > -1){
				String arr[] = result.split( "#" );
				arr[0] = arr[0].trim();
				String fields[] = arr[0].split("&");
				QNCODE = fields[0].replace("qnc=","");
				SOLFILE = fields[1].replace("sf=","");  // A_Ansimg
				SOLTYPE = fields[2].replace("st=","");  // 1-photo 2-audio 3-video 4-doc
				SOLBY = fields[3].replace("by=","");
				QNFILE = fields[4].replace("qf=","");//Q_questionimg
				QNTYPE = fields[5].replace("qt=","");//1-photo 2-audio 3-video 4-doc
				GQID = fields[6].replace("id=","");

				qn_code.setText("QNCODE : "+QNCODE);
				sol_by_txt.setText("By : "+SOLBY);
				dialog.show();
				new gangotriVerifyActivity.fileDownloadTask().executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR, new String[]{"" ,"1"} );

			}else{
				Toast.makeText(getApplicationContext(),"Data not Found", Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Sends the mobile number, GQID and status. Whatever comes back, including a failure text or
	 * an empty string, is shown as a toast, and the next item for the same subject is loaded.
	 */
	private class UpdateStatusTask extends AsyncTask<String, String, String> {
		@Override
		protected String doInBackground(String... params) {

			String resp = "";
			String status  = params[0];

			try
			{
				TCPClient tcp = new TCPClient();
				if (tcp.connect(NetworkSettings.getHost(), NetworkSettings.getPort()))
				{
					byte[] packetbyte = PacketFactory.createPacket(  146L,   UserInfo.MobileNo+","+GQID+","+status ); // mobileno/id/status
					tcp.sendBytes(packetbyte, packetbyte.length);

					resp = tcp.receive( "</se1fie>" );
					resp = resp.replace("</se1fie>", "");
					tcp.disconnect();
				}else{
					resp = "Failed to connect.";
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			return resp;
		}

		@Override
		protected void onPostExecute(String result) {
			dialog.dismiss();
			ToastUtils.longToast( result );
			loadGangotriQnToVerify();
		}
	}


	/**
	 * Loads the recording only when a path is set and vdoBuffers is empty. ".bsd2" is deserialized
	 * directly, and ".bsd3" is first decrypted into a ".bsd2" file beside it. Other names use
	 * OpenEncryptedBSDV2, falling back to OpenEncryptedBSD when that yields null. The result is
	 * true when at least one buffer was loaded.
	 */
	private class playBackVdoTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				if(audiobsdfile.isEmpty() == false && vdoBuffers.size() == 0) {
					File file = new File(audiobsdfile);
					if (file.exists()) {
						if (audiobsdfile.endsWith(".bsd2")) {
							vdoBuffers = (ArrayList<byte[]>) clsSecurity.DeSerialize(audiobsdfile);
						}else if(audiobsdfile.endsWith(".bsd3")){
							String serialfile = audiobsdfile.replace( ".bsd3", ".bsd2" );
							InputStream fis=null;
							FileOutputStream fos=null;
							boolean decrypted =true;
							try {
								fis = new FileInputStream(  new File( audiobsdfile ) );
								fos = new FileOutputStream( new File(serialfile)   );
								clsSecurity.decryptfile( fis,fos,"BSD_KEY_PLACEHOLDER" );
							} catch (IOException e) {
								decrypted = false;
							} finally {
								if (fis != null) {
									try {
										fis.close();
									} catch (IOException e) {
										//
									}
								}
								if (fos != null) {
									try {
										fos.close();
									} catch (IOException e) {
										//
									}
								}
							}
							if(decrypted && new File(serialfile).exists()){
								vdoBuffers = (ArrayList<byte[]>) clsSecurity.DeSerialize(serialfile);
							}

						} else {

							try {
								vdoBuffers = (ArrayList<byte[]>) clsSecurity.OpenEncryptedBSDV2(audiobsdfile, "BSD_KEY_PLACEHOLDER");
							} catch (Exception e) {
							}

							if (vdoBuffers == null) {
								vdoBuffers = (ArrayList<byte[]>) clsSecurity.OpenEncryptedBSD(audiobsdfile, "BSD_KEY_PLACEHOLDER");
							}
						}

						// Normalised so playback code never sees a null list.
						if (vdoBuffers == null) {
							vdoBuffers = new ArrayList<byte[]>();
						}
						if (vdoBuffers.size() > 0) {
							return true;
						}
					}
				}else{
					if (vdoBuffers.size() > 0) {
						return true;
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			dialog.dismiss();
			if(result){
				try{
					// Passing true clears the board and closes any earlier writing session before
					// replaying.
					playBackVdo(true);
					StartTimer();
				}catch(Exception e){
					ToastUtils.longToast("play err "+e);
				}
			}else{
				ToastUtils.longToast("Can't play");
			}
		}
	}

}
