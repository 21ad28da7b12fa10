/*
 * Runs device activation as a two-step screen. Step one collects mobile number, name, email and
 * dialling code, checks them and sends an activation request over TCP. Step two asks for the
 * numeric code taken from the server's reply and confirms it with a second request. Three
 * AsyncTasks do the network round-trips off the main thread and report back in onPostExecute. They
 * share the activity's progress dialog, mpasscode and deactivation flag. VerifyMobileNumber writes
 * the entered values into UserInfo's static fields, and the tasks read them from there, so those
 * fields must be set before any task starts.
 */
package com.galdenex.DoubtGanga;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.ib.chat.DGMainActivity;
import com.ib.net.NetworkSettings;
import com.ib.net.TCPClient;
import com.ib.utils.DeviceUtils;
import com.ib.utils.PhoneFormat;
import com.ib.utils.ToastUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ActivationActivity extends Activity {

	/**
	 * Static preferences handle, assigned in onCreate. SavePref writes through it, so a call
	 * before onCreate fails inside SavePref's try block and nothing is saved.
	 */
	public static SharedPreferences activationsharepreferance;
	public static final String settingpreferance = "activationprefers";
	public static final String prefMobile = "prefmobile";
	public static final String prefName = "prefname";
	public static final String prefRegn = "prefregn";
	public static final String prefEmail = "prefemail";
	public static final String prefCountry = "prefcountry";
	
	public static final int REQUEST_CODE_FOR_SMS = 1;
	
	private ProgressDialog loading;	
	/**
	 * Holds a code of at least six digits taken from a server reply, or empty when none has been
	 * received. VerifyPassCode needs it to be non-empty and to match exactly. deactivateDevices
	 * checks it only when it is non-empty.
	 */
	private String mpasscode = "";
	/**
	 * Once deactivateDevices sets this, it stays true for every later activation request from this
	 * activity instance and is sent as field value 1.
	 */
	private boolean deActiateOtherDeviceApp = false;

	/**
	 * Placeholder arrays. getContries replaces both in onCreate before the spinner adapter is
	 * built. Spinner position i therefore indexes countrycodes[i], and both arrays are empty if
	 * the asset could not be read.
	 */
	String[] countrynames = {"India"};
	String[] countrycodes = {"91"};

	/**
	 * Set by reSendOTP. It stops sendPassCodeSMSTask from arming the timer that re-enables the
	 * resend button again.
	 */
	boolean otpresend = false;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_activation);
		loading = new ProgressDialog(this);
		loading.setMessage("Please wait...");

		// Stored first, because every packet the tasks build includes this ID.
		DeviceInfo.AndroidID = DeviceUtils.getAndroidID(this);
		
		msgtv = (TextView)findViewById(R.id.lblTextMsg2);
		final EditText edtMobile = (EditText)findViewById(R.id.editText);
		final EditText edtName = (EditText)findViewById(R.id.editTextName);
		final EditText etr = (EditText)findViewById(R.id.editTextRegdNo);
		final EditText edtemail = (EditText)findViewById(R.id.editTextemail);
		final EditText edtCC = (EditText)findViewById(R.id.editText2);
		// Must run before the adapter is created, because it reassigns countrynames and
		// countrycodes to the sorted asset data.
		final ArrayList<String[]> lstContries = getContries();
		final Spinner spinner = (Spinner) findViewById(R.id.spinner_country);

		// Create an ArrayAdapter using the string array and a default spinner layout
		final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, countrynames);
		// Specify the layout to use when the list of choices appears
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// Apply the adapter to the spinner
		spinner.setAdapter(adapter);

		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
				// Copies the dialling code into the text field. VerifyMobileNumber reads that
				// field, not the spinner, so a value typed by hand overrides the selection.
				edtCC.setText(countrycodes[i]);
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {

			}
		});

		// detect current country using the network, falling back to the locale
		try {
			// Detection order: network country ISO first, then the first configured locale's
			// country, then "IN". A null from either source is turned into "" so the isEmpty
			// checks stay valid.
			String CountryCode="";
			try {
				TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
				try {
					CountryCode = tm.getNetworkCountryIso();
				} catch (Exception e) {

				}

				if (CountryCode == null)
					CountryCode = "";
			}catch(Exception e){

			}

			if (CountryCode.isEmpty()) {
				try {
					// getLocales exists only from API 24. Older levels read the single locale
					// field.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
						CountryCode = getResources().getConfiguration().getLocales().get(0).getCountry();
					else
						CountryCode = getResources().getConfiguration().locale.getCountry();
				} catch (Exception e) {

				}

				if (CountryCode == null)
					CountryCode = "";
			}

			if (CountryCode.isEmpty()) {
				CountryCode = "IN";
			}

			// ps tracks the list index. lstContries has the same sorted order as the adapter's
			// countrynames, so the index is also the spinner position. If nothing matches, the
			// spinner stays on its first entry.
			int ps = -1;
			for (String[] s : lstContries) {
				ps++;
				if (s[1].equalsIgnoreCase(CountryCode)) {
					spinner.setSelection(ps);
					break;
				}
			}
		}catch (Exception e){

		}
		  
		// Mode 0 is Context.MODE_PRIVATE. The fields below are prefilled with whatever the last
		// SavePref call stored.
		activationsharepreferance = getSharedPreferences(settingpreferance, 0);
		
		if (activationsharepreferance.contains(prefMobile)){
			String mpref = activationsharepreferance.getString(prefMobile, "");
			if(mpref != null){
				edtMobile.setText(mpref);
			}
		}
		if (activationsharepreferance.contains(prefName)){
			String mpref = activationsharepreferance.getString(prefName, "");
			if(mpref != null){
				edtName.setText(mpref);
			}
		}
		if (activationsharepreferance.contains(prefRegn)){
			String mpref = activationsharepreferance.getString(prefRegn, "");
			if(mpref != null){
				etr.setText(mpref);
			}
		}
		if (activationsharepreferance.contains(prefEmail)){
			String mpref = activationsharepreferance.getString(prefEmail, "");
			if(mpref != null){
				edtemail.setText(mpref);
			}
		}
		if (activationsharepreferance.contains(prefCountry)){
			activationsharepreferance.getString(prefCountry, "");
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Reads the countries.txt asset one line at a time and splits each line on ';'. The list is
	 * sorted by display name using case-sensitive String.compareTo. It also rebuilds countrynames
	 * and countrycodes in that order as a side effect. A line with fewer than three fields throws,
	 * and the catch ends reading but keeps the lines already added.
	 */
	private ArrayList<String[]> getContries()
	{
		ArrayList<String[]> lst = new ArrayList<>();
		try {
			InputStream is;
			is = getApplicationContext().getResources().getAssets().open("countries.txt");
			BufferedReader reader = new BufferedReader(new InputStreamReader(is));
			String line;
			while ((line = reader.readLine()) != null) {
				String[] strs = line.split(";");
				// Fields are stored in reverse. For example, "91;IN;India" becomes
				// {"India","IN","91"}: element 0 is shown in the spinner, element 1 is compared
				// with the detected ISO code, and element 2 becomes the dialling code.
				lst.add(new String[]{strs[2],strs[1],strs[0]});
			}
			reader.close();
			is.close();
		} catch (Exception e) {

		}

		Collections.sort(lst, new Comparator<String[]>() {
			@Override
			public int compare(String[] lhs, String[] rhs) {
				return lhs[0].compareTo(rhs[0]);
			}
		});

		countrynames = new String[lst.size()];
		countrycodes = new String[lst.size()];
		int ic = 0;
		for(String[] s : lst){
			countrynames[ic] = s[0];
			countrycodes[ic] = s[2];
			ic++;
		}

		return lst;
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
		case REQUEST_CODE_FOR_SMS:{
			return;
		}
		}
	}
	
	/**
	 * Returns from the code-entry step to the form and re-enables Next, which VerifyMobileNumber
	 * left disabled after a successful submit.
	 */
	public void backPrevious(View v){
		LinearLayout layoutStep1 = (LinearLayout)findViewById(R.id.layoutStep1);
		LinearLayout layoutStep2 = (LinearLayout)findViewById(R.id.layoutStep2);
		layoutStep1.setVisibility(LinearLayout.VISIBLE);
		layoutStep2.setVisibility(LinearLayout.GONE);
		Button btnNext = (Button)findViewById(R.id.buttonNext);
		btnNext.setEnabled(true);
	}
	
	public void ExitDG(View v){
		finish();
	}

	TextView msgtv;
	public void displayMessage(String msg){
		if(msgtv != null){
			msgtv.setText(msg);
		}
	}
	
	/**
	 * When the last reply carried a code, the user must type it before deactivating. Without one,
	 * any input goes through. The request is then re-sent with the deactivation flag set. The view
	 * argument is unused by VerifyMobileNumber, so null is passed.
	 */
	public void deactivateDevices(View v){
		EditText etPaswd = (EditText)findViewById(R.id.editTextPaswd);
		String entereddeacivationcode = etPaswd.getText().toString();
		if(mpasscode.length() > 0){
			if(!mpasscode.equals(entereddeacivationcode)){
				ToastUtils.longToast("Not a valid code! Please enter code to deactivate.");
				return;
			}
		}
		// Cleared so that only a code from the next reply is accepted afterwards.
		mpasscode = "";
		deActiateOtherDeviceApp = true;
		this.VerifyMobileNumber(null);
	}
	
	/**
	 * commit writes synchronously on the calling thread. Any exception is swallowed and nothing is
	 * reported.
	 */
	public void SavePref(String mobile, String uname, String regn, String email, String country){
		try{
			SharedPreferences.Editor editor = activationsharepreferance.edit();
			editor.putString(prefMobile, mobile);
			editor.putString(prefName, uname);
			editor.putString(prefRegn, regn);
			editor.putString(prefEmail, email);
			editor.putString(prefCountry, country);
	        editor.commit();
		}catch(Exception e){
		
		}
	}
	/**
	 * Validates the form and starts ActivationTask. Next is disabled at the start and re-enabled
	 * on each validation failure. After a successful submit it stays disabled until a failing
	 * reply or backPrevious.
	 */
	public void VerifyMobileNumber(View v) {
		final Button btnNext = (Button)findViewById(R.id.buttonNext);
		btnNext.setEnabled(false);
		EditText etMobile = (EditText)findViewById(R.id.editText);
		String mobileno = etMobile.getText().toString().trim();
		EditText edtCC = (EditText)findViewById(R.id.editText2);
		EditText edtName = (EditText)findViewById(R.id.editTextName);
		EditText etr = (EditText)findViewById(R.id.editTextRegdNo);
		String cc = edtCC.getText().toString();
		EditText edtemail = (EditText)findViewById(R.id.editTextemail);
		String email = edtemail.getText().toString();
		// Keeps only the digits of the mobile number, so spaces or dashes typed by the user are
		// dropped before validation and sending.
		mobileno = PhoneFormat.stripExceptNumbers(mobileno);
		// outside India the country code is prefixed to the number
		String regn;
		// Example: code "1" and mobile "5551234567" give regn "15551234567". With code "91", regn
		// is just the mobile number.
		if(!cc.trim().equals("91")){
			regn = cc.trim() + mobileno.trim();
		}else {
			regn = mobileno;
		}
		String uname = edtName.getText().toString().trim();
		// Saved before validation, so the form is prefilled with what was typed even if it is
		// rejected below.
		SavePref(mobileno,uname,regn,email,cc);
		// Email is mandatory for any code other than "91". With "91" it is only checked for
		// validity when one was entered.
		if(!email.isEmpty() || !cc.equals("91")){
			if (email.isEmpty()){
				btnNext.setEnabled(true);
    			Toast.makeText(getApplicationContext(), "Please enter your email id. Email id is mandatory for countries outside india!", Toast.LENGTH_LONG).show();
    			displayMessage("Please enter your email id. Email id is mandatory for countries outside india!");
    			return;
			}
			if(PhoneFormat.isValidEmail(email)== false){
				btnNext.setEnabled(true);
    			Toast.makeText(getApplicationContext(), "Please enter a valid email id", Toast.LENGTH_LONG).show();
    			displayMessage("Please enter a valid email id!");
    			return;
			}
		}
		if(PhoneFormat.isPhoneNumberValid(mobileno) == false){
			btnNext.setEnabled(true);
			Toast.makeText(getApplicationContext(), "Please enter a valid mobile no", Toast.LENGTH_LONG).show();
			displayMessage("Please enter a valid mobile no!");
			return;
		}
		if(uname.isEmpty()){
			btnNext.setEnabled(true);
			Toast.makeText(getApplicationContext(), "Please enter your name", Toast.LENGTH_LONG).show();
			displayMessage("Please enter your name!");
			return;
		}
		etr.setText(regn);
		if(UserInfo.RegistrationNo == null){
			UserInfo.RegistrationNo = "0";
		}
		// MobileNo and RegistrationNo both receive regn, so the tasks send the same prefixed
		// number in both places.
		UserInfo.MobileNo = regn;
		UserInfo.UserName = uname;
		UserInfo.RegistrationNo = regn;
		UserInfo.EmailID = email;
		UserInfo.CountryCode = cc;
		AndroidUtilities.setWaitingForSms(true);
		displayMessage("Please wait....");
		{
			LinearLayout layoutStep1 = (LinearLayout)findViewById(R.id.layoutStep1);
			LinearLayout layoutStep2 = (LinearLayout)findViewById(R.id.layoutStep2);
			layoutStep1.setVisibility(LinearLayout.GONE);
			layoutStep2.setVisibility(LinearLayout.VISIBLE);
			Button btnD = (Button)findViewById(R.id.buttonDeactivate);
			btnD.setVisibility(LinearLayout.GONE);
			Button btnV = (Button)findViewById(R.id.buttonVerify);
			btnV.setVisibility(LinearLayout.VISIBLE);
			// The dialog stays up until ActivationTask's onPostExecute dismisses it.
			loading.show();
			if(Build.VERSION.SDK_INT >= 11){
				// From API 11 the task is placed on the thread pool explicitly. execute() is the
				// fallback for older levels.
				new ActivationTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}else{
				new ActivationTask().execute();
			}
		}
	}
	
	/**
	 * Sends packet type 101 carrying nine ';'-separated fields. It returns the reply with its
	 * terminator text removed, or "Failed to connect!", or an exception's text. onPostExecute
	 * turns that string into a UI outcome.
	 */
	private class ActivationTask extends AsyncTask<Void, Void, String> {

		private TCPClient client;

		@Override
		protected String doInBackground(Void... params) {
			String mobileno = UserInfo.MobileNo;
			String regn = UserInfo.RegistrationNo;
			try{
				client = new TCPClient();
				try {
					if (!client.isConnected())
						client.connect(NetworkSettings.getHost(),NetworkSettings.getPort());
					if (client.isConnected()) {
						// uu means the user wants to deactivate the app on the other device
						int uu = (deActiateOtherDeviceApp?1:0);
						String testoremail = UserInfo.EmailID;
						// An email without '@', such as the empty one allowed for code 91, is sent
						// as "NA" so the field is never blank.
						if(testoremail.indexOf("@") == -1){
							testoremail = "NA";
						}
						byte[] b = PacketFactory.createPacket(101L, DeviceInfo.AndroidID + ";" + mobileno + ";" + UserInfo.UserName + ";" + regn + ";" + uu + ";" + "da" + ";" + dgSettings.mIsThisAppPrimary + ";" + testoremail + ";" + UserInfo.CountryCode);
						client.sendBytes(b, b.length);
						String strResult = client.receiveString();
						// Removes the literal end marker from the reply so the exact comparisons
						// in onPostExecute, such as "-1", can match.
						strResult = strResult.replace("</se1fie>", "");
						client.disconnect();
						return strResult;
					} else {
						return "Failed to connect!";
					}
				} catch (Exception e) {
					// Exceptions come back as text, so onPostExecute shows them instead of
					// failing.
					return "" + e;
				}
			}catch (Exception e){
				return "" + e;
			}
		}
		
		
		@Override
        protected void onPostExecute(String result) {
			if(loading != null){
				loading.dismiss();
			}

			try{
				// Finds the first run of digits in the reply. A run counts as a code only if it
				// has six or more digits.
				Pattern p = Pattern.compile("[0-9]+");
				if(result.equals("-1")){
					Toast.makeText(getApplicationContext(), "Doubt Ganga is already activated for given mobile no!", Toast.LENGTH_LONG).show();
					displayMessage("Doubt Ganga is already activated for given mobile no!");
				} else if(result.equals("-2")){
					Toast.makeText(getApplicationContext(), "Failed to activate!", Toast.LENGTH_LONG).show();
					displayMessage("Failed to activate! Please try after some time.");
				} else if(result.equals("-3")){
					Toast.makeText(getApplicationContext(), "Error: Activation failed!", Toast.LENGTH_LONG).show();
					displayMessage("Activation failed!");
				}else if(result.equals("-5999") || result.startsWith("-5999,")){
					result = result.replace("-5999,","").trim();
					if(result.length() > 0){
						Matcher m = p.matcher(result);
						if(m.find()){
							result = m.group(0);
							if (result.length() >= 6) {
								mpasscode = result;
							}
						}
					}
					
					Toast.makeText(getApplicationContext(), "App already active in another device!", Toast.LENGTH_LONG).show();
					displayMessage("DoubtGanga is already active in your another device. You must deactivate DoubtGanga app from other devices to continue.");
					{
						Button btnV = (Button)findViewById(R.id.buttonVerify);
						btnV.setVisibility(LinearLayout.GONE);
						
						Button btnD = (Button)findViewById(R.id.buttonDeactivate);
						btnD.setVisibility(LinearLayout.VISIBLE);
					}
				}else if(result.equals("-5990")){
					Toast.makeText(getApplicationContext(), "Given mobile no is not registered with iBooks!\nPlease visit our branch.", Toast.LENGTH_LONG).show();
					displayMessage("Given mobile no is not registered with iBooks!\nPlease visit our branch.");
				}else if(result.equals("-5991")){
					Toast.makeText(getApplicationContext(), "Please check given mobile no is not a valid!", Toast.LENGTH_LONG).show();
					displayMessage("Please check given mobile no is not a valid!");
				}else if(result.equals("-5992")){
					Toast.makeText(getApplicationContext(), "Please enter a valid iBooks registrationno.\nGiven registration no is vot valid!", Toast.LENGTH_LONG).show();
					displayMessage("Please enter a valid iBooks registration number.\nGiven registration number is not valid!");
				}else if(result.isEmpty()){
					Toast.makeText(getApplicationContext(), "Failed!\nUnable connect to DoubtGanga server!", Toast.LENGTH_LONG).show();
					displayMessage("Failed!\nUnable connect to DoubtGanga server.");
				}else {
					// Any other reply is searched for a code. Example: "OK 4821937" yields
					// "4821937", which has seven digits, so it becomes mpasscode and an SMS
					// request of type "1" is sent. "Failed to connect!" has no digits and a reply
					// like "-4" yields only "4"; both are shown and Next is re-enabled.
					final Button btnNext = (Button) findViewById(R.id.buttonNext);
					Matcher m = p.matcher(result);
					if (m.find()) {
						result = m.group(0);
						if (result.length() >= 6) {
							mpasscode = result;
							Button btnV = (Button) findViewById(R.id.buttonVerify);
							btnV.setEnabled(true);
							// Shown again because it was dismissed at the start of this method.
							// sendPassCodeSMSTask dismisses it.
							loading.show();
							if (Build.VERSION.SDK_INT >= 11) {
								new sendPassCodeSMSTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{mpasscode,"1"});
							} else {
								new sendPassCodeSMSTask().execute(new String[]{mpasscode,"1"});
							}
						} else {
							Toast.makeText(getApplicationContext(), "" + result, Toast.LENGTH_LONG).show();
							btnNext.setEnabled(true);
							displayMessage("" + result);
						}
					} else {
						Toast.makeText(getApplicationContext(), "" + result, Toast.LENGTH_LONG).show();
						btnNext.setEnabled(true);
						displayMessage("" + result);
					}
				}
			}catch(Exception e){
				
			}
        }
	}
	
	/**
	 * Builds a map of the user's fields and saves it encrypted through clsSecurity. sett2 chooses
	 * the file name and whether the extra argument is passed. The leading '+' is stripped from
	 * UserInfo.CountryCode only after the map is filled, so the saved map keeps the original
	 * value.
	 */
	public void setActive(boolean sett2){
		try{
			HashMap<String, String> hs = new HashMap<String, String>();
			hs.put("did", UserInfo.UserID);
			hs.put("idost", UserInfo.RegistrationNo);
			hs.put("date", new Date().toString());
			hs.put("uname", ""+UserInfo.UserName);
			hs.put("mob", ""+UserInfo.MobileNo);
			hs.put("email", ""+UserInfo.EmailID);
			hs.put("country", ""+UserInfo.CountryCode);
			if (UserInfo.CountryCode.length() > 0 && UserInfo.MobileNo.indexOf("-") == -1 && UserInfo.CountryCode.startsWith("+")) {
				UserInfo.CountryCode = UserInfo.CountryCode.substring(1);
			}
			if(sett2 == false){
				clsSecurity.SaveEncryptedBSD(getFileStreamPath("adactinf0.bsd").getAbsolutePath(), hs);
			}else{
				clsSecurity.SaveEncryptedBSD(getFileStreamPath("dgactibqx2.bsd").getAbsolutePath(), hs,"dg09ibks");
			}
		}catch(Exception e){
			
		}
	}
	
	/**
	 * The typed code must exactly match a non-empty mpasscode. If so, the stored code, not the
	 * typed text, is sent to ActivateOnServerTask.
	 */
	public void VerifyPassCode(View v) {
		EditText etPaswd = (EditText)findViewById(R.id.editTextPaswd);
		String entereddeacivationcode = etPaswd.getText().toString();
		if(mpasscode.equals(entereddeacivationcode) && mpasscode.length() > 0){
			AndroidUtilities.setWaitingForSms(false);
			loading.show();
			if(Build.VERSION.SDK_INT >= 11){
				new ActivateOnServerTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,mpasscode);
			}else{
				new ActivateOnServerTask().execute(mpasscode);
			}
		}else{
			Toast.makeText(getApplicationContext(), "Not a valid code!", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Asks for the code again with message type "3", where the first send uses "1". Because
	 * otpresend is now true, no timer re-enables the button afterwards.
	 */
	public void reSendOTP(View v){
		otpresend = true;
		Button bt = (Button) findViewById(R.id.buttonresendotp);
		bt.setEnabled(false);
		loading.show();
		if(Build.VERSION.SDK_INT >= 11){
			new sendPassCodeSMSTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{mpasscode,"3"});
		}else{
			new sendPassCodeSMSTask().execute(new String[]{mpasscode,"3"});
		}
	}
	
	/**
	 * Sends packet type 110 with mobile, code, Android ID and country code. A reply containing
	 * "success" anywhere marks the device as activated, saves the activation file, and opens
	 * DGMainActivity in a new task while this activity finishes.
	 */
	private class ActivateOnServerTask extends AsyncTask<String, Void, String> {

		private TCPClient client;

		@Override
		protected String doInBackground(String... params) {
			String passcode = "";
			try{
				passcode = params[0].trim();
				client = new TCPClient();
				try {
					if (!client.isConnected())
						client.connect(NetworkSettings.getHost(),NetworkSettings.getPort());
					if (client.isConnected()) {
						byte[] b = PacketFactory.createPacket(110L, UserInfo.MobileNo + ";" + passcode + ";" + DeviceInfo.AndroidID + ";" + UserInfo.CountryCode);
						client.sendBytes(b, b.length);
						String strResult = client.receiveString();
						strResult = strResult.replace("</se1fie>", "");
						client.disconnect();
						return strResult;
					} else {
						return "Failed to connect!";
					}
				} catch (Exception e) {
					return "" + e;
				}		
			}catch (Exception e){
				return "" + e;
			}
		}
		
		@Override
        protected void onPostExecute(String result) {
			if(loading != null){
				loading.dismiss();
			}
			if(result.indexOf("success") > -1){
				setActive(true);
				DeviceInfo.setIsDeviceActivated(true);
				App.canSyncContacts = true;
				Intent intent = new Intent(ActivationActivity.this,DGMainActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				ActivationActivity.this.startActivity(intent);
				ActivationActivity.this.finish();
			}else{
				Toast.makeText(getApplicationContext(), "" + result, Toast.LENGTH_LONG).show();
			}
			// Runs on both outcomes, so the raw reply is also shown on the screen.
			displayMessage("" + result);
        }
	}
	
	/**
	 * Sends packet type 102. params[0] is the code and params[1] is the message type. The reply is
	 * only displayed, and the screen then shows a waiting message whatever the reply was.
	 */
	private class sendPassCodeSMSTask extends AsyncTask<String, Void, String> {

		private TCPClient client;

		@Override
		protected String doInBackground(String... params) {
			String passcode = "";
			try{
				passcode = params[0].trim();
				String otpmsgtype = params[1].trim();

				client = new TCPClient();
				try {
					if (!client.isConnected())
						client.connect(NetworkSettings.getHost(),NetworkSettings.getPort());
					if (client.isConnected()) {
						String testoremail = UserInfo.EmailID;
						if(testoremail.indexOf("@") == -1){
							testoremail = "NA";
						}
						byte[] b = PacketFactory.createPacket(102L, UserInfo.MobileNo + ";" + passcode + ";" + DeviceInfo.AndroidID  + ";" + otpmsgtype + ";" + testoremail + ";" + UserInfo.CountryCode);
						client.sendBytes(b, b.length);
						String strResult = client.receiveString();
						strResult = strResult.replace("</se1fie>", "");
						client.disconnect();
						return strResult;
					} else {
						return "Failed to connect!";
					}
				} catch (Exception e) {
					return "" + e;
				}
			}catch (Exception e){
				return "" + e;
			}
		}
		
		@Override
        protected void onPostExecute(String result) {
			if(loading != null){
				loading.dismiss();
			}
			if(!otpresend){
				// The Handler is created on the main thread in onPostExecute, so the runnable runs
				// on the UI thread. The delay of 1000 * 120 ms is 120000 ms, which is two minutes
				// before resend is enabled.
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					public void run() {
						Button btn = (Button) findViewById(R.id.buttonresendotp);
						btn.setEnabled(true);
					}
				}, 1000 * 120);
			}
			System.out.println("result=" + result);
			Toast.makeText(getApplicationContext(), "" + result, Toast.LENGTH_LONG).show();
			displayMessage("Waiting for SMS....");
        }
	}
}
