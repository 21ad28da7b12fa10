/*
 * Collects a user's class, city, state, pin and registration number, keeps them in a local profile
 * row keyed by mobile number, and sends them to a server over TCP. onCreate reads the mobile and
 * name extras, wires the buttons and calls load_DG_Profile, which fills the form and sets
 * profileid when a matching row exists. Submit checks the fields, updates or inserts the local row
 * with msync 0, then starts profileSubmitTask on the thread pool. When the server reply contains
 * "done", the task's onPostExecute sets msync to 1. profileid is shared by the loader, the submit
 * handler and the task.
 */
package com.galdenex.DoubtGanga;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.ib.net.NetworkSettings;
import com.ib.net.TCPClient;
import com.ib.utils.ToastUtils;

public class DoubtGanga_Profile extends Activity {

    TextView mobiletxt,nametxt;
    Spinner ClassSpinner;
    EditText city,State,Pin,regdno_et;
    Button submit,skip;
    String mobileno="",username="";
    /**
     * Zero means no local row is known yet: submit then inserts a row and stores its id here; any
     * positive value makes later submits update that row.
     */
    int profileid = 0;
    private ProgressDialog loading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_doubt_ganga__profile);

        // Expects the extras MOBILE and UNAME; mobileno is both the local lookup key and the m=
        // value sent to the server.
        Bundle bundle = getIntent().getExtras();
        mobileno = bundle.getString("MOBILE");
        username = bundle.getString("UNAME");

        loading = new ProgressDialog(DoubtGanga_Profile.this);
        loading.setMessage("Please wait...");

        mobiletxt = (TextView)findViewById(R.id.mobileno_txt);
        nametxt = (TextView)findViewById(R.id.name_txt);
        ClassSpinner = (Spinner)findViewById(R.id.cls_spinner);
        city = (EditText)findViewById(R.id.city_txt);
        State = (EditText)findViewById(R.id.state_txt);
        Pin = (EditText)findViewById(R.id.pin_txt);
        regdno_et = (EditText)findViewById(R.id.regdno_txt);
        submit = (Button)findViewById(R.id.submit_btn);
        skip = (Button)findViewById(R.id.skip_btn);

        mobiletxt.setText(mobileno);
        nametxt.setText(username);


        submit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Position 0 counts as no choice, so the first spinner entry acts as a prompt. The
                // position itself is stored as mclass, so a stored 3 restores selection 3 in
                // load_DG_Profile.
                if(ClassSpinner.getSelectedItemPosition() <= 0 ){
                    ToastUtils.longToast("Select class");
                    return;
                }

                int selectedclass = ClassSpinner.getSelectedItemPosition();
                String classname = ClassSpinner.getSelectedItem().toString();

                String citytxt = city.getText().toString();
                if(citytxt.isEmpty()){
                    Toast.makeText(getApplicationContext(), "Please enter your city", Toast.LENGTH_LONG).show();
                    return;
                }
                String statetxt = State.getText().toString();
                if(statetxt.isEmpty()){
                    Toast.makeText(getApplicationContext(), "Please enter state name", Toast.LENGTH_LONG).show();
                    return;
                }
                // The pin is not checked and may be stored and sent empty.
                String pintxt = Pin.getText().toString();

                String regtxt = regdno_et.getText().toString();
                // An empty registration number is stored and sent as "0"; load_DG_Profile reads
                // nregdno as a long, so the form then shows 0.
                if(regtxt.isEmpty()){
                    regtxt = "0";
                }

                // A failed local save is only printed, and the server submission below still runs.
                try{

                    if(profileid > 0) {
                        ContentValues cv = new ContentValues();
                        cv.put("mmobile", mobileno);
                        cv.put("mclass", selectedclass);
                        cv.put("mcity", citytxt);
                        cv.put("mstate", statetxt);
                        cv.put("mpincod", pintxt);
                        // msync 0 marks the row as not yet confirmed by the server;
                        // profileSubmitTask sets it to 1 on success.
                        cv.put("msync", 0);
                        cv.put("nregdno", regtxt);
                        App.sdm.updateDG_Profile("" + profileid, cv);
                    }else {
                        // Keeping the new row id lets later taps update this row instead of
                        // inserting another, and lets the task mark it synced.
                        profileid = (int)App.sdm.insertDG_ProfileTable(mobileno, selectedclass, citytxt, statetxt,pintxt, regtxt);
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }

                // Values are joined as key=value pairs with &; the class goes as the spinner's
                // text, while the local row keeps its position.
                String myData = "m="+mobileno +"&cl="+classname+"&ct="+citytxt+"&st="+statetxt+"&pn="+pintxt+"&rg="+regtxt+"&cc="+ UserInfo.CountryCode;
                // This dialog stays up until onPostExecute dismisses it.
                loading.show();
                profileSubmitTask ps = new profileSubmitTask();
                ps.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, myData);
            }
        });

        skip.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Closes the screen without saving anything.
                DoubtGanga_Profile.this.finish();
            }
        });

        load_DG_Profile();
    }

    public void showMyPhoto(View view){
        showDetailsDialog();
    }
    /**
     * Builds a dialog showing only the profile image; both buttons just dismiss it.
     */
    private void showDetailsDialog() {

        try{
            AlertDialog.Builder dialog = new AlertDialog.Builder(DoubtGanga_Profile.this);
            final View dialogLayout = getLayoutInflater().inflate(R.layout.view_userdetails_dialog, null, false);

            final TextView inname = (TextView) dialogLayout.findViewById(R.id.textView2);
            final TextView inmobile = (TextView) dialogLayout.findViewById(R.id.textView3);
            final ImageView profile_img = (ImageView) dialogLayout.findViewById(R.id.imagethumbView);

            String photoname = "";
            if (!photoname.isEmpty()) {
                try {
                    RequestOptions requestOptions = RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.ALL).placeholder(R.drawable.placeholder_user).override(320);
                    Glide.with(this)
                            .asDrawable()
                            .apply(requestOptions)
                            .transition(DrawableTransitionOptions.withCrossFade())
                            .load("http://media.example/photos/" + photoname)
                            .into(profile_img);

                } catch (Exception ex) {
                }

            }else{
                profile_img.setImageResource(R.drawable.placeholder_user);
            }

            // The name and mobile views are cleared and hidden so that only the image shows.
            inname.setText("");
            inmobile.setText("");
            inname.setVisibility(View.GONE);
            inmobile.setVisibility(View.GONE);
            dialog.setTitle("Photo!");
            dialog.setView(dialogLayout);

            dialog.setPositiveButton("Edit",new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int whichButton) {

                    dialog.dismiss();
                }
            });

            dialog.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int whichButton) {

                    dialog.dismiss();
                }
            });
            // Not cancelable, so it closes only through its two buttons.
            dialog.setCancelable(false);
            dialog.create().show();

        }catch (Exception e){

        }
    }

    /**
     * Reads the dgprofile rows whose mmobile equals mobileno and copies the first one into the
     * form and profileid. The returned string is always empty.
     */
    public String load_DG_Profile() {

        String out = "";
        try{
            // escape quotes so the mobile number cannot break out of the SQL literal
            String sql = "select * from dgprofile where mmobile='" + String.valueOf(mobileno).replace("'", "''") + "'";
            Cursor cursor = App.sdm.readRawQueryToCursor(sql);
            if(cursor.getCount() > 0) {

                while (cursor.moveToNext()) {
                    int id = cursor.getInt(cursor.getColumnIndex("id"));
                    int cls = cursor.getInt(cursor.getColumnIndex("mclass"));
                    String cty = cursor.getString(cursor.getColumnIndex("mcity"));
                    String stat = cursor.getString(cursor.getColumnIndex("mstate"));
                    String pin = cursor.getString(cursor.getColumnIndex("mpincod"));
                    long nregd = cursor.getLong(cursor.getColumnIndex("nregdno"));

                    profileid = id;
                    // A negative stored class leaves the spinner at its default position.
                    if(cls>-1) {
                        ClassSpinner.setSelection(cls);
                    }
                    city.setText(cty);
                    State.setText(stat);
                    Pin.setText(pin);
                    regdno_et.setText(nregd+"");

                    // Only the first matching row is used, even if several exist.
                    break;
                }

            }else{
                System.out.println("SqliteDataManager no row found in DG_Profile.");
            }
            cursor.close();
        }catch(Exception e){
            // On error the form stays blank and profileid keeps its value, so the next submit
            // inserts a row if none was loaded.
            System.out.println("SqliteDataManager Exception in get DG_Profile module: "+e);
        }

        return out;
    }

    /**
     * Runs off the UI thread and sends the form string to the server, returning the reply or an
     * error text. onPostExecute shows that text on the UI thread.
     */
    private class profileSubmitTask extends AsyncTask<String, Void, String> {

        protected String doInBackground(String... mydata) {

            try{

                String outData = "";

                String mqMessage = mydata[0];
                TCPClient tcpClient = new TCPClient();

                try {
                    // The client was just created, so it connects to the host and port from
                    // NetworkSettings.
                    if (!tcpClient.isConnected()) {
                        tcpClient.connect(NetworkSettings.getHost(), NetworkSettings.getPort());
                    }
                    if (tcpClient.isConnected()) {
                        // The message is wrapped by PacketFactory with code 158 and sent in full;
                        // the reply is read back as one string.
                        byte[] sendData = PacketFactory.createPacket(158L, mqMessage);
                        tcpClient.sendBytes(sendData, sendData.length);
                        outData = tcpClient.receiveString();

                        // Strips the "</se1fie>" marker from the reply so the toast shows only its
                        // body.
                        outData = outData.replace("</se1fie>", "");
                        tcpClient.disconnect();
                    } else {
                        outData = "Failed to connect!";
                    }
                } catch (Exception e) {
                    // The exception text becomes the result, so the user sees it, and the row is
                    // left unsynced unless that text happens to contain "done".
                    outData = "" + e;
                    tcpClient.disconnect();
                }

                return outData;
            } catch (Exception ex) {
                return "" + ex;
            }

        }

        protected void onPostExecute(String result) {
            //result would contain whatever is returned from doInBackground
            loading.dismiss();
            ToastUtils.longToast(result); //this will print the response from the server onto the toast

            // Any reply containing "done" counts as success, for example "saved done". The
            // profileid check skips marking when no local row was saved.
            if(profileid > 0 && result.indexOf("done") > -1){
                ContentValues cv = new ContentValues();
                cv.put("msync",1);
                App.sdm.updateDG_Profile(""+profileid, cv);
            }

        }
    }



}
