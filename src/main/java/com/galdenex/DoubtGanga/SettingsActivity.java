/*
 * Settings screen that edits the static fields of dgSettings and saves each change to shared
 * preferences through SavePref and SavePrefSoundNotification. onCreate binds the views and
 * attaches the listeners, then restores the radio and spinner state from dgSettings, and that
 * restore fires those listeners and saves the same values again. The deactivate button asks for
 * confirmation and runs DeactivateTask, which sends a request over TCP off the UI thread. A reply
 * containing "success" clears the activation flag and deletes the stored activation file.
 */
package com.galdenex.DoubtGanga;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.ToggleButton;

import com.ib.net.NetworkSettings;
import com.ib.net.TCPClient;
import com.ib.utils.ToastUtils;

import java.io.File;

public class SettingsActivity extends Activity{
	Button Deactive;
	Spinner Syntime;
	/**
	 * Order matters: the item listener treats index 0 as auto sync and parses minutes out of the
	 * labels, and the restore switch selects items by index.
	 */
	String[] Asyntime = {"Auto Sync","10 Minutes","30 Minutes","60 Minutes","Manually Sync"};
	ArrayAdapter adapter;
	private RadioGroup mRadioGroup;
	RadioButton on,off;
	private ProgressDialog loading;
	ToggleButton tbSndNoti;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		
		setContentView(R.layout.activity_settings);
		
		on=(RadioButton) findViewById(R.id.onlineRadio);
		off=(RadioButton) findViewById(R.id.OfflineRadio);
		
		Syntime=(Spinner) findViewById(R.id.synctimespinner);
		Deactive=(Button) findViewById(R.id.Deactivebtn);
		tbSndNoti=(ToggleButton) findViewById(R.id.tgBtnSndNoti);
		
		
        // Created once, so the dialog shown before DeactivateTask starts is the same one its
        // onPostExecute dismisses.
        loading=new ProgressDialog(this);
        loading.setMessage("Please wait...");
        
        // The toggle is set before its listener is attached, so restoring it does not trigger a
        // save.
        if(dgSettings.soundNotification==1){
        	tbSndNoti.setChecked(true);
		}
		else{
			tbSndNoti.setChecked(false);			
		}
        
        tbSndNoti.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        	
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
					dgSettings.soundNotification=1;
				}
				else{
					dgSettings.soundNotification=0;
				}
				
				// Stored as the string "1" or "0".
				SavePrefSoundNotification(dgSettings.soundNotification+"");
			}
		});
        
        mRadioGroup   = (RadioGroup) findViewById(R.id.menu);
        mRadioGroup     .setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() { 
	        public void onCheckedChanged(RadioGroup group, int checkedId) 
	        {
	             switch(checkedId)
	             {
		             case R.id.onlineRadio:
		             {
		            	 dgSettings.networkMode=1;		            	
		            	 // Mode and sync time are always saved as a pair, so the current syncTime
		            	 // is rewritten as well.
		            	 SavePref(dgSettings.networkMode+"",dgSettings.syncTime+"");
		                 break;
		             }
		             case R.id.OfflineRadio:
		             {
		            	 dgSettings.networkMode=0;
		            	 SavePref(dgSettings.networkMode+"",dgSettings.syncTime+"");
		                 break;
		             }
		        }
	        }
        });
        
         // The group listener is already attached, so checking a button here runs it and saves the
         // current mode and sync time.
         if(dgSettings.networkMode==1){
        	 on.setChecked(true);
        }
        else
        {
        	off.setChecked(true);
        }
         
        
         adapter=new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item, Asyntime);
         adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
         Syntime.setAdapter(adapter);
         Syntime.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
		
        	@Override
        	public void onItemSelected(AdapterView<?> parent, View view,int position, long id) 
        	{
				// Example: "30 Minutes" at index 2 becomes "30" once the suffix is removed, while
				// "Manually Sync" becomes "-1" and index 0 becomes "0". For the five labels in
				// Asyntime the parse below yields 0, 10, 30, 60 or -1.
				String val= Syntime.getSelectedItem().toString();
				if(val.equals("Manually Sync"))
					val="-1";
				else if(position==0)
					val="0";				
				else{
					val=val.replace(" Minutes","");
				}
				dgSettings.syncTime=Integer.parseInt(val);
				
				SavePref(dgSettings.networkMode+"",dgSettings.syncTime+"");
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) 
			{	
			}
		});		
		
		
		 //code for selected spinner value 
		 switch(dgSettings.syncTime)
	         {
		         // This inverts the listener's mapping. A stored value other than 0, 10, 30, 60 or
		         // -1 leaves the spinner on its first item, which the listener then saves as 0.
		         case 0 :{
		        	 Syntime.setSelection(0);
			         	break;
		         }
		         case 10 :{
		        	 Syntime.setSelection(1);
			         	break;
		         }
		         case 30 :{
		        	 Syntime.setSelection(2);
			         	break;
		         }
		         case 60 :{
		        	 Syntime.setSelection(3);
			         	break;
		         }
		         case -1 :{
		        	 Syntime.setSelection(4);
			         	break;
		         }

}
				
		
		//code for when user click deactive button of DG (to make this device to de-activated) 
		Deactive.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
					builder.setMessage("Are you sure deactivate DoubtGanga app?");
					builder.setTitle("Confirm Dialog!");				
					// Not cancelable, so the dialog closes only through one of its two buttons.
					builder.setCancelable(false);
					
					builder.setPositiveButton("DeActivate", new DialogInterface.OnClickListener() 
					{
				           public void onClick(DialogInterface dialog, int which) 
				           {
				        	   dialog.dismiss();
				        	 
				        	   // Shown before the task starts; only DeactivateTask.onPostExecute
				        	   // dismisses it.
				        	   loading.show();
				    		   new DeactivateTask().execute();	
				           }
				    });
				
				    builder.setNegativeButton("CANCEL",new DialogInterface.OnClickListener() 
				    {
				           public void onClick(DialogInterface dialog, int which) 
				           {
				        	   dialog.dismiss();				        	   				        	   
				        	   
				           }
				    });
				
				    
				    builder.show();
				}
				catch(Exception ex)
				{
					
				}
			}
		});		
	
		
       Button btn=(Button) findViewById(R.id.backbtn);
       btn.setOnClickListener(new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			SettingsActivity.this.finish();			
		}
	});
       
       // Unless the mobile number equals one of these two values, the sync controls are disabled
       // and online mode is forced. Checking the online button fires the group listener, which
       // also saves mode 1.
       if(!UserInfo.MobileNo.equals("5550100003") && !UserInfo.MobileNo.equals("5550100000"))
       {       	   
    	   Syntime.setEnabled(false);
    	   on.setEnabled(false);
    	   off.setEnabled(false);
    	   
    	   off.setChecked(false);
    	   on.setChecked(true);
    	   
    	   dgSettings.networkMode=1;
       }
	   
		
	}
	
public static void SavePrefSoundNotification(String soundNoti) 
{
	  // commit writes synchronously on the calling thread, and every value is a string, so readers
	  // must parse it.
	  SharedPreferences.Editor editor = App.settingsharepreferance.edit();
	  editor.putString("sndnoti", soundNoti);
	  editor.commit();
	  
}

public static void SavePref(String mode,String syncTime) 
{
	  SharedPreferences.Editor editor = App.settingsharepreferance.edit();
	  editor.putString("mode", mode);
	  editor.putString("synctime", syncTime);
	  editor.commit();
	  
}
	
/**
 * doInBackground runs the network exchange off the UI thread, and its returned string always
 * reaches onPostExecute, which updates activation state and shows it.
 */
private class DeactivateTask extends AsyncTask<Void, Void, String> {
	
	@Override
	protected String doInBackground(Void... params) {
		TCPClient client=new TCPClient();
		
		try
		{		
			if(!client.isConnected()){
				client.connect(NetworkSettings.getHost(), NetworkSettings.getPort());
			}
			if(client.isConnected()){
				// The payload is the mobile number, Android ID and country code joined by
				// semicolons, sent as packet type 111.
				String regdata = UserInfo.MobileNo+";"+DeviceInfo.AndroidID+";"+UserInfo.CountryCode;
				
				byte[] data=PacketFactory.createPacket(111L, regdata);
				client.sendBytes(data, data.length);
				// The closing tag is stripped so that only the status text is returned and shown.
				String status= client.receiveString().replace("</se1fie>", "");
				client.disconnect();
				return status;
			}
			else{
				return "Failed to connect!";
			}			
		}
		catch(Exception ex){
			// Any exception is returned as its text, so it is toasted like a server reply.
			return ""+ex;			
		}
		 
	}
 
	@Override
	protected void onPostExecute(String status) {
		loading.dismiss();
		
		// This is a substring test, so any reply containing "success" counts. Every other reply,
		// error text included, leaves activation untouched.
		if(status.indexOf("success")>-1){
			DeviceInfo.setIsDeviceActivated(false);
			
			//delete activation info from phone...
			File adfile=getFileStreamPath("adactinf0.bsd");
			// getFileStreamPath resolves the name inside the app's private files directory; delete
			// returns false without throwing if the file is absent.
			adfile.delete();
		}
		
		ToastUtils.longToast(status);
	}

}
}
