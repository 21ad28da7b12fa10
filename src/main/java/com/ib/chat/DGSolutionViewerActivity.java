/*
 * Shows a doubt's image and text over a drawing board, and lets the user record, replay and send a
 * take that mixes voice with board writing. While recording, recordFromMicrophone fills vdoBuffers
 * with a board snapshot, then writing packets interleaved with Speex-encoded microphone frames.
 * stopRecordingOrPlayback saves that list to a file whose extension marks its format. For
 * playback, playBackVdoTask reloads the list from that file when memory is empty. playBackVdo then
 * plays the audio frames while writeToCanvasThread replays the strokes on the board through
 * mHandler. The isRecording and isPlaying flags are shared between the UI and worker threads and
 * end their loops. Send uploads the saved file, posts a message over TCP and records its status in
 * App.sdm.
 */
package com.ib.chat;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.ib.audio.AudioRecorder;
import com.ib.net.NetworkSettings;
import com.ib.net.PacketFactory;
import com.ib.net.TCPClient;
import com.ib.net.clsSecurity;
import com.ib.net.dataSync;
import com.ib.utils.FileUtils;
import com.ib.utils.ToastUtils;
import com.ib.writer.writeOnBoard;
import com.galdenex.DoubtGanga.App;
import com.galdenex.DoubtGanga.DeviceInfo;
import com.galdenex.DoubtGanga.R;
import com.galdenex.DoubtGanga.UserInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.xiph.speex.SpeexDecoder;
import org.xiph.speex.SpeexEncoder;

/**
 * Screen opened through start(). Every value arrives as a string extra and is parsed back in
 * initTouchImageView and displayImage.
 */
public class DGSolutionViewerActivity extends Activity {
	public static final String EXTRA_IMAGE_URL = "imageurl";
	public static final String EXTRA_TEXT = "Textmsg";
	public static final String EXTRA_TOUID = "TOUID";
	public static final String EXTRA_DOUBTNO = "DOUBTNO";
	public static final String EXTRA_QNCODE = "QNCODE";
	public static final String EXTRA_MSG_TYPE = "MTYPE";
	public static final String EXTRA_WRITE_MODE = "WMODE";

	/**
	 * Numbers are stored as strings by concatenation, for example doubtNo 42 becomes "42". The
	 * readers use Integer.parseInt and Long.parseLong on these extras, so they must be set this
	 * way.
	 */
	public static void start(Context context, String imageUrl, String text, long doubtNo, int msgType, int WriteMode, int qncode, String toUID) {
		Intent intent = new Intent(context, DGSolutionViewerActivity.class);
		intent.putExtra(EXTRA_IMAGE_URL, imageUrl);
		intent.putExtra(EXTRA_DOUBTNO, "" + doubtNo);
		intent.putExtra(EXTRA_TEXT, text);
		intent.putExtra(EXTRA_TOUID, toUID);
		intent.putExtra(EXTRA_QNCODE, "" + qncode);
		intent.putExtra(EXTRA_WRITE_MODE, "" + WriteMode);
		intent.putExtra(EXTRA_MSG_TYPE, "" + msgType);

		context.startActivity(intent);
	}

	TouchImageView2 imageTouchImageView;
	private ProgressDialog loading;
	/**
	 * Passed to setMaxZoom, so pinch zoom stops at four times the image size.
	 */
	private static final int IMAGE_MAX_ZOOM = 4;
	private RelativeLayout drawlayout;

	String toUserId = "";
	long DoubtID = 0;
	int QuestionCode = 0;
	int MsgType = 0;
	int WriteMode = 0;
	/**
	 * Worker loops test these flags on each pass. Setting one false ends the matching recording or
	 * playback loop.
	 */
	boolean isPlaying = false, isRecording = false;
	private AudioRecorder audioRec;

	private SpeexDecoder speexDec;
	private SpeexEncoder speexEnc;
	/**
	 * Gates the real work in the Speak, Play and Stop handlers. When false, those handlers only
	 * change which buttons are visible.
	 */
	boolean recordVoiceWithWritings = true;
	writeOnBoard writevw;
	/**
	 * isAudioPacket searches the first five bytes of a packet for this byte to tell writing
	 * packets from audio frames.
	 */
	private static byte SEPARATOR = 0x7c;

	/**
	 * At 8000 Hz mono 16-bit PCM, each 640-byte microphone read holds 320 samples, which is 40 ms
	 * of sound.
	 */
	private static final int RECORDER_SAMPLERATE = 8000;
	private static final int RECORDER_CHANNELS = AudioFormat.CHANNEL_IN_MONO;
	private static final int RECORDER_AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;
	AudioRecord microphone;
	private static final int PLAYER_SAMPLERATE = 8000;
	private static final int PLAYER_CHANNELS = AudioFormat.CHANNEL_OUT_MONO;
	AudioTrack mPlayer;
	/**
	 * Holds the path of the saved take, or the received audio path when the message type is 2.
	 * Empty means nothing is saved: Send then does nothing, and playback uses the in-memory
	 * buffers.
	 */
	private String audiobsdfile = "";
	/**
	 * Both Speex init calls read these two fields, so the encoder and decoder agree on rate and
	 * channel count.
	 */
	private float samplerate = 8000;
	private int mchannel = 1;

	/**
	 * Slot 0 holds the board snapshot as JPEG bytes and may be null. The later slots are writing
	 * packets or Speex frames in capture order. The recorder thread adds to the list while holding
	 * its lock.
	 */
	private ArrayList<byte[]> vdoBuffers = new ArrayList<byte[]>();
	/**
	 * The playback thread appends decoded writing strings here and writeToCanvasThread reads them
	 * by index, so the list is wrapped as synchronized.
	 */
	private List<String> writeBuffers = Collections.synchronizedList(new ArrayList<String>());
	int screenwidth = 0, screenheight = 0;
	TextView mTextTimer;
	EditText mTextMessage;
	TextView tvTextMessage;
	private ImageButton mButtonSend = null, mButtonSpeak = null;
	private ImageButton mButtonPlay = null, mButtonStop = null, mButtonCancel = null, btn_rotate = null;
	/**
	 * True when there is a take to play. It is set in view mode (WriteMode not 1) or after a
	 * recording with packets is stopped.
	 */
	boolean solnExists = false;
	/**
	 * Accumulated degrees, never wrapped. Three right turns give 270; one left turn from 0 gives
	 * -90.
	 */
	int mrotate = 0;
	/**
	 * StartTimer subtracts this from the elapsed time. The playback thread resets it to 0 when it
	 * starts and when it ends.
	 */
	long pausedur = 0;
	/**
	 * stopRecordingOrPlayback sets this to end the timer thread; StartTimer clears it before
	 * starting a new one.
	 */
	boolean stoptimerflg = false;
	/**
	 * The screen size is read first because loadImage hands it to the board. initTouchImageView
	 * must run before displayImage, which uses the views and the dialog it creates. writeOnBoard
	 * is built last, on the layout found there.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		screenheight = metrics.heightPixels;
		screenwidth = metrics.widthPixels;
		setContentView(R.layout.activity_preview_image);

		initFields();
		initTouchImageView();
		displayImage();
		this.writevw = new writeOnBoard(this, drawlayout);
		// In view mode initTouchImageView has already set solnExists, so after one second Play is
		// clicked automatically and playback starts.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (solnExists) mButtonPlay.performClick();
			}
		}, 1000);
	}

	/**
	 * Message type 1 shows a local image file, or offers to download it again when the file is
	 * missing. Type 2 stores the path in audiobsdfile so Play opens it. Any non-empty text is
	 * shown together with the board layout.
	 */
	private void displayImage() {
		String imageUrl = getIntent().getStringExtra(EXTRA_IMAGE_URL);
		String textMsg = getIntent().getStringExtra(EXTRA_TEXT);
		int MsgType = Integer.parseInt(getIntent().getStringExtra(EXTRA_MSG_TYPE));
		if (MsgType == 1) {
			try {
				File imgfile = new File(imageUrl);
				if (imgfile.exists()) {
					imageTouchImageView.setVisibility(View.VISIBLE);
					drawlayout.setVisibility(View.VISIBLE);
					// load image using Glide

					Uri imageURI = Uri.fromFile(new File(imageUrl));

					RequestOptions requestOptions = new RequestOptions();
					// The image is decoded at its original size in ARGB_8888 with no
					// transformation. Disk caching is off because the source is already a local
					// file.
					requestOptions = requestOptions.dontTransform().format(DecodeFormat.PREFER_ARGB_8888).override(Target.SIZE_ORIGINAL);

					Glide.with(this)
							.load(imageURI)
							.apply(requestOptions.diskCacheStrategy(DiskCacheStrategy.NONE))
							.into(imageTouchImageView);					
				} 
				else     {

					try {
						AlertDialog.Builder downloadconfirm = new AlertDialog.Builder(DGSolutionViewerActivity.this);
						downloadconfirm.setMessage("Doubt image file is missing?\nDo you want to redownload it!");
						downloadconfirm.setTitle("File Download Dialog!");
						downloadconfirm.setCancelable(false);

						downloadconfirm.setPositiveButton("DOWNLOAD", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								loading.show();
								// The request joins, with semicolons, the doubt id, a fixed 1, the
								// missing file's name, the mobile number and the device id. The
								// "1" passed as the second parameter sends the download to the
								// photos folder.
								String request = DoubtID+";1;"+imgfile.getName()+";"+UserInfo.MobileNo+";"+DeviceInfo.AndroidID;
								new fileDownloadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request, "1");
								
								dialog.dismiss();
							}
						});
						downloadconfirm.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
						downloadconfirm.show();
					}
					catch(Exception e1) {}
				}
			}  catch(Exception e) {
				ToastUtils.longToast("" + e);
			}
		}
		// Text alone, with no image, is enough to make the board layout visible.
		if (textMsg.length()>0) {
			tvTextMessage.setText(textMsg);
			drawlayout.setVisibility(View.VISIBLE);
		}
		else tvTextMessage.setText("");

		if (MsgType == 2) {
			audiobsdfile = imageUrl;
		}

	}

	/**
	 * Has the View-parameter signature of a layout click handler. The rotation is applied to the
	 * view, not to the bitmap.
	 */
	public void rotateRight(View v) {
		mrotate=mrotate + 90;
		if (imageTouchImageView != null) imageTouchImageView.setRotation(mrotate);
	}

	public void rotateLeft(View v) {
		mrotate=mrotate - 90;
		if (imageTouchImageView != null) imageTouchImageView.setRotation(mrotate);
	}

	/**
	 * Finds the views, creates the progress dialog, hides every control except rotate, parses the
	 * extras and wires the button handlers. If parsing fails, the defaults stay: WriteMode 0,
	 * which means view mode.
	 */
	private void initTouchImageView() {
		loading = new ProgressDialog(this);
		loading.setMessage("Please wait....");
		
		drawlayout = (RelativeLayout) findViewById(R.id.writerLayout1);
		imageTouchImageView = (TouchImageView2) findViewById(R.id.image_touchimageview);
		imageTouchImageView.setMaxZoom(IMAGE_MAX_ZOOM);
		mTextMessage = (EditText) findViewById(R.id.et_message);
		mTextTimer = (TextView) findViewById(R.id.timertxt);
		tvTextMessage = (TextView) findViewById(R.id.et_text_message);
		// set all buttons
		mButtonSend = (ImageButton) findViewById(R.id.btn_reply);
		mButtonSpeak = (ImageButton) findViewById(R.id.btn_withaudio);
		mButtonPlay = (ImageButton) findViewById(R.id.btn_play);
		mButtonStop = (ImageButton) findViewById(R.id.btn_stop);
		mButtonCancel = (ImageButton) findViewById(R.id.btn_cancel);
		btn_rotate = (ImageButton) findViewById(R.id.btn_rotateright);
		mButtonCancel.setVisibility(View.GONE);
		mButtonSpeak.setVisibility(View.GONE);
		mButtonPlay.setVisibility(View.GONE);
		mButtonStop.setVisibility(View.GONE);
		mButtonSend.setVisibility(View.GONE);
		mTextTimer.setVisibility(View.GONE);
		mTextMessage.setVisibility(View.GONE);
		tvTextMessage.setVisibility(View.GONE);
		btn_rotate.setVisibility(View.VISIBLE);

		try {
			WriteMode = Integer.parseInt(getIntent().getStringExtra(EXTRA_WRITE_MODE));
			String tdoubtno = getIntent().getStringExtra(EXTRA_DOUBTNO);
			// A missing doubt number becomes 0, and trim accepts padded input such as " 42".
			if (tdoubtno == null) tdoubtno = "0";
			tdoubtno = tdoubtno.trim();
			DoubtID = Long.parseLong(tdoubtno);
			QuestionCode = Integer.parseInt(getIntent().getStringExtra(EXTRA_QNCODE));
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		toUserId = getIntent().getStringExtra(EXTRA_TOUID);

		// With "WMODE" of "1", only Speak is shown and solnExists stays false until a recording is
		// saved. Any other value sets solnExists, so only Play appears.
		if (WriteMode == 1) mButtonSpeak.setVisibility(View.VISIBLE);
		else solnExists=true;
		if (solnExists) mButtonPlay.setVisibility(View.VISIBLE);

		audioRec = new AudioRecorder(this);
		
		// Switches to the recording layout and re-enables Send, so the new take can be sent once
		// it is saved.
		mButtonSpeak.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				mButtonSpeak.setVisibility(View.GONE);
				mButtonPlay.setVisibility(View.GONE);
				mButtonStop.setVisibility(View.VISIBLE);
				mButtonSend.setVisibility(View.GONE);
				mButtonSend.setEnabled(true);
				mTextTimer.setVisibility(View.VISIBLE);
				mTextMessage.setVisibility(View.GONE);
				btn_rotate.setVisibility(View.GONE);
				if (recordVoiceWithWritings) {
					recordAudioWithWritings();
				}
				if (isRecording) {

				}
			}
		});

		// The progress dialog shown here is dismissed in playBackVdoTask.onPostExecute, whether or
		// not anything can be played.
		mButtonPlay.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				mButtonSpeak.setVisibility(View.GONE);
				mButtonPlay.setVisibility(View.GONE);
				mButtonStop.setVisibility(View.VISIBLE);
				mButtonSend.setVisibility(View.GONE);
				mTextTimer.setVisibility(View.VISIBLE);
				mTextMessage.setVisibility(View.GONE);
				btn_rotate.setVisibility(View.GONE);
				if (recordVoiceWithWritings) {
					loading.show();
					new playBackVdoTask().execute();
				}
			}
		});

		// Stopping runs on the UI thread, so saving and encrypting the file happen here before the
		// buttons change. Send reappears only once solnExists is true.
		mButtonStop.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (recordVoiceWithWritings) stopRecordingOrPlayback();

				if (WriteMode == 1) {
					mButtonSpeak.setVisibility(View.VISIBLE);
					if (solnExists) mButtonSend.setVisibility(View.VISIBLE);
				}
				if (solnExists) mButtonPlay.setVisibility(View.VISIBLE);
				mButtonStop.setVisibility(View.GONE);
				mButtonCancel.setVisibility(View.VISIBLE);
				btn_rotate.setVisibility(View.VISIBLE);
			}
		});

		// Returns to the idle layout: Speak for writers, and Play when a take exists.
		mButtonCancel.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				mButtonCancel.setVisibility(View.GONE);
				mButtonSpeak.setVisibility(View.GONE);
				mButtonPlay.setVisibility(View.GONE);
				mButtonStop.setVisibility(View.GONE);
				mButtonSend.setVisibility(View.GONE);
				mTextTimer.setVisibility(View.GONE);
				mTextMessage.setVisibility(View.GONE);
				tvTextMessage.setVisibility(View.GONE);
				if (WriteMode == 1) mButtonSpeak.setVisibility(View.VISIBLE);
				if (solnExists) mButtonPlay.setVisibility(View.VISIBLE);
			}
		});

		mButtonSend.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				try {
					// Only a saved recording can be sent. The button stays disabled until a new
					// take is recorded, so the same take is not sent twice.
					if (!audiobsdfile.isEmpty()) {
						sendAudio(new File(audiobsdfile), true);
						mButtonSend.setEnabled(false);
					}
				}
				catch (Exception e) {}
			}
		});

	}

	/**
	 * Inserts a PENDING row first to get msgID, builds the matching ConvMessage, then
	 * sendMessageTask uploads the file and updates that row. A file that exists but is empty gives
	 * the "File format invalid!" toast.
	 */
	private void sendAudio(File audiofile, boolean convSound) {
		try {
			if (audiofile.exists() && audiofile.length() > 0) {
				ConvMessage chatMessage = null;
				long msgID = 0;
				
				MessageType MT = MessageType.AUDIO;
				
				msgID = App.sdm.insertConversations("", "" + audiofile.getAbsolutePath(), audiofile.length(), toUserId, MT.ordinal(), System.currentTimeMillis(),
						Status.PENDING.ordinal(), 1, 0, (int) DoubtID, -1);
				
				chatMessage = new ConvMessage("", "" + audiofile.getAbsolutePath(), UserType.SELF, Status.PENDING, 
						MT, msgID, System.currentTimeMillis(), audiofile.length(), "", (int) DoubtID, -1, "");

				// executeOnExecutor exists only from HONEYCOMB; older systems fall back to plain
				// execute().
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
					new sendMessageTask(chatMessage, msgID, 0).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				else new sendMessageTask(chatMessage, msgID, 0).execute();
			}
			else if (!audiofile.exists()) ToastUtils.shortToast("audio file not found!");
			else ToastUtils.longToast("File format invalid!");
		} catch (Exception e) {
			ToastUtils.shortToast(""+e);
		}
	}  

	/**
	 * The constructor forces addtogang to false, so the message always goes out with adg=0.
	 * App.canSendFailedMessages stays false until onPostExecute sets it back.
	 */
	private class sendMessageTask extends AsyncTask<Void, Void, String> {
		ConvMessage chatMessage = null;
		long msgID;
		boolean addtogang = true;
		
		sendMessageTask(ConvMessage chatmsg, long msgid, int vb) {
			this.chatMessage = chatmsg;
			this.msgID = msgid;
			App.canSendFailedMessages = false;
			addtogang = false;
		}

		protected void onPreExecute() {
			loading.show();
		}

		@Override
		protected String doInBackground(Void... params) {
			try {
				String did = "" + DoubtID, toid = "" + toUserId;
				String filename = "";
				App.canSendFailedMessages = false;
				
				// If there is no upload or the upload fails, filename stays empty. With empty
				// message text, sendMsgToServer then returns "not valid" and the row is marked
				// FAILED.
				if (!chatMessage.imageUrl.isEmpty()) filename = uploadFile(chatMessage.imageUrl, "" + chatMessage.getMessageType().ordinal());
				int tg = addtogang ? 1 : 0;
				return  sendMsgToServer(chatMessage.getMessageText(), chatMessage.getMessageType().ordinal(), filename, msgID, did, toid, tg);
			}
			catch(Exception e) { return "" + e;}
		}

		@Override
		protected void onPostExecute(String result) {
			loading.dismiss();
			String msg = "Failed!";

			// A reply such as "convid=123" stores 123 as the convid and marks the row SENT. Any
			// other reply, including "" after a connection failure, marks it FAILED.
			if (result.indexOf("convid=") > -1) {
				result = result.replace("convid=", "").trim();
				
				ContentValues values = new ContentValues();
				values.put("status", "" + com.ib.chat.Status.SENT.ordinal());
				values.put("convid", result);
				App.sdm.updateConversations("" + msgID, values);

				App.cid_deliveredStatus.add("" + msgID);
				msg = "Sent!";
				ToastUtils.longToast(msg);
			}
			else {
				// update database table status
				ContentValues values = new ContentValues();
				values.put("status", "" + com.ib.chat.Status.FAILED.ordinal());
				App.sdm.updateConversations("" + msgID, values);
				ToastUtils.longToast("Pending!");
			}

			App.canSendFailedMessages = true;
		}
	} 
	
	/**
	 * The guards run in order: doubt number, then login, then content. In the url and msg fields
	 * "&" is replaced by "[amp]" so it cannot split fields; "a&b" is sent as "a[amp]b". The packet
	 * uses command 121, and the reply is read up to its end marker, which is then removed.
	 * Connection failures and exceptions return "".
	 */
	private String sendMsgToServer(String msg, int msgType, String fileUrl, long msgID, String doubtNo, String toUID, int addtogang) {
		if (doubtNo.isEmpty()) return "not valid";
		if (UserInfo.MobileNo.isEmpty()) return "not active";
		if (msg.trim().isEmpty() && fileUrl.trim().isEmpty()) return "not valid";

		String resp = "";
		TCPClient net = new TCPClient();

		try {
			if (!net.isConnected())	net.connect(NetworkSettings.getHost(), NetworkSettings.getPort());

			if (!net.isConnected())	return "";
			else {
				String dataStr = "from=" + UserInfo.MobileNo + "&to=" + toUID + "&url=" + fileUrl.replace("&", "[amp]") + "&type=" + msgType
						+ "&msg=" + msg.replace("&", "[amp]") + "&mid=" + msgID + "&did=" + doubtNo + "&st=2&adg=" + addtogang;
				byte[] dataBytes = PacketFactory.createPacket(121L, dataStr);
				net.sendBytes(dataBytes, dataBytes.length);
				resp = net.receive("</se1fie>");
				resp = resp.replace("</se1fie>", "");
			}

		} catch (Exception e) {
			return "";
		}

		try {
			net.disconnect();
		} catch (Exception e) {}

		return resp;
	}

	/**
	 * Upload takes two rounds. First the header is sent; the reply must contain "HOK&file=" and
	 * end with "</e0f>", and the name between them is kept. Then the raw bytes are sent and the
	 * server must answer "HDONE". Any other answer, or a failed connection, returns "".
	 */
	private String uploadFile(String filepath, String mtype) {
		boolean isOK = false;
		String response = "", filename = "";

		File fileObj = new File(filepath);
		if (!fileObj.exists()) return "";

		byte[] data = FileUtils.ReadFile(fileObj);
		if (data == null) return "";
		else {
			TCPClient net = new TCPClient();
			if (net.connect(NetworkSettings.getHost(), NetworkSettings.getFileUploadPort())) {
				String header = "file=" + fileObj.getName() + "&size=" + data.length + "&type=" + mtype + "&user=usr</id0stl1teF1le>";
				isOK = net.sendBytes(header.getBytes());
				if (!isOK) {
					return "";
				}

				response = net.receiveString();
				// A reply without the end marker is treated as empty, so it fails the HOK test
				// below.
				response = response.indexOf("</e0f>") == -1 ? "" : response;

				if (response.indexOf("HOK&file=") > -1 || response.equals("HOK")) {
					response = response.replace("HOK&file=", "").replace("</e0f>", "");
					filename = response;
					if (!filename.trim().isEmpty()) {
						// send bytes
						net.sendBytes(data);
						response = net.receiveString();							
						if (!response.equals("HDONE")) filename = "";
					}
					else filename = "";
				}
				else {
					filename = "";
				}         
				net.disconnect();
			}
			else {
				System.out.println("Connection Problem!");
				filename = "";
			}
		}
		return filename.trim();
	} 
	
	/**
	 * Sets the flags before starting the recorder thread, whose loop checks isRecording. The take
	 * is capped at 180000 ms, three minutes, after which AUTOSTOP ends it.
	 */
	private void recordAudioWithWritings() {
		isPlaying = false;
		isRecording = true;
		try {
			writevw.loadWritingPadView();
			recordFromMicrophone(180000);
			StartTimer();
		} catch (Exception e) {
			ToastUtils.shortToast(""+e);
		}
	}
	
	/**
	 * Returns true when a take is saved or playback is stopped, and false otherwise. After
	 * recordFromMicrophone the list always holds at least the snapshot slot, so any started
	 * recording is saved. It first tries .bsd. If that fails, it serializes to .bsd2 and encrypts
	 * into .bsd3, keeping .bsd2 when encryption fails. All names share one timestamp, e.g.
	 * voice_7_42_<millis>.bsd.
	 */
	private boolean stopRecordingOrPlayback() {
		stoptimerflg = true;
		if (isRecording) {
			// Clearing the flag under the list's lock means the recorder thread's guarded add
			// cannot append once saving begins.
			synchronized (vdoBuffers) { isRecording = false; }
			boolean isok = true;
			if (vdoBuffers.size() > 0) {
				solnExists = true;
				File mfolder = new File(App.ibPath+"audio/");
				if (!mfolder.exists()) mfolder.mkdirs();

				Date dt = new Date();
				audiobsdfile  = App.ibPath+"audio/voice_" + QuestionCode + "_" + DoubtID + "_" + dt.getTime() + ".bsd";
				isok = clsSecurity.SaveEncryptedBSDV2(audiobsdfile, vdoBuffers, "adm076du");
				if (!isok) {
					// fall back to a serialized file that is encrypted separately
					File fa = new File(audiobsdfile);
					if (fa.exists()) fa.delete();
					String serialfile = App.ibPath+"audio/voice_" + QuestionCode + "_" + DoubtID + "_" + dt.getTime() + ".bsd2";
					audiobsdfile  = App.ibPath+"audio/voice_" + QuestionCode + "_" + DoubtID + "_" + dt.getTime() + ".bsd3";
					
					isok = clsSecurity.Serialize(serialfile, vdoBuffers);
					if (isok) {
						File serialfileObj = new File(serialfile);
						if (serialfileObj.exists()) {
							InputStream in = null;
							OutputStream out = null;
							boolean encrypted = false;
							try {
								in = new FileInputStream(serialfileObj);
								out = new FileOutputStream(new File(audiobsdfile));
								encrypted = clsSecurity.encryptfile(in, out, "adm076du");
								in.close();
								in = null;
								out.close();
								out = null;
							} catch (IOException e) {}
							// The unencrypted .bsd2 file is kept as the take; playBackVdoTask
							// deserializes it directly.
							if (!encrypted) audiobsdfile = serialfile;
							return isok;
						}
						
					}
				}
				else return isok;
			}
		}
		else if (isPlaying) {
			isPlaying = false;
			return true;
		}
		
		return false;
	}
	
	/**
	 * Clears the board and buffers, stores the snapshot, opens the microphone with a 640-byte
	 * buffer and starts a capture thread. The thread ends on timeout or once isRecording is
	 * cleared.
	 */
	private void recordFromMicrophone(int totime) {
		isRecording = true;
		writevw.setCanWrite(true);
		writevw.clearBoard();
		audiobsdfile = "";
		if (vdoBuffers == null) vdoBuffers = new ArrayList<byte[]>();
		vdoBuffers.clear();
		
		// the first packet is a snapshot of the board
		byte[] imgbyt = null;
		try {
			Bitmap bitmap = loadBitmapFromView(drawlayout);
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.JPEG, 60, stream);
			imgbyt = stream.toByteArray();
			bitmap.recycle();
			System.out.println("img size="+imgbyt.length);
		}
		catch (Exception e) {}
		vdoBuffers.add(imgbyt);
		// The snapshot goes back onto the board through setImage, the same way playback paints
		// vdoBuffers.get(0).
		if (imgbyt != null) loadImage(imgbyt, false);

		try {
			microphone = new AudioRecord(MediaRecorder.AudioSource.MIC, RECORDER_SAMPLERATE, RECORDER_CHANNELS, RECORDER_AUDIO_ENCODING, 640);
			if (microphone != null) microphone.startRecording();
		} catch (Exception e) {
			microphone = null;
		}

		final int timeOut = totime;        
		new Thread(new Runnable() {
			public void run() {
				byte[] buffer;
				long start = System.currentTimeMillis();

				// Each pass adds at most one writing packet and one audio frame, so strokes sit
				// between the frames captured around them. Playback replays them in that order.
				while ((System.currentTimeMillis() - start) < timeOut && isRecording) {
					if (writevw != null) {
						byte[] writting = writevw.getWrittings();
						if ((writting != null) && (writting.length > 0)) {
							synchronized (vdoBuffers) { if (isRecording) vdoBuffers.add(writting); }
						}
					}

					buffer = new byte[640];
					if (microphone != null) {
						int result = microphone.read(buffer, 0, buffer.length);                        
						if (result > 0) {
							byte[] encoded = encodeWithSPEEX(buffer);                    
							synchronized (vdoBuffers) { if (isRecording)  vdoBuffers.add(encoded); }
						}						
					}
					else {
						try {
							Thread.sleep(20);
						} catch (Exception ex) 
						{ }
					}
				}

				// Only a timeout reaches this with isRecording still true. A Stop press has
				// already cleared it, so AUTOSTOP is posted once.
				if (isRecording) mHandler.obtainMessage(AUTOSTOP, -1, -1, "").sendToTarget();
				mHandler.obtainMessage(SHOWTOAST, -1, -1, "pkt len="+vdoBuffers.size()).sendToTarget();
				if (microphone != null) {
					microphone.stop();
					microphone.release();
				}
			}
		}).start();
	}

	/**
	 * Draws the view's current size into an RGB_565 bitmap. The layout call pins the view at the
	 * origin before drawing. A zero-sized view makes createBitmap throw, and the caller then
	 * stores a null snapshot.
	 */
	public static Bitmap loadBitmapFromView(View v) {
		Bitmap b = Bitmap.createBitmap( v.getWidth(), v.getHeight(), Bitmap.Config.RGB_565);
		Canvas c = new Canvas(b);
		v.layout(0, 0, v.getWidth(), v.getHeight());
		v.draw(c);
		return b;
	}
	
	/**
	 * Decodes at full size. On OutOfMemoryError or any other failure setImage is not called, and
	 * the board keeps its previous image.
	 */
	public void loadImage(byte[] byt, boolean scaled) {
		try {
			BitmapFactory.Options mOptions = new BitmapFactory.Options();
			mOptions.inJustDecodeBounds = false;
			mOptions.inSampleSize = 1;
			mOptions.inPurgeable = true;

			Bitmap bitmap = BitmapFactory.decodeByteArray(byt, 0, byt.length, mOptions);
			writevw.setImage(bitmap, scaled);
			writevw.setViewDime(screenwidth, screenheight);
		}
		catch(OutOfMemoryError e) {
			System.out.println(""+e.getMessage());
		}
		catch (Exception e2) {}
	}

	/**
	 * Makes the board read-only, starts a streaming AudioTrack, paints the snapshot from slot 0 or
	 * resets the board scale, starts writeToCanvasThread, then replays the packets on a new
	 * thread.
	 */
	private void playBackVdo(boolean clrScr) {
		isPlaying = true;
		isRecording = false;
		if (clrScr) {
			try {
				writevw.clearBoard();
				writevw.close(true);
			}
			catch(Exception e) {}
		}
		try {
			writevw.loadWritingPadView();
			writevw.init();
			writevw.setCanWrite(false);
		}
		catch(Exception e2) {}

		int bufferSize = AudioRecord.getMinBufferSize(PLAYER_SAMPLERATE, RECORDER_CHANNELS, RECORDER_AUDIO_ENCODING);
		try {
			mPlayer = new AudioTrack(AudioManager.STREAM_MUSIC, PLAYER_SAMPLERATE, PLAYER_CHANNELS, RECORDER_AUDIO_ENCODING, bufferSize, AudioTrack.MODE_STREAM);
		}
		catch (Exception e) {}
		if (mPlayer != null) mPlayer.play();
		// play img if available
		try {
			byte[] barr = vdoBuffers.get(0);
			if (barr != null) loadImage(barr, false);
			else {
				writevw.scaledImage(false);
				writevw.setViewDime(screenwidth, screenheight);
			}
		}
		catch (Exception e1) {}
		boolean beg = true;
		int keyfrc = 0;
		for (byte[] barr : vdoBuffers) {
			if (beg) beg=false;
			else if (barr != null) {
				if (isAudioPacket(barr)) {
					keyfrc++;
					if (keyfrc==25) break;
				}
			}
		}
		writeBuffers.clear();
		writeToCanvasThread();

		// Slot 0 is skipped. Audio frames are decoded and written to the stream-mode AudioTrack,
		// whose blocking write paces the loop in real time, so the strokes queued between frames
		// appear about when they were drawn. Clearing isPlaying stops the loop early.
		new Thread(new Runnable() {
			public void run() {
				byte[] decoded;
				pausedur = 0;

				boolean beg=true;
				for (byte[] packet : vdoBuffers) {
					if (beg) {
						beg=false;
						continue;
					}
					if (packet == null) continue;

					if (isAudioPacket(packet)) {
						decoded = decodeWithSPEEX(packet);
						
						if (mPlayer != null) mPlayer.write(decoded, 0, decoded.length);
					}
					else {
						try {
							// Writing packets are decoded as UTF-8 text and later passed to the
							// board's processCommand.
							String wstr = new String(packet, 0, packet.length, "UTF-8");
							if (wstr.length()>0) {
								writeBuffers.add(wstr);
							}
							if (mPlayer == null) {
								Thread.sleep(20);
							}
						}
						catch(Exception e) {}
					}
					if (!isPlaying) break;
				}
				// Only a natural end posts AUTOSTOP, which runs stopRecordingTask to restore the
				// idle buttons.
				if (isPlaying) mHandler.obtainMessage(AUTOSTOP, -1, -1, "").sendToTarget();
				mHandler.obtainMessage(SHOWTOAST, -1, -1, "play finish").sendToTarget();
				if (mPlayer != null) {
					mPlayer.stop();
					mPlayer.release();
				}
				pausedur = 0;
			}
		}).start();
	}

	/**
	 * Scans at most the first five bytes. The bytes "076" followed by the separator mark a writing
	 * packet. A separator at any other position, or none at all, means audio. A shorter packet
	 * with no separator ends the scan through the caught exception and also counts as audio.
	 */
	public boolean isAudioPacket(byte[] incoming) {
		// writing packets start with the tag "076" followed by the separator; everything else is audio
		boolean hasSeparator = false;
		ByteArrayOutputStream values = new ByteArrayOutputStream();
		try {
			for (int i = 0; i < 5; i++) {
				if (incoming[i] != SEPARATOR) values.write(incoming[i]);
				else {
					hasSeparator = true;
					break;
				}
			}
			values.close();
		}
		catch (Exception e) {}
		String svalue = new String(values.toByteArray());
		return !hasSeparator || !svalue.equals("076");
	}

	/**
	 * The encoder is created on the first call and reused, so codec state carries from frame to
	 * frame. The output length varies per frame.
	 */
	private byte[] encodeWithSPEEX(byte[] data) {
		byte[] encodedData = null;
		if (speexEnc == null) {
			speexEnc = new SpeexEncoder();
			speexEnc.init(1, 8, (int) samplerate, mchannel);
		}        
		speexEnc.processData(data, 0, data.length);
		encodedData = new byte[speexEnc.getProcessedDataByteSize()];
		speexEnc.getProcessedData(encodedData, 0);
		return encodedData;
	}

	/**
	 * The decoder is created once and reused. A processData failure is swallowed, and whatever
	 * output is pending is returned, possibly zero bytes.
	 */
	private byte[] decodeWithSPEEX(byte[] encodeddat) {
		byte[] data = null;
		if (speexDec == null) {
			speexDec = new SpeexDecoder();        
			speexDec.init(1, (int) samplerate, mchannel, true);        
		}
		try {
			speexDec.processData(encodeddat, 0, encodeddat.length);
		} catch (Exception e) {}
		data = new byte[speexDec.getProcessedDataByteSize()];
		speexDec.getProcessedData(data, 0);
		return data;
	}

	/**
	 * The handler is built on the UI thread, so worker threads post these codes to update views
	 * there. StartTimer sends TIMERTEXT, the record and play loops send AUTOSTOP and SHOWTOAST,
	 * and writeToCanvasThread sends WRITTING.
	 */
	private static final int TIMERTEXT = 0;
	private static final int AUTOSTOP = 3;
	private static final int SHOWTOAST = 4;
	private static final int WRITTING = 5;
	final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case TIMERTEXT:
				if (mTextTimer != null) mTextTimer.setText(msg.obj + "");
				break;
			case AUTOSTOP:
				// Runs the save in the background, since encrypting the take can take a while.
				new stopRecordingTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				break;
			case SHOWTOAST:
				ToastUtils.longToast(msg.obj + "");
				break;
			case WRITTING:
				writevw.processCommand(msg.obj + "");
				break;
			default: break;
			}
		}
	};
	
	/**
	 * Stops or saves off the UI thread, then restores the same idle button layout as the Stop
	 * handler and clears both flags again.
	 */
	private class stopRecordingTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean isSaved = false;
			try {
				isSaved = stopRecordingOrPlayback();
			}
			catch (Exception e) {
				e.printStackTrace();
				isSaved = false;
			}
			return isSaved;
		}

		@Override
		protected void onPostExecute(Boolean yes) {
			loading.dismiss();
			isRecording = false;
			isPlaying = false;
			if (WriteMode == 1) {
				mButtonSpeak.setVisibility(View.VISIBLE);
				if (solnExists) mButtonSend.setVisibility(View.VISIBLE);
			}
			if (solnExists) mButtonPlay.setVisibility(View.VISIBLE);
			mButtonStop.setVisibility(View.GONE);
			mButtonCancel.setVisibility(View.VISIBLE);
			
		}
	}
	
	private class playBackVdoTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				// Reads the file only when nothing is in memory, so a take just recorded plays
				// straight from vdoBuffers. The extension chooses the format, matching the names
				// stopRecordingOrPlayback() writes.
				if (!audiobsdfile.isEmpty() && vdoBuffers.size() == 0) {
					if (new File(audiobsdfile).exists()) {
						if (audiobsdfile.endsWith(".bsd2")) {
							// A .bsd2 file is a plain serialized list, written when encryption
							// fell back.
							vdoBuffers =  (ArrayList<byte[]>) clsSecurity.DeSerialize(audiobsdfile);
						}
						else if (audiobsdfile.endsWith(".bsd3")) {
							// For voice_..._X.bsd3 this decrypts into voice_..._X.bsd2 and
							// deserializes that file, which is left on disk.
							String serialfile = audiobsdfile.replace(".bsd3", ".bsd2");
							InputStream in = null;OutputStream out = null;
							boolean decrypted = false;
							try {
								in = new FileInputStream(new File(audiobsdfile));
								out = new FileOutputStream(new File(serialfile));
								clsSecurity.decryptfile(in, out, "adm076du");
								decrypted = true;
							} catch (IOException e) {
								decrypted = false;
							} finally {
								if (in != null) {
									try {
										in.close();
									} catch (IOException e) {}
								}
								if (out != null) {
									try {
										out.close();
									} catch (IOException e) {}
								}
							}
							if (decrypted && new File(serialfile).exists()) {
								vdoBuffers =  (ArrayList<byte[]>) clsSecurity.DeSerialize(serialfile);
							}
						}
						else {
							try {
								vdoBuffers = (ArrayList<byte[]>) clsSecurity.OpenEncryptedBSDV2(audiobsdfile, "adm076du"); 
							}
							catch(Exception e2) {}
							// The older OpenEncryptedBSD format is tried when OpenEncryptedBSDV2
							// returns null.
							if (vdoBuffers == null) {
								vdoBuffers = (ArrayList<byte[]>) clsSecurity.OpenEncryptedBSD(audiobsdfile, "adm076du");
							}
						}
						// An empty list instead of null keeps the size check and the later
						// playback loops from throwing.
						if (vdoBuffers == null) vdoBuffers = new ArrayList<byte[]>();
						return vdoBuffers.size() > 0;
					}
					else return false;
				}
				else return vdoBuffers.size() > 0;
			}
			catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean yes) {
			loading.dismiss();
			// Playback and the timer start only when buffers were loaded; otherwise "Can't play"
			// is shown.
			if (yes) {
				try {
					playBackVdo(true);
					StartTimer();
				}
				catch (Exception e) {
					ToastUtils.longToast("play err "+e);
				}
			}
			else ToastUtils.longToast("Can't play");
		}
	}
	
	/**
	 * Polls every 4 ms and sends each new entry once by remembering the last index it forwarded.
	 * If the list grows from empty to 3 entries, indices 0 to 2 are sent and oldcount becomes 2.
	 * Because isPlaying is tested after forwarding, entries added before playback stops are still
	 * sent.
	 */
	private void writeToCanvasThread() {
		new Thread(new Runnable() {
			public void run() {
				int oldcount=-1;
				while (true) {
					for (int i = oldcount+1; i < writeBuffers.size(); i++) {
						oldcount = i;
						mHandler.obtainMessage(WRITTING, -1, -1, writeBuffers.get(i)).sendToTarget();
					}
					if (!isPlaying) break;
					try {
						Thread.sleep(4);
					} catch(Exception e) {}
				}
			}
		}).start();
	}
	
	/**
	 * Posts mm:ss once a second, with hours and days removed. For 125000 ms: tm 2, mrem 2, srem
	 * 125 - 120 = 5, giving "02:05". For 3725000 ms: th 1, mrem 62 - 60 = 2, srem 3725 - 3600 -
	 * 120 = 5, also "02:05".
	 */
	private void StartTimer() {
		stoptimerflg = false;
		final long start = System.currentTimeMillis();

		new Thread(new Runnable() {
			public void run() {
				long ts   =0;
				long tm   =0;
				long th   =0;
				long td   =0;               
				long srem =0;
				long mrem =0;
				long hrem =0;
				String ctime;
				try {
					while (!stoptimerflg)
					{
						ts = (System.currentTimeMillis() - start)-pausedur;
						td = Math.abs(ts / (3600*24*1000));
						th = Math.abs(ts / (3600*1000));
						tm = Math.abs(ts / (60*1000));
						hrem = th - ((td * 24));
						mrem = tm - ((td * (60*24)) + (hrem * 60));
						srem = Math.abs(ts / 1000) - ((td * (60*60*24)) + (hrem * 3600) + (mrem * 60));

						ctime="";
						if (mrem < 10)
							ctime = "0" + mrem;
						else ctime = mrem + "";
						if (srem < 10)
							ctime += ":" + ("0" + srem);
						else ctime += ":" + (srem + "");
						mHandler.obtainMessage(TIMERTEXT, -1, -1, ctime).sendToTarget();
						Thread.sleep(1000);
					}
				}
				catch(Exception e)
				{}
			}
		}).start();
	}

	private void initFields() {
	}

	protected int getContentResId() {
		return R.layout.activity_preview_image;
	}
	
	private class fileDownloadTask extends AsyncTask<String, Void, Boolean> {
		@Override
		protected Boolean doInBackground(String... params) {
			boolean downloaded = false;
			try {
				String freq = params[0];
				int ftype = Integer.parseInt(params[1]);
				
				TCPClient net = new TCPClient();
				String resp = "";
				if (!net.isConnected()) net.connect(NetworkSettings.getHost(), NetworkSettings.getPort());
				if (net.isConnected()) {
					System.out.println(freq);
					byte[] dataBytes = PacketFactory.createPacket(137L, freq);
					net.sendBytes(dataBytes, dataBytes.length);
					resp = net.receive("</se1fie>");
					resp = resp.replace("</se1fie>", "");
					
					System.out.println(resp);
					
					if (resp.indexOf("&") > -1) {
						String[] inf = resp.split("&");
						String fpath = inf[0].trim();
						long fsize   = Long.parseLong(inf[1].trim());
						String filename = (new File(fpath)).getName();
						
						if (filename.indexOf("\\") > -1) filename = filename.replace("\\", "/");
						if (filename.indexOf("/") > -1) filename = filename.substring(filename.lastIndexOf("/")+1);
						
						String dest = "";
						if (ftype == 1) dest = App.ibPath+"photos/";
						else if (ftype == 2) dest = App.ibPath+"audios/";
						else if (ftype == 3) dest = App.ibPath+"videos/";
						else dest =App.ibPath+"docs/";
						
						downloaded = dataSync.downloadFile(fpath, dest, filename, fsize, net);
					}
					
					net.disconnect();
				}
			}
			catch(Exception e) {
				e.printStackTrace();
				downloaded = false;
			}
			
			return downloaded;
		}
		
		/**
		 * Only reports the outcome; the image on screen is not reloaded here.
		 */
		protected void onPostExecute(Boolean yes) {
			loading.dismiss();
			if (yes) ToastUtils.longToast("Done!");
			else ToastUtils.longToast("Failed!");
		}
	}
}
