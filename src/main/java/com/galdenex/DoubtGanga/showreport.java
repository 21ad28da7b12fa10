/*
 * Shows a caller card for one phone number together with that student's report page, and offers
 * call, decline and exit buttons. Caller data arrives as intent extras, in netConn's case from
 * getContactinfo, and is copied into static fields that the static helpers and the Handler read.
 * loadDetails first shows an encrypted local copy of the report if one exists, then fetches a
 * fresh page on a worker thread and posts it to rHandler, which renders it or shows a toast.
 * onDestroy resets the static caller fields so the next caller starts clean.
 */
package com.galdenex.DoubtGanga;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.internal.telephony.ITelephony;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;

@SuppressLint("SetJavaScriptEnabled")
public class showreport extends Activity {

    /**
     * Views are held in static fields so the static helpers and rHandler can reach them; they
     * point at the views of the most recently created instance.
     */
    static EditText edittxt, tstdiscs;
	static WebView mWebView;

	static Button detailsbutton;
	static TextView txtcalltyp;
	/**
	 * Context used for toasts and the telephony lookup; onCreate and onStart both reset it to the
	 * current instance.
	 */
	static Context rcontext;

    static String details_ = "";
	
    static String Mobile_ = "";
	static String CallTyp_= "";
	static String CallFrom_ = "";
	
	static String Branch_ = "";
	static String Roll_ = "";
	static String StudName_ = "";
	static String ParentName_ = "";
	static String CallerName_ = "";
	static String LrNo_ = "0";
	/**
	 * Per-instance guard so that onStart starts the automatic load at most once.
	 */
	boolean loadingpage = false;
	
    /**
     * A message with what 0 shows msg.obj as a toast, and one with what 1 renders it as HTML.
     * Created without a Looper, it binds to the thread on which this class is first initialised
     * and runs messages there, which is why the worker thread posts to it instead of touching
     * views.
     */
    public static final Handler rHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            detailsbutton.setEnabled(true); // the load has ended, so details can be asked again
            switch (msg.what) {
            case 0:
   				Toast.makeText(rcontext, "" +  msg.obj, Toast.LENGTH_LONG).show();
               break;

            case 1:
                // Relative links inside the page resolve against the report host on port 21017.
                String baseurl_ = "http://" + netConn.getHost() + ":21017//";
   			 	mWebView.loadDataWithBaseURL(baseurl_,"" + msg.obj,"text/html", "UTF-8", "");
               break;

            default:
               break;
            }
        }
    };
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.report);

		rcontext = this;
		
		Bundle extras = getIntent().getExtras();
		
		// getString returns null for a missing key, and setCallerInfo and onStart call methods on
		// CallFrom_, CallerName_ and CallTyp_, so these keys must be present; getContactinfo puts
		// every key, empty when unknown.
		Mobile_ = extras.getString("Mobileno");
		CallTyp_ = extras.getString("CallType");
		CallFrom_ = extras.getString("CallFrom");
			
		Branch_ = extras.getString("Branch");
		Roll_ = extras.getString("Roll");
		StudName_ = extras.getString("sName");
		ParentName_ = extras.getString("pName");
		CallerName_ = extras.getString("CallerName");
		LrNo_ = extras.getString("LrNo");
        loadingpage = false;
		txtcalltyp = (TextView)findViewById(R.id.txtCallType);

		txtcalltyp.setTextColor(Color.RED);
		txtcalltyp.setTextSize(11);
		edittxt = (EditText)findViewById(R.id.txtBran);
		edittxt.setEnabled(false);
		edittxt.setTextColor( Color.BLACK);
		tstdiscs = (EditText)findViewById(R.id.txtdiscussion);
		tstdiscs.setTextColor(Color.RED);

		mWebView = (WebView) findViewById(R.id.webview);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setBuiltInZoomControls(true);
		mWebView.getSettings().setSupportZoom(true);
		mWebView.clearHistory();
		
		mWebView.loadData("<html><font color=green > Click show details button for detail information.</font></html>",  "text/html", "UTF-8");

		setCallerInfo();
		
		tstdiscs.setText("");
		Button diswrite  = (Button)findViewById(R.id.Buttonwrite);
		diswrite.setOnClickListener(new OnClickListener() {
			public void onClick(View v){

			}
		});
		diswrite.setText("Save");

		detailsbutton = (Button)findViewById(R.id.ButtonDetails);
		detailsbutton.setOnClickListener(new OnClickListener() {
			public void onClick(View v){
                loadDetails(getApplicationContext()); 
			}
		});
		detailsbutton.setEnabled(true);

		Button btnCall  = (Button)findViewById(R.id.Buttonrptcall);
		btnCall.setOnClickListener(new OnClickListener() {
			public void onClick(View v){

				try {
					
					// ACTION_CALL places the call at once instead of opening the dialer; failures
					// are only printed.
					Intent i = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + Mobile_.trim() ));
					
					startActivity(i);
					
				} catch(Exception e) {
					e.printStackTrace();
				}
				
			}
		});

		Button btnDecline  = (Button)findViewById(R.id.ButtonDecline);
		btnDecline.setOnClickListener(new OnClickListener() {
			public void onClick(View v){
		        try{
		        	endCall();
		        }catch(Exception e){
					Toast.makeText(getApplicationContext(), "" +  e, Toast.LENGTH_LONG).show();
		        }
			}
		});
		btnDecline.setVisibility(View.VISIBLE);

		Button btnExit  = (Button)findViewById(R.id.ButtonExit);
		btnExit.setOnClickListener(new OnClickListener() {
			public void onClick(View v){
				try{
					finish();
				}catch(Exception e){
					Toast.makeText(getApplicationContext(), "" +  e, Toast.LENGTH_LONG).show();
				}
			}
		});

		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes the pending notification once this screen is shown.
        notificationManager.cancel(Constants.NOTIFICATION_ID);
	}	

	@Override
    public void onStart() {
        super.onStart();

		rcontext = this;
        // Only the "Start Manually" call type loads details automatically; getContactinfo passes
        // an empty call type, so screens it opens wait for the details button.
        if (CallTyp_.equals("Start Manually") && loadingpage != true){
        	loadingpage = true;
        	loadDetails(this); 
        }
        
    }
	
	@Override
    public void onDestroy() {

		// After the Activity's own teardown, resets every caller field so a later instance cannot
		// show this caller's data.
		super.onDestroy();

	    //preparing to exit

	    Mobile_ = "";
		CallTyp_= "";
		CallFrom_ = "";
		Branch_ = "";
		Roll_ = "";
		StudName_ = "";
		ParentName_ = "";
		CallerName_ = "";
		LrNo_ = "";
		
		Bundle extras = getIntent().getExtras();
		extras.remove("Mobileno");
		extras.remove("CallType");
		extras.remove("CallFrom");
			
		extras.remove("Branch");
		extras.remove("Roll");
		extras.remove("sName");
		extras.remove("pName");
		extras.remove("CallerName");
		extras.remove("LrNo");

    }	

	/**
	 * Gets the internal telephony interface through the private getITelephony method of the
	 * runtime TelephonyManager class, then silences the ringer and ends the current call. rcontext
	 * must already be set by onCreate. Exceptions are printed here and never reach the Decline
	 * button's handler.
	 */
	public static void endCall() {

		try {
			TelephonyManager tm = (TelephonyManager)rcontext.getSystemService(Context.TELEPHONY_SERVICE);
	        Class c = Class.forName(tm.getClass().getName());
	        Method m = c.getDeclaredMethod("getITelephony");
            m.setAccessible(true);
	        ITelephony telephonyService = (ITelephony) m.invoke(tm); // Get the internal ITelephony object
	        telephonyService = (ITelephony) m.invoke(tm); // Get the internal ITelephony object
	        telephonyService.silenceRinger();
	        telephonyService.endCall();

	    } catch (Exception e) { 
	    	e.printStackTrace();
	    }
		
	}

	/**
	 * Same reflective lookup as endCall, then answers the ringing call; exceptions are only
	 * printed.
	 */
	public static void Answercall() {

		try {
			TelephonyManager tm = (TelephonyManager)rcontext.getSystemService(Context.TELEPHONY_SERVICE);
	        Class c = Class.forName(tm.getClass().getName());
	        Method m = c.getDeclaredMethod("getITelephony");
           m.setAccessible(true);
	        ITelephony telephonyService = (ITelephony) m.invoke(tm); // Get the internal ITelephony object
	        telephonyService = (ITelephony) m.invoke(tm); // Get the internal ITelephony object
	        telephonyService.answerRingingCall();

	    } catch (Exception e) { 
	    	e.printStackTrace();
	    }
		
    }


	/**
	 * Builds the caller summary from the static fields. CallFrom_ code 1 labels the caller Parent
	 * and 2 labels them Student; 3 uses the parent name with an "Lr " prefix, 4 a fixed label, and
	 * any other value Unknown. Only the first word of the caller name goes in the brackets:
	 * Mobile_ "123", code "1" and caller "X Y" give "123(Parent:X)", followed by branch, roll,
	 * student and parent lines.
	 */
	public static void setCallerInfo(){
	

		String CfDesc = "Unknown";
		String Prephrase = "";
		if (CallFrom_.equals("1")){
			CfDesc = "Parent" ;
		} else if (CallFrom_.equals("2")){
			CfDesc = "Student" ;
		} else if (CallFrom_.equals("3")){
			CfDesc = ParentName_ ;
			Prephrase = "Lr ";
		} else if (CallFrom_.equals("4")){
			CfDesc = "Bola" ;
		}

		String callerNameLocal = CallerName_;
		if (CallerName_.trim().indexOf(" ") > -1 ){
			callerNameLocal = CallerName_.trim().substring(0, CallerName_.trim().indexOf(" "));
		}


		String cidDtls = Mobile_ + "(" + CfDesc + ":" + callerNameLocal + ")" + "\n" +
					"Branch :" + Branch_ + " Roll:" + Roll_ + "\n" +
					" Student:" + StudName_ + "\n" +
					"Parent:" + ParentName_;


		// Codes 3 and 4 replace that layout with the full caller name and the Lr No. instead of
		// branch, roll and names.
		if (CallFrom_.equals("3") || CallFrom_.equals("4")){
			cidDtls = Mobile_ + "(" + Prephrase + callerNameLocal + "("+ CfDesc + ")" + ")" + "\n" + Prephrase + CallerName_  +  "\nLr No.:" + LrNo_;
		}
		
		
		txtcalltyp.setText(CallTyp_);
		edittxt.setText(cidDtls);
		
	}

    /**
     * Broadcasts an ordered ANSWER intent carrying a headset-hook key-down event through
     * App.appContext; context is used only for the error toast.
     */
    public static void answer(Context context) {
 
        try {
            Intent answer = new Intent("android.intent.action.ANSWER");
            answer.putExtra("android.intent.extra.KEY_EVENT", new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK ));
            App.appContext.sendOrderedBroadcast(answer, null);
 
         } catch (Exception e) { 
         	Toast.makeText(context, "" +  e, Toast.LENGTH_LONG).show();
         }
    }    
   
    /**
     * Must be called on the thread that owns the views, because it updates them before starting
     * the worker. The cache file is named branch plus roll, both trimmed, plus ".bsd" under
     * App.ibPath/reports; for example, branch 07 and roll 42 give 0742.bsd.
     */
    public static void loadDetails(Context context) {

        String exceptionMsg = "";
        String detailsHTML = "";
 	    
 	    try{

	         String rpath_ = "";
	     	 String rfname_ = "";

	         rpath_ = App.ibPath + "/reports/";
	         rfname_ = Branch_.trim() + Roll_.trim() + ".bsd";

	         File rpath = new File(rpath_);
        	 if (! rpath.exists()) {
 		            rpath.mkdirs();
 		     }

             // Stays disabled until rHandler handles a message, success or error, so repeated taps
             // cannot start overlapping fetches.
             detailsbutton.setEnabled(false);

        	 detailsHTML = "";
        	 File rfl = new File(rpath, rfname_);
             // Rejects names whose canonical path leaves the reports folder, such as a branch
             // value containing "../".
             if (!isInsideFolder(rpath, rfl)) {
                 throw new IOException("Invalid report name: " + rfname_);
             }
             if (rfl.exists()){
                 // A null result is handled like a missing file.
                 detailsHTML = (String)clsSecurity.OpenEncryptedBSD(rfl.getAbsolutePath());
                 if (detailsHTML == null) {
                     detailsHTML = "";
                 }
             }

             String baseurl_ = "http://" + netConn.getHost() + ":21017//";

             // Shows the cached copy at once; the fetch below replaces it when a fresh page
             // arrives.
             if (detailsHTML.trim().length() > 0) {
                 mWebView.loadDataWithBaseURL(baseurl_,detailsHTML,"text/html", "UTF-8", "");
             }else{
                 mWebView.loadData("<html><font color=green ><b>Loading. Please wait.....</b></font></html>",  "text/html", "UTF-8");
             }
        
        	 edittxt.setText(Mobile_);

	         // Network I/O runs off the calling thread, and results come back only as rHandler
	         // messages.
	         new Thread(new Runnable() {
        		  @Override
        		  public void run() {
                 String detailsHTML = "";
                 String exceptionMsg = "";
                 try{

                     detailsHTML = netConn.receiveDetails(Branch_.trim(), Roll_.trim());

                     // Only a reply containing </body> counts as a page: it is cached encrypted
                     // and rendered. Anything else, such as the html-wrapped failure texts from
                     // receiveDetails, is shown as a toast, and the page on screen stays.
                     if (detailsHTML.indexOf("</body>") > -1) {
                         try{
                             // A failed save is ignored so that the fresh page is still shown.
                             clsSecurity.SaveEncryptedBSD(rfl.getAbsolutePath(),detailsHTML);
                         }catch(Exception es){}
                         rHandler.obtainMessage(1, -1, -1, "" + detailsHTML).sendToTarget();
                     }else{
                         rHandler.obtainMessage(0, -1, -1, "" + detailsHTML).sendToTarget();
                     }


                 }catch(Exception e){
                     exceptionMsg = "" + e;
                     rHandler.obtainMessage(0, -1, -1, "" + exceptionMsg).sendToTarget();
                 }

             }
             }).start();

 	    }catch(Exception e){
 	    	exceptionMsg = "" + e;
            // Errors raised before the worker starts also go through rHandler, which re-enables
            // the details button.
            rHandler.obtainMessage(0, -1, -1, "" + exceptionMsg).sendToTarget();
         }

 	 }

    /**
     * Canonical paths resolve ".." and symbolic links before the comparison. The separator
     * appended to the base keeps a sibling path such as /x/reports2/a from matching base
     * /x/reports.
     */
    private static boolean isInsideFolder(File base, File file) throws IOException {
        String basePath = base.getCanonicalPath();
        if (!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }
        return file.getCanonicalPath().startsWith(basePath);
    }

}
