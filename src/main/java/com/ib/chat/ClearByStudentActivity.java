/*
 * Fetches one open doubt for the subject passed in the intent, shows its image and text, and lets
 * the user either skip it or record an answer made of microphone audio interleaved with
 * handwriting drawn over a snapshot of the doubt. While recording, a worker thread fills
 * vdoBuffers in capture order: a JPEG snapshot first, then Speex-encoded audio frames mixed with
 * writing-command packets. Stopping saves that list to an encrypted file under App.ibPath, with
 * fallback formats told apart by file extension; playback reloads the file, streams audio to an
 * AudioTrack and replays commands on the UI thread through writeBuffers and mHandler. The
 * isRecording and isPlaying flags are shared with those threads, and clearing one of them ends its
 * loop. Sending uploads the saved file and reports it over TCP; skipping sends a packet with point
 * value -1 and then loads the next doubt.
 */
package com.ib.chat;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.pm.PackageManager;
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
import android.support.v4.app.ActivityCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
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
import java.io.OutputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.xiph.speex.SpeexDecoder;
import org.xiph.speex.SpeexEncoder;

/**
 * Handles one doubt at a time; getDoubts replaces the current one after a skip, and a null result
 * closes the activity.
 */
public class ClearByStudentActivity extends Activity {

	String TAG = "DoubtsActivity 789456";
	/**
	 * Read from the "PTVAL" extra; it is shown in the title and sent as the pt field of answers,
	 * while skips send -1 instead.
	 */
	int pointVal = 0;
	ArrayList<DoubtObject> arrayList;
	String subjectCode;
	String mdate;
	String doubtno;
	LinearLayout next;
	
	private ImageButton mButtonPlay;
	private Button mButtonSendRec, mButtonCancelRec;
	private ImageButton stopRecBtn;

	private TextView recTimerTxt;

	/**
	 * Created anew for each recording and stopped and released by the recording thread when its
	 * loop ends.
	 */
	AudioRecord microphone;

	/**
	 * Created anew for each playback and stopped and released by the playback thread after the
	 * last packet.
	 */
	AudioTrack mPlayer;

	String msgtype;
	private int IMAGE_MAX_ZOOM = 4;
	writeOnBoard writevw;
	private RelativeLayout drawlayout;
	TextView subjecttv;
	String subject;
	private TouchImageView2 imageTouchImageView;
	int mrotate = 0;

	private LinearLayout recLayout;
	Button answer, right, left;
	private ProgressDialog progressdialog;
	ImageView addtag;

	/**
	 * Written on the UI thread and polled by worker threads; setting either flag to false makes
	 * the matching recording, playback or canvas loop stop.
	 */
	boolean isRecording = false;
	boolean isPlaying = false;

	/**
	 * 8000 Hz mono 16-bit PCM is used for both capture and playback, so a 640-byte frame holds 320
	 * samples, or 40 ms of sound.
	 */
	private static int RECORDER_SAMPLERATE = 8000;
	private static int RECORDER_CHANNELS = AudioFormat.CHANNEL_IN_MONO;
	private static int PLAYER_CHANNELS = AudioFormat.CHANNEL_OUT_MONO;
	private static int RECORDER_AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;
	private static int PLAYER_SAMPLERATE = RECORDER_SAMPLERATE;
	/**
	 * samplerate and mchannel also initialise the Speex encoder and decoder, so both sides agree
	 * with the capture format.
	 */
	private float samplerate=RECORDER_SAMPLERATE;
	private int mchannel=1;
	/**
	 * Path of the last saved recording, or empty when nothing is saved; its extension (.bsd, .bsd2
	 * or .bsd3) decides how playBackVdoTask reads it back.
	 */
	private String audiobsdfile = "";
	/**
	 * Index 0 is the snapshot packet (possibly null); later entries are audio and writing packets
	 * in capture order. The list also serves as the lock between the recording thread and the stop
	 * step.
	 */
	private ArrayList<byte[]> vdoBuffers = new ArrayList<byte[]>();
	/**
	 * Filled by the playback thread and read by index by writeToCanvasThread, hence the
	 * synchronized wrapper.
	 */
	private List<String> writeBuffers = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * Separate from progressdialog; this one is shown and dismissed by getDoubts while a doubt
	 * loads.
	 */
	ProgressDialog progressDialog;
	byte[] image;
	//audio
	private SpeexDecoder speexDec;
	private SpeexEncoder speexEnc;
	/**
	 * Byte that ends the short header of a writing-command packet; isAudioPacket looks for it
	 * within the first five bytes.
	 */
	private static byte HEADER_MARK = 0x7C;

	/**
	 * Zero or empty until getDoubts loads a doubt.
	 */
	private int QuestionCode = 0;
	private int DoubtID = 0;
	private String toUserId = "";
	
	/**
	 * Built on the main thread, so worker threads post here whenever a view must change; the cases
	 * are 0 timer text, 3 stop, 4 toast and 5 writing command.
	 */
	final Handler mHandler = new Handler() {
		
		   @Override
		   public void handleMessage(Message msg) {
		        switch(msg.what) {
		        	case 0: // timer text update
		        		if (recTimerTxt != null) {
		        			recTimerTxt.setText("" + msg.obj);
		        		}
		        		break;
		        	case 4: // show message
			        	ToastUtils.longToast(""+msg.obj);
			        	break;
		        	case 5: // replay a writing command
		        		// Commands are applied in the order they were posted, which keeps strokes
		        		// in the order they were captured.
		        		writevw.processCommand(""+msg.obj);
		        		break;
		        	case 3: // stop recording / playback
		        		// Reached when recording hits its time limit or playback runs out of
		        		// packets, so both end the same way as a tap on stop.
		        		new stopRecordingTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		        		break;
		            default:
		                break;
		        }
		   }
		};
		
		/**
		 * Returns true only when RECORD_AUDIO is already granted.
		 */
		private boolean checkPermissionsRecordAudio() {
			if (ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
				return false;
			} else {
				return true;
			}
		}
		
		
		private static final int REQUEST_PERMISSIONS_REQUEST_CODE_RECORD = 37;
		/**
		 * Both branches send the same request and no rationale is shown; since the click handler
		 * returns right after asking, the user must tap record again once permission is granted.
		 */
		private void requestPermissionsRecordAudio() {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,Manifest.permission.RECORD_AUDIO)) {
				ActivityCompat.requestPermissions(ClearByStudentActivity.this,new String[] {Manifest.permission.RECORD_AUDIO},REQUEST_PERMISSIONS_REQUEST_CODE_RECORD);
			} else {
				// Request permission.
				ActivityCompat.requestPermissions(ClearByStudentActivity.this,new String[] {Manifest.permission.RECORD_AUDIO},REQUEST_PERMISSIONS_REQUEST_CODE_RECORD);
			}
		}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_clearby_student);
		 
		// Screen size is cached for setViewDime when the snapshot or playback image is loaded onto
		// the board.
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		screenheight = metrics.heightPixels;
		screenwidth = metrics.widthPixels;

		// The extras must be present; SUBCODE must also parse as an int, because getDoubts is
		// started with Integer.parseInt(subjectCode) here and after every skip.
		Bundle b = getIntent().getExtras();

		progressDialog = new ProgressDialog(this);
		subject = b.getString("SUBJECT");
		subjectCode = b.getString("SUBCODE");
		pointVal = b.getInt("PTVAL");
		Log.i(TAG, "onCreate: subject code: " + subjectCode);

		subjecttv = (TextView) findViewById(R.id.subject);
		subjecttv.setText(subject);
		
		stopRecBtn = (ImageButton) findViewById(R.id.btn_stop_rec);
		stopRecBtn.setVisibility(View.VISIBLE);
		mButtonPlay = (ImageButton) findViewById(R.id.btn_play_rec);

		mButtonSendRec = (Button) findViewById(R.id.btn_send_rec);
		mButtonCancelRec = (Button) findViewById(R.id.btn_cancel_rec);

		recTimerTxt = (TextView) findViewById(R.id.timertxt);

		drawlayout = (RelativeLayout) findViewById(R.id.writing_layout);
		recLayout = (LinearLayout) findViewById(R.id.recording_layout);
		recLayout.setVisibility(View.GONE);
		// The board draws inside drawlayout, and that same layout is the one snapshotted as the
		// first recorded packet.
		writevw = new writeOnBoard(this, drawlayout);

		progressdialog = new ProgressDialog(this);
		progressdialog.setMessage("Please wait....");
		answer = (Button) findViewById(R.id.answer);
		
		right = (Button) findViewById(R.id.right);
		left = (Button) findViewById(R.id.left);
		addtag = (ImageView) findViewById(R.id.addtag);

		// Skips the shown doubt; updateSkippedTask loads the next one whatever the server replies.
		right.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				new updateSkippedTask().execute();
			}
		});

		// Starts an answer: only the stop button stays visible until stopRecordingTask shows play,
		// send and cancel.
		left.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!checkPermissionsRecordAudio()) {
					requestPermissionsRecordAudio();
					return;
				}
				
				left.setVisibility(View.GONE);
				right.setVisibility(View.GONE);
				recLayout.setVisibility(View.VISIBLE);
				drawlayout.setVisibility(View.VISIBLE);
				mButtonPlay.setVisibility(View.GONE);
				stopRecBtn.setVisibility(View.VISIBLE);
				mButtonSendRec.setVisibility(View.GONE);
				mButtonCancelRec.setVisibility(View.GONE);

				recordAudioWithWritings();
			}
		});

		// The dialog is dismissed in stopRecordingTask.onPostExecute once the file is saved.
		stopRecBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				progressdialog.show();
				new stopRecordingTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		});

		// playBackVdoTask reads the saved file only when vdoBuffers is empty, so a recording just
		// made plays straight from memory.
		mButtonPlay.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				progressdialog.show();
				stopRecBtn.setVisibility(View.VISIBLE);
				mButtonPlay.setVisibility(View.GONE);
				mButtonSendRec.setVisibility(View.GONE);
				mButtonCancelRec.setVisibility(View.GONE);
				
				new playBackVdoTask().execute();
			}
		});
		
		
		mButtonSendRec.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				recLayout.setVisibility(View.GONE);
				left.setVisibility(View.VISIBLE);
				right.setVisibility(View.VISIBLE);
				// audiobsdfile is cleared after sending, so the same file cannot be sent twice by
				// tapping again.
				if (!audiobsdfile.isEmpty()) {
					sendAudio(new File(audiobsdfile));
					audiobsdfile = "";
					if (writevw != null) {
						writevw.clearBoard();
						writevw.close(true);
					}
				}
			}
		});
		
		// Discards the answer by forgetting the saved path; vdoBuffers is cleared at the start of
		// the next recording.
		mButtonCancelRec.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				recLayout.setVisibility(View.GONE);
				stopRecBtn.setVisibility(View.GONE);
				left.setVisibility(View.VISIBLE);
				right.setVisibility(View.VISIBLE);
				audiobsdfile = "";
				if (writevw != null) {
					writevw.clearBoard();
					writevw.close(true);
				}
			}
		});

		addtag.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			}
		});

		initTouchImageView();
		// Loads the first doubt; the Ref.No title and the IDs used by send and skip come from its
		// result.
		new getDoubts().execute(Integer.parseInt(subjectCode));

	}
	
	// ===============================================================
	// Rotate Image
	// ===============================================================

	public void rotateRight(View v) {
		// The angle grows by 90 on each tap without wrapping, for example four taps give 360,
		// which View.setRotation shows the same as 0.
		mrotate = mrotate + 90;
		if (imageTouchImageView != null)
			imageTouchImageView.setRotation(mrotate);
	}

	/**
	 * Any failure is swallowed, leaving imageTouchImageView null; later uses in displayImage then
	 * fail inside its own try block.
	 */
	private void initTouchImageView() {
		try {
			imageTouchImageView = (TouchImageView2) findViewById(R.id.image_touchimageview);
			imageTouchImageView.setMaxZoom(IMAGE_MAX_ZOOM);
			imageTouchImageView.setVisibility(View.GONE);
		} catch (Exception e) {
		}
	}

	/**
	 * msgtype is a MessageType ordinal: 1 means msg is a local image path, 2 shows the audio
	 * placeholder drawable, and any other value leaves the image view unchanged.
	 */
	private void displayImage(String msg, String msgtxt, int msgtype) {

		try {
			if (msgtype == 1) {
				File file = new File(msg);
				boolean exists = file.exists();

				if (exists) {
					imageTouchImageView.setVisibility(View.VISIBLE);
					drawlayout.setVisibility(View.VISIBLE);
					Uri uri = Uri.fromFile(file);
					// Glide loads at original size, without transforms or disk cache, in ARGB_8888
					// so the doubt image keeps full detail for zooming.
					RequestOptions options = new RequestOptions().dontTransform()
							.format(DecodeFormat.PREFER_ARGB_8888)
							.override(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL);
					Glide.with(this).load(uri).apply(options.diskCacheStrategy(DiskCacheStrategy.NONE)).into(imageTouchImageView);
				} else {
					ToastUtils.longToast("Image file missing!");
				}
			} else if (msgtype == 2) {
				imageTouchImageView.setImageResource(R.drawable.attach_audio);
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		TextView txtMsg = (TextView) findViewById(R.id.message_text_large);
		// Text arrives URL-encoded; if decoding fails the text view keeps whatever it showed
		// before.
		if (msgtxt.length() > 0) {
			try {
				txtMsg.setText(URLDecoder.decode(msgtxt, "UTF-8"));
			} catch (Exception e) {

			}
			drawlayout.setVisibility(View.VISIBLE);
		} else {
			txtMsg.setText("");
		}

	}

	// ===============================================================
	// For recording audio with writing on tab
	// ===============================================================
	
	private void recordAudioWithWritings() {
		// Flags are set before the recording thread starts so its loop condition is already true.
		isPlaying = false;
		isRecording = true;
		try {
			writevw.loadWritingPadView();
			// The limit is 3*60*1000 = 180000 ms, three minutes of recording.
			recordFromMicrophone(3*60*1000);
			StartTimer();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// ===============================================================
	// For timer
	// ===============================================================
	
	boolean stoptimerflg = false;
	/**
	 * Each call resets stoptimerflg and starts a thread that posts elapsed time as mm:ss about
	 * once a second until stoptimerflg becomes true.
	 */
	private void StartTimer(){
		stoptimerflg = false;
		final long start = System.currentTimeMillis();
        new Thread(new Runnable() {
            public void run() {
            	try {
		            while (!stoptimerflg) {
		            	long millis = System.currentTimeMillis() - start;
		            	String diff ="";
		            	  // Worked example: millis 125000 gives days 0, hours 0, minutes 2 and
		            	  // seconds 125-120=5, shown as "02:05"; whole hours are subtracted, so
		            	  // 3725000 ms also shows "02:05".
		            	  long days = Math.abs((millis / 86400000));
		            	  long hours = Math.abs(millis / 3600000);
		            	  long minutes = Math.abs(millis / 60000);
		            	  long seconds = Math.abs(millis / 1000);
		            	  hours = hours - (days * 24);
		            	  minutes = minutes - ((days * 24 * 60) + (hours * 60));
		            	  seconds = seconds - ((days * 24 * 60 * 60) + (hours * 60 * 60) + (minutes * 60));
		            	  String m = ""+minutes;if(minutes<10)m = "0"+ minutes; 
		            	  String s = ""+seconds; if (seconds<10)s= "0"+ seconds;
		            	  diff =  m +":"+ s;
		            			  
		            	mHandler.obtainMessage(0, -1, -1, ""+diff).sendToTarget();
		            	Thread.sleep(1000);
		            }
            	} catch (Exception e) {  }
            }
        }).start();
	}

	// ===============================================================
	// For stopping recording
	// ===============================================================
	
	private boolean stopRecordingOrPlayback() {
		// Ends the timer thread within one sleep of about a second.
		stoptimerflg = true;
		
		boolean allok = true;
		
		if (isRecording) {
			// Clearing the flag under the lock means that once this block exits, the recording
			// thread's guarded adds see false, so the list no longer changes while it is saved.
			synchronized (vdoBuffers) {
				isRecording = false;
			}
			if (vdoBuffers.size() > 0) {
	
				File dir1 = new File(App.ibPath + "audio/");
				if (!dir1.exists())
					dir1.mkdirs();
	
				Date dd = new Date();
				// Example name: QuestionCode 12 and DoubtID 345 give
				// audio/voice_12_345_<milliseconds>.bsd.
				audiobsdfile = App.ibPath + "audio/voice_" + QuestionCode + "_" + DoubtID + "_" + dd.getTime() + ".bsd";
				// First choice is the .bsd format; on failure the partial file is deleted and a
				// serialized .bsd2 copy is written, which is then encrypted into .bsd3.
				allok = clsSecurity.SaveEncryptedBSDV2(audiobsdfile, vdoBuffers, "BSD_KEY_PLACEHOLDER");
				if (!allok) {
					File f1 = new File(audiobsdfile);
					if (f1.exists())
						f1.delete();
					
					// backup files
					String serialfile = App.ibPath + "audio/voice_" + QuestionCode + "_" + DoubtID + "_" + dd.getTime() + ".bsd2";					
					// The same base name is kept so playback can derive the .bsd2 name from the
					// .bsd3 one by swapping the extension.
					audiobsdfile = App.ibPath + "audio/voice_" + QuestionCode + "_" + DoubtID + "_" + dd.getTime() + ".bsd3";
					allok = clsSecurity.Serialize(serialfile, vdoBuffers);
					if (allok) {
						File f = new File(serialfile);	
						if (f.exists()) {
	
							boolean encrypted = false;
							
							InputStream inputStream = null;
							OutputStream outputStream = null;
	 
							try {
								inputStream = new FileInputStream(f);
								outputStream = new FileOutputStream(new File(audiobsdfile));
						           encrypted = clsSecurity.encryptfile(inputStream, outputStream, "BSD_KEY_PLACEHOLDER");
						           inputStream.close();
						           outputStream.close();
		
							} catch (IOException e) {
							}
	
							// If encryption did not succeed, the plain .bsd2 file becomes the one
							// that is sent and played.
							if (!encrypted)
								audiobsdfile = serialfile;
						} else return false;
					} else return allok;
				}
			} else {
				return false;
			}
			// True when any of the save paths succeeded; stopRecordingTask then enables play and
			// send.
			return allok;
		}
		else if (isPlaying) {
			isPlaying = false;
			return true;
		}
		return false;
	}

	@SuppressLint("NewApi")
	protected int byteSizeOf(Bitmap bitmap) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1) {
			return bitmap.getRowBytes() * bitmap.getHeight();
		} else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			return bitmap.getByteCount();
		} else {
			return bitmap.getAllocationByteCount();
		}
	}
	
	// ===============================================================
	// From microphone
	// ===============================================================
	private void recordFromMicrophone(final int msec) {
		// msec caps the recording length; the board is cleared and writable before the snapshot,
		// so the snapshot shows the doubt without old strokes.
		isRecording = true;
		writevw.setCanWrite(true);
		writevw.clearBoard();

		audiobsdfile = "";
		if (vdoBuffers == null)
			vdoBuffers = new ArrayList<byte[]>();
		vdoBuffers.clear();
		// this first packet will be for img
		byte[] buf = null;
		try {
			// A failed snapshot leaves buf null; playback sees a null first packet and falls back
			// to writevw.scaledImage.
			Bitmap bmp = loadBitmapFromView(drawlayout);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			bmp.compress(Bitmap.CompressFormat.JPEG, 40, baos);
			buf = baos.toByteArray();
			bmp.recycle();
			
			System.out.println("img size="+buf.length);
		} catch (Exception ex) {
			
		}

		// Added even when null so index 0 is always the image slot, because playback skips the
		// first packet without looking at it.
		vdoBuffers.add(buf);
		
		// Sets the snapshot as the board background, so new writing is drawn over the same picture
		// the viewer will get.
		if (buf != null) {
			loadImage(buf, false);
		}

		try {
			int samp = (int) samplerate;
			int chann = AudioFormat.CHANNEL_IN_MONO;

			// 640 bytes = 320 16-bit mono samples per read
			microphone = new AudioRecord(MediaRecorder.AudioSource.MIC, samp, chann, RECORDER_AUDIO_ENCODING, 640);
			
			// If the AudioRecord cannot be created, microphone stays null and the loop collects
			// only writing, sleeping 20 ms per pass.
			if (microphone != null)
				microphone.startRecording();
		} catch (Exception e) {
			microphone = null;
		}

		// Each pass first takes any new writing from the board and then blocks on a 640-byte read
		// of about 40 ms, so writing packets land between the audio frames they happened during;
		// playback relies on this order for timing.
		new Thread(new Runnable() {
			public void run() {

				long starttime = System.currentTimeMillis();
				long endtime = starttime;

				// Ends when the time limit passes or stop clears isRecording.
				while ( (endtime - starttime) < msec && isRecording) {
					if (writevw != null) {
						byte[] l = writevw.getWrittings();
						if (l != null && l.length > 0) {
							synchronized (vdoBuffers) {
								// Checked again inside the lock so nothing is appended once stop
								// has begun saving.
								if (isRecording)
									vdoBuffers.add(l);
							}
						}
					}

					byte[] buffer = new byte[640];
					
					if (microphone != null) {
						int r = microphone.read(buffer, 0, buffer.length);
						if (r > 0) {
							byte[] encoded = encodeWithSPEEX(buffer);
							synchronized (vdoBuffers) {
								if (isRecording)
									vdoBuffers.add(encoded);
							}
						}
					} else
						try {
							Thread.sleep(20);
						} catch (Exception e) {
						}

					endtime = System.currentTimeMillis();
				}

				// Still recording here means the time limit ended the loop, so stop is triggered
				// through the handler.
				if (isRecording) {
					mHandler.obtainMessage(3, -1, -1, "").sendToTarget();
				}
				mHandler.obtainMessage(4, -1, -1, "pkt len=" + vdoBuffers.size()).sendToTarget();

				// The microphone is released here instead of in the stop step, after the last read
				// has returned.
				if (microphone != null) {
					microphone.stop();
					microphone.release();
				}
			}
		}).start();

	}

	/**
	 * The view must already have a non-zero size, since createBitmap rejects zero width or height;
	 * the caller catches that.
	 */
	public static Bitmap loadBitmapFromView(View v) {
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.RGB_565);
		Canvas c = new Canvas(b);
		// Lays the view out at its current size before drawing it onto the RGB_565 canvas.
		v.layout(0, 0, v.getWidth(), v.getHeight());
		v.draw(c);
		return b;
	}
	
	/**
	 * Decodes the bytes at full size and hands the bitmap to the board with the cached screen
	 * size; out-of-memory and other errors are only logged or ignored.
	 */
	public void loadImage(byte[] _buf, boolean scale) {
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = 1;
			options.inJustDecodeBounds = false;
			options.inPurgeable = true;

			Bitmap bitmap = BitmapFactory.decodeByteArray(_buf, 0, _buf.length, options);
			writevw.setImage(bitmap, scale);

			writevw.setViewDime(screenwidth, screenheight);
		} catch (OutOfMemoryError e) {
			System.out.println("" + e.getMessage());
		} catch (Exception err) {
		}
	}
	
	private int screenwidth = 0;
	private int screenheight = 0;
	// ===============================================================
	// For playback
	// ===============================================================
	private void playBackVdo(boolean loadimg) {
		// Runs on the UI thread from playBackVdoTask; with loadimg true the board is cleared and
		// closed, then reopened read-only so replayed strokes cannot be mixed with touches.
		isPlaying = true;
		isRecording = false;
		if (loadimg) {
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

		// The track buffer is sized from the recorder's minimum buffer for the same format.
		int size = AudioRecord.getMinBufferSize(RECORDER_SAMPLERATE,RECORDER_CHANNELS,RECORDER_AUDIO_ENCODING);
		try {
			mPlayer = new AudioTrack(AudioManager.STREAM_MUSIC,PLAYER_SAMPLERATE, PLAYER_CHANNELS,RECORDER_AUDIO_ENCODING, size, AudioTrack.MODE_STREAM);
		} catch (Exception e) {
		}

		if (mPlayer != null) {
			mPlayer.play();
		}

		// Packet 0 restores the recorded background before any command is replayed.
		try {
			byte[] l = vdoBuffers.get(0);
			if (l != null ) {
				loadImage(l, false);
			} else {
				writevw.scaledImage(false);
				writevw.setViewDime(screenwidth, screenheight);
			}
		} catch (Exception e) {
		}

		// Cleared before the canvas thread starts so its index begins at the first command of this
		// playback.
		writeBuffers.clear();
		writeToCanvasThread();

		// Writing to a streaming AudioTrack blocks when its buffer is full, so audio frames pace
		// this loop and the commands between them reach the board at about the moment they were
		// drawn.
		new Thread(new Runnable() {
			public void run() {

				boolean firstPacket = true;

				Iterator<byte[]> iter = vdoBuffers.iterator();

				while (iter.hasNext()) {
					byte[] packet = iter.next();

					// first packet is initialized with img
					if (firstPacket)
						firstPacket = false;
					else if (packet != null) {
						// Packets without the writing header, including short ones, are treated as
						// Speex audio.
						boolean isAudioPacket = isAudioPacket(packet);
							if (isAudioPacket) {
								byte[] decoded = decodeWithSPEEX(packet);
								{
									// Without a player the audio is dropped and only the 20 ms
									// sleeps after commands pace the replay.
									if (mPlayer != null) 
									mPlayer.write(decoded, 0, decoded.length);
								}
							} else {
								try {
									String cmd = new String(packet, 0, packet.length, "UTF-8");
									if (cmd.length() > 0) {
										writeBuffers.add(cmd);
									}
									if (mPlayer == null) {
										try {
											Thread.sleep(20);
										} catch (Exception e) {
										}
									}
								} catch (Exception e) {
								}
							}
					}

					// Lets the stop button end playback before all packets are read.
					if (!isPlaying)
						break;
				}

				// Reaching the end while still playing triggers the normal stop through the
				// handler, which clears isPlaying and so ends the canvas thread.
				if (isPlaying) {
					mHandler.obtainMessage(3, -1, -1, "").sendToTarget();
				}
				mHandler.obtainMessage(4, -1, -1, "play finish").sendToTarget();
				if (mPlayer != null) {
					mPlayer.stop();
					mPlayer.release();
				}
			}
		}).start();
	}

	/**
	 * Polls every 4 ms; currIdx holds the last forwarded index, so each command is posted once and
	 * in order, and the thread exits when isPlaying becomes false.
	 */
	private void writeToCanvasThread() {
		new Thread(new Runnable() {
			public void run() {

				int currIdx = -1;
				while (true) {

					// hand over every command added since the last pass
					for (int x = currIdx + 1; x < writeBuffers.size(); x++) {
						mHandler.obtainMessage(5, -1, -1, "" + writeBuffers.get(x)).sendToTarget();
						currIdx = x;
					}

						if (!isPlaying) {
							return;
						}

					try {
						Thread.sleep(4);
					} catch (Exception e) {
					}
				}
			}
		}).start();
	}
	
	//============================================================================
    //a packet is a writing command if its first bytes are "076" followed by the mark;
    //everything else is audio
	//============================================================================
	public boolean isAudioPacket(byte[] thebuffer) {
		// Collects bytes until the mark within the first five bytes; a packet is writing only when
		// the mark is found and the bytes before it read "076". A packet shorter than five bytes
		// with no mark fails the index, is caught, and counts as audio.
		boolean hasMark = false;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		
		try {
			for (int x = 0; x < 5; x++) {
				if (thebuffer[x] != HEADER_MARK)
					baos.write(thebuffer[x]);
				else {
					hasMark = true;
					break;
				}
			}
			
			baos.close();
		} catch (Exception e) {
			
		}
		
		if (hasMark) {
			String str = new String(baos.toByteArray());
			if (str.equals("076"))
				return false;
		}
		
		return true;
	}

	//=============================================================
	//SPEEX encode / decode
	//=============================================================
	private byte[] encodeWithSPEEX(byte[] buffer) {
		// The encoder is created on first use and kept, so its state carries across frames and
		// recordings.
		if (speexEnc == null) {
			speexEnc = new SpeexEncoder();
			speexEnc.init(1, 8, (int) samplerate, mchannel);// mode=1, quality=8
		}

		speexEnc.processData(buffer, 0, buffer.length);

		// The output size is whatever the encoder reports for the frame just processed.
		byte[] encoded = new byte[speexEnc.getProcessedDataByteSize()];
		speexEnc.getProcessedData(encoded, 0);

		return encoded;
	}

	private byte[] decodeWithSPEEX(byte[] encoded) {

		// Created on first use and kept for later playbacks, like the encoder.
		if (speexDec == null) {
			speexDec = new SpeexDecoder();
			speexDec.init(1, (int) samplerate, mchannel, true);
		}

		// Decode errors are ignored; the array returned then holds whatever the decoder reports as
		// processed, which may be empty.
		try {speexDec.processData(encoded, 0, encoded.length);} catch (Exception e) {  }

		byte[] decoded = new byte[speexDec.getProcessedDataByteSize()];
		speexDec.getProcessedData(decoded, 0);

		return decoded;
	}

    
	/**
	 * Only a non-empty existing file is sent; a missing file and an empty file get different
	 * toasts.
	 */
	private void sendAudio(File f) {
		try {

			if (f.exists() && f.length() > 0) {
				ConvMessage msg = new ConvMessage("", "" + f.getAbsolutePath(), 
						UserType.SELF, Status.PENDING, 
						MessageType.AUDIO, 0, System.currentTimeMillis(), f.length(), "", DoubtID, -1, "");
				// The thread pool is used where executeOnExecutor exists, API 11 and up.
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) 
					new sendMessageTask(msg).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				else 
					new sendMessageTask(msg).execute();
			} 
			else if (!f.exists()) ToastUtils.shortToast("audio file not found!");
			else ToastUtils.longToast("File format invalid!");
		} catch (Exception e) {
			ToastUtils.shortToast("" + e);
		}
	}
	
	/**
	 * Uploads the recording and then reports it to the server; the reply decides the toast.
	 */
	private class sendMessageTask extends AsyncTask<Void, Void, String> {

		ConvMessage chatMessage;

		sendMessageTask(ConvMessage chatMessage) {
			this.chatMessage = chatMessage;
		}

		@Override
		protected void onPreExecute() {
			progressdialog.show();
		}

		@Override
		protected String doInBackground(Void... params) {
			try {
				String did = ""+DoubtID;
				String toid = ""+toUserId;
				String imgurl = "";
				// Only a non-empty imageUrl is uploaded; the URL that dataSync returns is what
				// goes into the server packet.
				if (!chatMessage.imageUrl.isEmpty())
					imgurl = dataSync.uploadFile(chatMessage.imageUrl, ""+chatMessage.getMessageType().ordinal());
				// The message type is sent as its ordinal, matching how displayImage reads types.
				return sendMsgToServer(chatMessage.getMessageText(), chatMessage.getMessageType().ordinal(), imgurl, 0, did, toid, 0);
			} catch (Exception e) {
				return ""+e;
			}
		}

		@Override
		protected void onPostExecute(String result) {
			progressdialog.dismiss();
			
			// Success is shown by "convid=" in the reply, for example "convid=981" shows "Ref.
			// ID=981"; validation strings and "" count as failure.
			if (result.indexOf("convid=") > -1) {
				ToastUtils.longToast("Sent! Ref. ID="+result.replace("convid=", "").trim());
			} else {
				ToastUtils.longToast("Failed to submit!");
			}
		}
	}

// ===============================================================
// Play recording
// ===============================================================
private class playBackVdoTask extends AsyncTask<Void, Void, Boolean> {

	/**
	 * Loads packets from disk only when memory is empty and a saved path exists; returns false
	 * when there is nothing to play.
	 */
	@Override
	protected Boolean doInBackground(Void... params) {
		try {
			boolean allok2play = true;
			
			if (!audiobsdfile.isEmpty() && vdoBuffers.size() == 0) {
				File f = new File(audiobsdfile);
				if (f.exists()) {
					// .bsd2 is the plain serialized list.
					if (audiobsdfile.endsWith(".bsd2")) { // ** load for .bsd2
						vdoBuffers = (ArrayList<byte[]>) clsSecurity.DeSerialize(audiobsdfile);
					} 
					else if (audiobsdfile.endsWith(".bsd3")) { // backup files
						// .bsd3 is decrypted into the sibling .bsd2 file, which is then
						// deserialized.
						String serialfile = audiobsdfile.replace(".bsd3", ".bsd2");
						boolean decrypted = false;
	
						InputStream inputStream = null;
						OutputStream outputStream = null;
						try {
							inputStream = new FileInputStream(new File(audiobsdfile));
							outputStream = new FileOutputStream(new File(serialfile));
							clsSecurity.decryptfile(inputStream, outputStream, "BSD_KEY_PLACEHOLDER");
							decrypted = true;
						} catch (IOException e) {
							decrypted = false;
						} finally {
							if (inputStream != null) {
								try {
									inputStream.close();
								} catch (IOException e) {
								}
							}
							if (outputStream != null) {
								try {
									outputStream.close();
								} catch (IOException e) {
								}
							}
						}
	
						if (decrypted) {
							File f1 = new File(serialfile);
							if (f1.exists()) {
								vdoBuffers = (ArrayList<byte[]>) clsSecurity.DeSerialize(serialfile);
							}
						}
					} 
					else { // ** default for .bsd
						// For .bsd the V2 reader is tried first, and the older reader is used when
						// it gives no list.
						try {
							vdoBuffers = (ArrayList<byte[]>) clsSecurity.OpenEncryptedBSDV2(audiobsdfile, "BSD_KEY_PLACEHOLDER");
						} catch (Exception e) { 	
						}
						
						if (vdoBuffers == null)
							vdoBuffers = (ArrayList<byte[]>) clsSecurity.OpenEncryptedBSD(audiobsdfile, "BSD_KEY_PLACEHOLDER");
					}
					
					// A null result becomes an empty list so the size check below reports the file
					// as unplayable.
					if (vdoBuffers == null)
						vdoBuffers = new ArrayList<byte[]>();
					
					if (vdoBuffers.size() <= 0)
						allok2play = false;
				} else
					allok2play = false;
					
			} else if (vdoBuffers.size() <= 0)
				allok2play = false;

			return allok2play;
		} catch (Exception e) {			
			e.printStackTrace();
		}

		return false;
	}

	@Override
	protected void onPostExecute(Boolean allok2play) {
		// Dismisses the dialog shown by the play button before playback starts or fails.
		progressdialog.dismiss();
		if (allok2play) {
			try {
				// Any error while starting playback is shown and handled by the normal stop path.
				ClearByStudentActivity.this.playBackVdo(true);	
				StartTimer();
			} catch (Exception e) {			
				ToastUtils.longToast("play err "+e);
				new stopRecordingTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		} else {
			ToastUtils.longToast("Can't play");
		}
	}
}
	
	
	/**
	 * Runs the stop and save off the UI thread, then switches the controls to play, send and
	 * cancel.
	 */
	private class stopRecordingTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				return stopRecordingOrPlayback();
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean allok) {
			progressdialog.dismiss();
			// Cleared again here as well as in the stop step.
			isRecording = false;

			mButtonPlay.setVisibility(View.VISIBLE);
			stopRecBtn.setVisibility(View.GONE);
			mButtonSendRec.setVisibility(View.VISIBLE);
			mButtonCancelRec.setVisibility(View.VISIBLE);
			
			// When saving failed, only cancel stays usable.
			if (!allok) {
				mButtonPlay.setVisibility(View.GONE);
				mButtonSendRec.setVisibility(View.GONE);
				ToastUtils.longToast("Unable to save recording. Only image can send!");
			}
		}
	}

	// task to skip the doubt
	private class updateSkippedTask extends AsyncTask<Void, Void, String> {


		/**
		 * Marks the doubt as skipped, then always loads another one.
		 */
		@Override
		protected void onPreExecute() {
			progressDialog.setMessage("Loading...");
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressdialog.show();
		}

		@Override
		protected String doInBackground(Void... params) {
			
			try {
				String did = ""+DoubtID;
				String toid = ""+toUserId;
				return sendSkipMsgToServer("", 0, "", -1, did, toid, 0);
			} catch (Exception e) {
				return ""+e;
			}

		}

		@Override
		protected void onPostExecute(String result) {
			progressdialog.dismiss();
			
			if (result.indexOf("convid=") > -1) {
				ToastUtils.longToast("You have skipped! Ref. ID="+result.replace("convid=", "").trim());
			} else {
				ToastUtils.longToast("Failed to submit!");
			}
			
			// The next doubt is fetched even when the skip failed.
			new getDoubts().execute(Integer.parseInt(subjectCode));

		}
	}// end updateSkippedTask

	// task for get doubt from server
	public class getDoubts extends AsyncTask<Integer, Void, DoubtMessage> {


		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			Log.i(TAG, "onPreExecute: ");
			progressDialog.setMessage("Loading...");
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.show();

		}

		/**
		 * Network fetch of one doubt for the subject code; a null result makes onPostExecute close
		 * the activity.
		 */
		protected DoubtMessage doInBackground(Integer... params) {
			return dataSync.getSingleDoubt(params[0]);
		}

		protected void onPostExecute(final DoubtMessage chatMessage) {

			Log.i(TAG, "onPostExecute: ");
			if (progressDialog != null)
				progressDialog.dismiss();
            
			// A null doubt ends the activity after the toast.
			if (chatMessage != null) {
			    // These three values feed the recording file name and every send or skip.
			    DoubtID = chatMessage.DoubtNo;
			    QuestionCode = chatMessage.getQnCode();
			    toUserId = chatMessage.SendToUser;
				subjecttv.setText("Ref.No:"+DoubtID+"(Value :"+pointVal+")");

				displayImage(chatMessage.imageUrl, chatMessage.getMessageText(), chatMessage.getMessageType().ordinal());
 
			} else {
				ToastUtils.longToast("No data found!");
				finish();
			}
		}
	}
	
	// ===============================================================
	// send/skip msg to server
	// ===============================================================	
	
	private String sendMsgToServer(String _msg, int _msgtype, String _url, long _msgid, String _did, String _to, int _pltoid) {
		// Runs off the UI thread; problems are reported as strings instead of exceptions, and
		// callers treat any reply without "convid=" as failure.
		if (_did.isEmpty())
			return "not valid";
		
		if (UserInfo.MobileNo.isEmpty())
			return "not active";
		
		if (_msg.trim().isEmpty() && _url.trim().isEmpty())
			return "not valid";
		
		// "" is returned when the connection cannot be made or any send or receive throws.
		String retstr = "";
		TCPClient cProg = new TCPClient();

		try {

			if (!cProg.isConnected()) cProg.connect(NetworkSettings.getHost(), NetworkSettings.getPort());//Connect to server
			
					if (!cProg.isConnected())
						return "";

					// Fields are joined as key=value pairs with "&", so "&" inside url and msg is
					// replaced by "[amp]" to keep the fields apart; 176 is the packet type used
					// for both send and skip.
					byte[] m = PacketFactory.createPacket(176L, "from=" + UserInfo.MobileNo + "&to="+_to+"&url=" + _url.replace("&", "[amp]") + "&type="+_msgtype+"&msg=" + _msg.replace("&", "[amp]") + "&mid="+_msgid+"&did=" + _did+"&st="+subjectCode+"&pt="+pointVal+"&cc="+UserInfo.CountryCode);
					cProg.sendBytes(m, m.length);
					// Reads until the reply terminator and then strips it, leaving for example
					// "convid=981".
					String res = cProg.receive("</se1fie>");
					res = res.replace("</se1fie>", "");
					retstr = res;
			
		} catch (Exception e) {
			return "";
		}

		try {cProg.disconnect();} catch (Exception e) { }

		return retstr;
	}
	
	/**
	 * Same packet as sendMsgToServer, but the text may be empty, msg and url are not escaped, and
	 * pt is fixed at -1 to mark a skip.
	 */
	private String sendSkipMsgToServer(String _msg, int _msgtype, String _url, long _msgid, String _did, String _to, int _pltoid) {
		if (_did.isEmpty())
			return "not valid";
		
		if (UserInfo.MobileNo.isEmpty())
			return "not active";
		
		String retstr = "";
		TCPClient cProg = new TCPClient();

		try {

			if (!cProg.isConnected()) cProg.connect(NetworkSettings.getHost(), NetworkSettings.getPort());//Connect to server
			
					if (!cProg.isConnected())
						return "";

					// Callers pass an empty message and url, so the payload carries only the IDs,
					// subject, country code and pt=-1.
					byte[] m = PacketFactory.createPacket(176L, "from=" + UserInfo.MobileNo + "&to="+_to+"&url=" + _url+"&type="+_msgtype+"&msg=" + _msg+"&mid="+_msgid+"&did=" + _did+"&st="+subjectCode+"&pt=-1"+"&cc="+UserInfo.CountryCode);
					cProg.sendBytes(m, m.length);
					String res = cProg.receive("</se1fie>");
					res = res.replace("</se1fie>", "");
					retstr = res;
			
		} catch (Exception e) {
			return "";
		}

		try {cProg.disconnect();} catch (Exception e) { }

		return retstr;
	}
	
}
