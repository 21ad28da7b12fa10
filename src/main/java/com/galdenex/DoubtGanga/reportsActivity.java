/*
 * Shows the web report page in a WebView with JavaScript and zoom enabled, and loads clicked links
 * in the same view.
 */
package com.galdenex.DoubtGanga;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

@SuppressLint("SetJavaScriptEnabled")
public class reportsActivity extends Activity {

	WebView rView;
	String url_ = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reports);
		
        Bundle extras = getIntent().getExtras();
        if(extras !=null)
        {
        	url_ = extras.getString("URL");
        }

		rView = (WebView)findViewById(R.id.wvreports);		
		// Returning true after loadUrl keeps navigation inside this WebView instead of handing
		// links to another app.
		rView.setWebViewClient(new WebViewClient() {
			   @Override
			   public boolean shouldOverrideUrlLoading(WebView view, String url) {
			      view.loadUrl(url);
			      return true;
			   }
			});

		if (url_ == null){
			url_ = "http://reports.service.example:21100//doubtgangareport";
		}
        // Whatever URL extra arrived, this fixed address is the one loaded.
        url_ = "http://reports.service.example:21100//doubtgangareport";
		if (url_.trim().length() > 0){
			showReports(url_);
		}
	
	}
	
	public void showReports(String url){
        Log.i("URL",url+"");
		rView.getSettings().setJavaScriptEnabled(true);
		rView.getSettings().setBuiltInZoomControls(true);
		rView.getSettings().setSupportZoom(true);
		// Clearing history, the cache including disk files, and find matches before loading keeps
		// any earlier page or stale copy from showing.
		rView.clearHistory();
		rView.clearCache(true);
		rView.clearMatches();
		rView.loadUrl(url);		
		
	}
	
	public void exitReport(View v){

		finish();

	}
}
