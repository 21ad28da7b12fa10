/*
 * Full-screen activity that plays the path or address passed in the launching intent's "VFILE"
 * extra through a VideoView, with its own play/pause buttons, a progress bar and elapsed/total
 * time labels. onCreate binds the views and calls playFile, which after a one-second delay posts
 * the path to adHandler. The handler sets that path on the VideoView, and when the clip is
 * prepared onPrepared wires the listeners, builds a CountDownTimer that refreshes time and
 * progress every 500 ms, and starts playback. readyToPlay, the timer and the visibility of the two
 * buttons are shared by playMedia, stopMedia and the listeners, so the buttons only vibrate until
 * onPrepared has run.
 */
package com.ib.Player;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.galdenex.DoubtGanga.R;

import java.io.File;

public class VideoPlayer extends Activity implements MediaPlayer.OnPreparedListener,MediaPlayer.OnErrorListener
{
    private VideoView vv;
    /**
     * Set true only at the end of onPrepared and cleared in onCreate and initMedia; playMedia does
     * nothing but vibrate while it is false.
     */
    private boolean readyToPlay;
    private ImageView logo;
    private Button play;
    private Button stop;
    private TextView mediaTime;
    private TextView mediaTimeElapsed;
    private TextView url;
    private ProgressBar progress;
    private MediaController ctlr;
    /**
     * Null until the first onPrepared builds it with the clip's duration; onStop checks for null
     * before cancelling it.
     */
    private CountDownTimer timer;
    private ProgressDialog loading;
    private Vibrator vibrator;
    /**
     * Replaced by the trimmed path once adHandler receives it, so it holds whatever was last
     * handed to setVideoPath.
     */
    String videofile="";
    Handler pghandler=new Handler();

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState); 
        // The title feature has to be requested before setContentView, otherwise Android throws
        // when the feature is requested after content exists.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
         
        setContentView(R.layout.vstream_main);
        
        vv = (VideoView)this.findViewById(R.id.videoView1);
        vv.setOnErrorListener(this);
        vv.setOnPreparedListener(this);
        
        Bundle extras =getIntent().getExtras(); 
        // The launching intent has to carry a "VFILE" string extra; this value is the only source
        // of the first clip.
        videofile =extras.getString("VFILE");
        
        ((TextView)findViewById(R.id.appTitle)).setText("");
        
        url =(TextView)findViewById(R.id.mediaURL);
        play =(Button)findViewById(R.id.buttonPlay);
        stop =(Button)findViewById(R.id.buttonPause);
        logo =(ImageView)findViewById(R.id.imageView1);
        // The controller is only attached to vv when a path arrives in adHandler, not here.
        ctlr =new MediaController(this);
        mediaTime =(TextView)findViewById(R.id.time);
        mediaTimeElapsed =(TextView)findViewById(R.id.timeElapsed);
        
        progress =(ProgressBar)findViewById(R.id.progressBar);
        
        loading =new ProgressDialog(this);
        loading.setMessage("Loading...");
        
    	vibrator =(Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
        
        readyToPlay =false;
      
        // Playback does not start here: playFile posts the path after a delay, and the actual
        // start happens in onPrepared.
        playFile(videofile);
        
    }

    public void onStart() {
        super.onStart();
    }

    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
    }
   
    /**
     * The View argument is ignored; the clip is paused and rewound through stopMedia before the
     * activity closes.
     */
    public void exitPlayer(View v)
    {
    	stopMedia(null);
       
        finish();
    }

    
/**
 * Waits one second on the calling thread's looper, then posts to adHandler. If a file exists at
 * vfile its absolute path is sent, otherwise vfile is sent unchanged, so both local files and
 * other strings such as stream addresses reach setVideoPath; both branches send
 * MSG_FETCHEDASSET_FOUND. Any exception inside the runnable is caught and dropped, so nothing is
 * shown.
 */
private void playFile(final String vfile) {
		
		new Handler().postDelayed(new Runnable()
        {
            public void run()
            {
            	try{
					File file = new File(vfile);
					if( file.exists() ){
						adHandler.obtainMessage(
								MSG_FETCHEDASSET_FOUND, 
								-1, -1,
	    				   		file.getAbsolutePath()).sendToTarget();
					} else {
						adHandler.obtainMessage(
								MSG_FETCHEDASSET_FOUND, 
								-1, -1,
	    				   		vfile).sendToTarget();
					}
					
				} catch( Exception ex ){
	    	        
				}
            }
        }, 1000);
	}
    
    /**
     * Message codes read from msg.what in adHandler; playFile sends only MSG_FETCHEDASSET_FOUND.
     */
    private static final int MSG_INITLEARNINGXML = 1;
    private static final int MSG_INTERNALERROROCURRED = 2;
    private static final int MSG_CCERRORCODE = 3;
    private static final int MSG_FETCHEDASSET_FOUND = 8;
    private static final int MSG_FETCHEDASSET_NOT_FOUND = 9;

    /**
     * Created while the activity is constructed, so it is bound to that thread's looper and its
     * branches touch vv and the dialogs on the UI thread.
     */
    private final Handler adHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch( msg.what ) {
	    	case MSG_INITLEARNINGXML:{
                String fileVersion = (String)msg.obj;
                break;
            }    
		    case MSG_FETCHEDASSET_FOUND:{
		    	String fetchedFile = (String)msg.obj;
                // setVideoPath makes the VideoView prepare the clip, which ends in either
                // onPrepared or onError.
                videofile =fetchedFile.trim();
    	        vv.setVideoPath(videofile);
    	        
    			ctlr.setMediaPlayer(vv);
    	        vv.setMediaController(ctlr);
    	        vv.requestFocus();
				break;
			}
		    case MSG_FETCHEDASSET_NOT_FOUND:{
				// Reloads from the text in the url field rather than from the original extra.
				initMedia(null);
				break;
			}
		    case MSG_INTERNALERROROCURRED:{
		    	String message = (String)msg.obj;
            	// Error messages arrive as the message object and are shown in an OK-only dialog.
            	showDialog( message );
				break;
			}
			case MSG_CCERRORCODE:{
				String message = (String)msg.obj;
            	showDialog( message );
				break;
			}
		    }
		}
    }; 
    
    /**
     * Not cancelable, so the back key cannot close it; only OK dismisses it.
     */
    public void showDialog( String message ){
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton("OK",
               new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                	   dialog.dismiss();
                	   
                   }
               });
        
        builder.show();
    }
    
    /**
     * OK resumes playback through playMedia(play), which still needs readyToPlay; Cancel only
     * closes the dialog.
     */
    public void showConfirmDialog( String message ){
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton("OK",
               new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                	   dialog.cancel();
                	   playMedia(play);
                   }
               });
        
        builder.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) 
                   {
							dialog.dismiss();
					   }
      		});
        
        builder.show();
    }
    
    public void prevVideo(View v)
    {
        initMedia(v);
    }
    
    /**
     * Hides the soft keyboard and shows the loading dialog, which onPrepared or onError hides
     * again. It clears readyToPlay so the buttons are inert during the reload, rewinds the current
     * clip, then loads the trimmed url field text through the same delayed playFile path used at
     * start-up.
     */
    public void initMedia(View v)
    {
        InputMethodManager imm = (InputMethodManager)getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(url.getWindowToken(), 0);
        loading.show();
        buttonVibrate();
        readyToPlay =false;
        stopMedia(null);
        
        playFile( url.getText().toString().trim() );
    }

        
    
    /**
     * Returning false leaves the error unhandled, so the VideoView goes on with its default error
     * handling after the loading dialog is hidden.
     */
    public boolean onError(MediaPlayer player, int arg1, int arg2)
    {
        loading.hide();
        return false;
    }

    /**
     * Runs once the clip is prepared. It turns off looping, sets up the logo, buffering, seek and
     * touch handlers, builds the countdown timer for the clip's full length, fills in the time
     * labels and starts playback. Because it replaces the timer and listeners, each new prepare
     * discards the previous ones.
     */
    public void onPrepared(MediaPlayer player)
    {
    	Log.d(this.getClass().getName(),"prepared");

        player.setLooping(false); // no looping now

        loading.hide(); // loading icon is also hidden
        int videoHeight =player.getVideoHeight();
        int videoWidth =player.getVideoWidth();

        if(videoHeight==0 || videoWidth ==0)
        {
            Log.d(this.getClass().getName(),"logo on");
            logo.setVisibility(ImageView.VISIBLE); // image logo is shown while there is no video size
            
        } 
        else {
            Log.d(this.getClass().getName(),"logo off");
            logo.setVisibility(ImageView.INVISIBLE);
        }

        player.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() { //to show and hide logo

            public void onVideoSizeChanged(MediaPlayer player, int width, int height) {
                if(width ==0 || height ==0)
                {
                    Log.d(this.getClass().getName(),"logo on");
                    logo.setVisibility(ImageView.VISIBLE);
                } 
                else {
                    Log.d(this.getClass().getName(),"logo off");
                    logo.setVisibility(ImageView.INVISIBLE);
                }
                
            }
            
        });

        player.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() { //for progress bar of buffering
            
            public void onBufferingUpdate(MediaPlayer player, int percent) {
            Log.d(this.getClass().getName(), "percent: "+percent);
            // The buffered percentage becomes the secondary progress, which also caps how far a
            // touch on the bar can seek.
            progress.setSecondaryProgress(percent);
                
            }
        });
        
        // After a seek the bar moves to the new position as a percentage, e.g. 30 000 ms of 120
        // 000 ms gives 25. The timer is restarted only while playing, so a paused clip stays
        // paused.
        player.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
        
          public void onSeekComplete(MediaPlayer player) {
            int pos=vv.getCurrentPosition(); 
            progress.setProgress((int)(100f*pos/vv.getDuration()));
            if(timer!=null && player.isPlaying())
            timer.start();
              
              if(!player.isPlaying())
              {
                  Log.d(this.getClass().getName(),"play: pause");
              }
              mediaTimeElapsed.setText(countTime(vv.getCurrentPosition()));
          }
        });
        
        // No completion callback is kept; the timer's onFinish is what calls stopMedia.
        player.setOnCompletionListener(null);
        readyToPlay =true;
        Log.d(this.getClass().getName(),"readytoplay");
        
        final int duration =vv.getDuration();
        final int pos =vv.getCurrentPosition();

        progress.setProgress(pos);
        
       // Counts down the clip's full duration from each start() call and ticks every 500 ms.
       // playMedia starts and cancels it, and onFinish rewinds through stopMedia.
       timer =new CountDownTimer(duration, 500){

                
            public void onFinish() {
            stopMedia(null);
            }

                
            // Refreshes the elapsed label and the bar as a percentage, e.g. 45 000 ms of 180 000
            // ms gives 25.
            public void onTick(long millisUntilFinished) {
                
            mediaTimeElapsed.setText(countTime(vv.getCurrentPosition()));
            
            float pos = vv.getCurrentPosition();
            float dur = vv.getDuration();

            pos = (pos / dur) * 100;
            progress.setProgress((int)pos);
            }
            
            };
        	// Converts the touch x into a percentage of the bar width, clamps it to the buffered
        	// percentage, then seeks to that share of the duration. For example, a touch at 150 px
        	// on a 600 px bar gives 25, but with only 20 percent buffered it seeks to 20 ×
        	// duration / 100 ms. Returning true keeps the whole gesture on the bar.
        	progress.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				ProgressBar pg = ((ProgressBar)v);
	            int pos = (int)(100*event.getX()/pg.getWidth());
	            if(pos>pg.getSecondaryProgress())
	            pos=pg.getSecondaryProgress();
	            switch (event.getAction()) 
	            {
	                case MotionEvent.ACTION_DOWN:
	                case MotionEvent.ACTION_UP:
	                case MotionEvent.ACTION_MOVE:
	                    pg.setProgress(pos);
	                    vv.seekTo(pos*vv.getDuration()/100);
	                    break;
	            }
	        return true;
			}
        });
        
        mediaTime.setText(countTime(duration));
        mediaTimeElapsed.setText(countTime(pos));
        // Passing play selects the start branch of playMedia, so a clip that is not already
        // playing starts on its own.
        if(!player.isPlaying())
        {
            playMedia(play);
            Log.d(this.getClass().getName(),"play start2");
        }
    }
    
    
    /**
     * Same setup as onPrepared, except that the clip loops, a seek does not move the bar or
     * restart the timer, and a paused clip is put through a start-then-pause sequence after
     * seeking.
     */
    public void onPrepared_old(MediaPlayer player)
    {
    	Log.d(this.getClass().getName(),"prepared");

        player.setLooping(true);

        loading.hide(); // loading icon is also hidden
        int videoHeight =player.getVideoHeight();
        int videoWidth =player.getVideoWidth();

        if(videoHeight==0 || videoWidth ==0)
        {
            Log.d(this.getClass().getName(),"logo on");
            logo.setVisibility(ImageView.VISIBLE); // image logo is shown while there is no video size
            
        } 
        else {
            Log.d(this.getClass().getName(),"logo off");
            logo.setVisibility(ImageView.INVISIBLE);
        }

        player.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() { //to show and hide logo

            public void onVideoSizeChanged(MediaPlayer player, int width, int height) {
                if(width ==0 || height ==0)
                {
                    Log.d(this.getClass().getName(),"logo on");
                    logo.setVisibility(ImageView.VISIBLE);
                } 
                else {
                    Log.d(this.getClass().getName(),"logo off");
                    logo.setVisibility(ImageView.INVISIBLE);
                }
                
            }
            
        });

        player.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() { //for progress bar of buffering
            
            public void onBufferingUpdate(MediaPlayer player, int percent) {
            Log.d(this.getClass().getName(), "percent: "+percent);
            progress.setSecondaryProgress(percent);
                
            }
        });
        
        player.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
        
          public void onSeekComplete(MediaPlayer player) {
              
              if(!player.isPlaying())
            {
                // The second call takes the pause branch, so the net effect is a paused clip with
                // the play button showing and the timer cancelled.
                playMedia(play);
                playMedia(null);
                Log.d(this.getClass().getName(),"play: pause");
            }
              mediaTimeElapsed.setText(countTime(vv.getCurrentPosition()));
          }
        });
        
        player.setOnCompletionListener(null);
        readyToPlay =true;
        Log.d(this.getClass().getName(),"readytoplay");
        
        final int duration =vv.getDuration();
        final int pos =vv.getCurrentPosition();

        progress.setProgress(pos);
        
       timer =new CountDownTimer(duration, 500){

                
            public void onFinish() {
            stopMedia(null);
            }

                
            public void onTick(long millisUntilFinished) {
                
            mediaTimeElapsed.setText(countTime(vv.getCurrentPosition()));
            
            float pos = vv.getCurrentPosition();
            float dur = vv.getDuration();

            pos = (pos / dur) * 100;
            progress.setProgress((int)pos);

            }};
        
        progress.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				ProgressBar pg = ((ProgressBar)v);
	            int pos = (int)(100*event.getX()/pg.getWidth());
	            if(pos>pg.getSecondaryProgress())
	            pos=pg.getSecondaryProgress();
	            switch (event.getAction()) 
	            {
	                case MotionEvent.ACTION_DOWN:
	                case MotionEvent.ACTION_UP:
	                case MotionEvent.ACTION_MOVE:
	                    pg.setProgress(pos);
	                    vv.seekTo(pos*vv.getDuration()/100);
	                    break;
	            }
	        return true;
			}
        });
        
        mediaTime.setText(countTime(duration));
        mediaTimeElapsed.setText(countTime(pos));
        if(!player.isPlaying())
        {
            playMedia(play);
            Log.d(this.getClass().getName(),"play start2");
        }
    }
    
    /**
     * Formats milliseconds as m:ss without wrapping into hours, e.g. 125 400 gives 2:05 and 3 723
     * 000 gives 62:03; seconds below ten get a leading zero.
     */
    public String countTime(int duration)
    {
        int sec, min;
        String secd="";
        int msec =duration;
        min =msec/60000;
        sec =(msec%60000)/1000;
        if(sec<10)
        secd ="0"+sec;
        else secd =""+sec;
        
        return min+":"+secd;
    }
    
    /**
     * Passing the play button starts playback and the timer; any other view, including null,
     * pauses and cancels the timer. Exactly one of play and stop is left visible.
     */
    public void playMedia(View v)
    {
    	buttonVibrate();
        if(readyToPlay)
        {
            if(v==play)
            {
               play.setVisibility(Button.GONE);
               stop.setVisibility(Button.VISIBLE);
            vv.start();
            timer.start();
            }
            else {
                stop.setVisibility(Button.GONE);
                play.setVisibility(Button.VISIBLE);
                vv.pause();
                timer.cancel();
            }
        }

    }
    
    /**
     * Always restores the play button. The pause, rewind, timer cancel and bar reset only happen
     * when the position is not already 0.
     */
    public void stopMedia(View v)
    {
    	buttonVibrate();
        if(play.getVisibility()==Button.GONE)
        {
            stop.setVisibility(Button.GONE);
            play.setVisibility(Button.VISIBLE);
        }

        if(vv.getCurrentPosition()!=0)
        {
        vv.pause();
        vv.seekTo(0);
        timer.cancel();
        mediaTimeElapsed.setText(countTime(vv.getCurrentPosition()));
        progress.setProgress(0);
        }

    }
    
    public void reloadVideo(View v)
    {
    }
    
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// finish() is called and the key is still passed on, so the default back handling also
		// runs.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			Log.d(this.getClass().getName(),"back button pressed");
				finish();
		}
		return super.onKeyDown(keyCode, event);
	}
    
    @Override
    public void onStop() {
        // The timer is cancelled together with the player, so that no tick reads the VideoView
        // after playback has stopped.
        vv.stopPlayback();
        if(timer !=null) timer.cancel();
        super.onStop();
    }

    /**
     * Cancels any running vibration first, so quick repeated taps each give one 50 ms pulse.
     */
    public void buttonVibrate(){
    	vibrator.cancel();
    	vibrator.vibrate(50);
    }
}
