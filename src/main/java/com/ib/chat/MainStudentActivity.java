/*
 * Shows a student's point balance and a two-button menu; tapping Fact Check or Clear Doubt sets a
 * mode, replaces the menu with a subject list and fetches that list over TCP. Both server calls
 * run in AsyncTasks. Each task opens a fresh TCPClient, sends one PacketFactory packet carrying
 * the mobile number, the current mode and the Android ID, and reads back one string. The subject
 * reply is parsed into Subject objects that the list adapter shares, and tapping one opens the
 * matching activity with the subject's name, code and points. The balance reply updates the screen
 * and is cached in preferences for the next launch.
 */
package com.ib.chat;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ib.net.NetworkSettings;
import com.ib.net.TCPClient;
import com.ib.utils.ToastUtils;
import com.galdenex.DoubtGanga.App;
import com.galdenex.DoubtGanga.DeviceInfo;
import com.galdenex.DoubtGanga.PacketFactory;
import com.galdenex.DoubtGanga.R;
import com.galdenex.DoubtGanga.UserInfo;

import java.util.ArrayList;

public class MainStudentActivity extends Activity {

    Button factcheck,cleardbt;

    private ProgressDialog loading;

    TextView title_tv;

    ListView subjectlistview;

    LinearLayout menuButtonsLayout;

    /**
     * Current screen mode: 0 until a menu button is tapped, 1 after Clear Doubt and 2 after Fact
     * Check. It is sent in every request and decides which activity an item tap opens; any value
     * other than 1 opens fact checking.
     */
    private int SolutionMode = 0;
	/*
	 * subject_code 1 maths 2 physics 3 chemistry 4 botany 5 zoology 6 english 7 mental ability 21 sst
	 */

    ArrayList<Subject> subjectlist;

    TCPClient tcp;

    /**
     * Must run after setContentView, because it looks up views in the inflated layout. It also
     * creates a new empty subject list and sets the starting state, with the menu shown and the
     * list hidden.
     */
    public void getElements(){

        menuButtonsLayout = (LinearLayout)findViewById(R.id.menuLayout);

        subjectlistview = (ListView)findViewById(R.id.subjectlistview);

        factcheck =(Button)findViewById(R.id.factcheckbtn);
        cleardbt =(Button)findViewById(R.id.cleardoubtbtn);
        subjectlist = new ArrayList<Subject>();

        menuButtonsLayout.setVisibility(View.VISIBLE);
        subjectlistview.setVisibility(View.GONE);
        title_tv = (TextView)findViewById(R.id.guru_title_tv);
    }

    /**
     * Parses entries of the form code,points and appends them to subjectlist; for example "2,5"
     * gives PHYSICS worth 5 points per doubt. Entries with no comma are skipped, and an entry
     * whose numbers fail to parse is logged and skipped without stopping the loop. A code unknown
     * to getSubjectName gets an empty name.
     */
    public void getSubjects(String[] skarray){

        int subjcode = 0;
        String SubjectName ;
        int ptval=0;
        for(int i=0;i<skarray.length;i++){
            try{

                String entry = skarray[i];

                if(entry.indexOf(",")>-1){

                    // Trimming before the split keeps surrounding whitespace from making parseInt
                    // fail; any fields after the second are ignored.
                    String split_subjval[] = entry.trim().split(",");
                    subjcode = Integer.parseInt(split_subjval[0]);
                    ptval = Integer.parseInt(split_subjval[1]);

                    SubjectName = getSubjectName(subjcode);

                    addToSubjectArrayList(SubjectName, subjcode, ptval);

                }

            }catch(Exception e){e.printStackTrace();}
        }
    }

    public void addToSubjectArrayList(String subjname, int subjcode,int ptval){

        subjectlist.add(new Subject(subjname,subjcode,ptval));

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_student_main);

        getElements();

        // Both menu buttons follow the same steps: set the mode first, because the background
        // request reads SolutionMode, then swap the menu for the list and fetch the subjects.
        factcheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                SolutionMode = 2;

                title_tv.setText("MOD VERIFY");

                menuButtonsLayout.setVisibility(View.GONE);
                subjectlistview.setVisibility(View.VISIBLE);

                new getSubjectFromServer().execute();

            }
        });

        subjectlistview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                // Position i indexes subjectlist directly, which holds because the adapter is
                // built from this same list.
                Subject sub = subjectlist.get(i);

                // The code is passed as a String extra while the points stay an int, so the
                // receiving activities must read each with the matching getter type.
                String subcode = sub.subject_code+"";
                String subname=sub.subject_name;

                        // Clear Doubt
                        if(SolutionMode==1){
                            Intent studentact = new Intent(MainStudentActivity.this,ClearByStudentActivity.class);

                            studentact.putExtra("SUBJECT", subname);
                            studentact.putExtra("SUBCODE", subcode);
                            studentact.putExtra("PTVAL",sub.subject_pointsperdoubt);
                            startActivity(studentact);
                        // Fact Check
                        }else{
                            Intent studentact = new Intent(MainStudentActivity.this,FactCheckActivity.class);

                            studentact.putExtra("SUBJECT", subname);
                            studentact.putExtra("SUBCODE", subcode);
                            studentact.putExtra("PTVAL",sub.subject_pointsperdoubt);
                            startActivity(studentact);
                        }
            }
        });



        cleardbt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                SolutionMode = 1;

                title_tv.setText("MODBOT");

                menuButtonsLayout.setVisibility(View.GONE);
                subjectlistview.setVisibility(View.VISIBLE);


                new getSubjectFromServer().execute();

            }
        });

        // The cached balance is shown at once, so the field is filled while balanceTask asks the
        // server; any error here is swallowed and the field keeps its layout value.
        try{
            SharedPreferences settingprefers = MainStudentActivity.this.getSharedPreferences("settingprefers",0);

            if(settingprefers.contains("dgbalance")){

                int dgbal = settingprefers.getInt("dgbalance", 0);
                TextView pt_val_tv = (TextView)findViewById(R.id.pt_val_tv);
                pt_val_tv.setText(dgbal+"");
            }
        }catch(Exception e){}

        // Runs while SolutionMode is still 0, since no button can have been tapped yet.
        new balanceTask().execute();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back while the subject list is showing returns to the menu and consumes the key instead
        // of closing the activity. SolutionMode keeps its last value until another button is
        // tapped.
        if(keyCode == KeyEvent.KEYCODE_BACK && subjectlistview.getVisibility() == View.VISIBLE){

            menuButtonsLayout.setVisibility(View.VISIBLE);
            subjectlistview.setVisibility(View.GONE);
            title_tv.setText("LEARN TO EARN");

            return true;

        }

        return super.onKeyDown(keyCode, event);
    }


    /**
     * Each run opens its own connection, sends one packet and disconnects. Errors come back as
     * text, either the connect-failure message or the exception's string form, rather than being
     * thrown, so onPostExecute always receives a string.
     */
    public class getSubjectFromServer extends AsyncTask<Void,Void,String>{

        @Override
        protected String doInBackground(Void... voids) {

            String responsestr = "";

            TCPClient cntclient = new TCPClient();

            try{
                cntclient.connect(NetworkSettings.getHost(), NetworkSettings.getPort());

                if(cntclient.isConnected()){

                    byte[] pkt = PacketFactory.createPacket(174L, UserInfo.MobileNo + ";" + SolutionMode + ";" + DeviceInfo.AndroidID);

                    cntclient.sendBytes(pkt, pkt.length);

                    responsestr = cntclient.receiveString();

                    // Removes every occurrence of the </se1fie> tag so that it doesn't end up in
                    // the last parsed entry or in the toast text.
                    responsestr = responsestr.replace("</se1fie>", "");


                    cntclient.disconnect();

                }else{
                    responsestr = "Failed to connect!";
                }

            }catch(Exception e){
                cntclient.disconnect();
                responsestr = ""+e;
            }

            return responsestr;
        }

        @Override
        protected void onPostExecute(String s) {

            // A reply containing & is taken as the subject list; for example "1,3&2,5" yields
            // MATHEMATICS and PHYSICS. The list is cleared first so that repeated taps don't stack
            // duplicates, and a fresh adapter is set. Any other reply, including the error
            // strings, is shown as a toast.
            if(s.indexOf("&")>-1){
                subjectlist.clear();

                String[] skarray = s.split("&");

                getSubjects(skarray);

                SubjViewAdapter subjviewadapt = new SubjViewAdapter(MainStudentActivity.this, subjectlist);

                subjectlistview.setAdapter(subjviewadapt);

            }else{
                ToastUtils.longToast(s);
            }

        }
    }

    /**
     * Maps the subject codes listed in the field comment to display names; any other code returns
     * an empty string, never null.
     */
    public String getSubjectName(int subjcode){

        String SubjName = "";

        switch(subjcode){
            case 1:
                SubjName = "MATHEMATICS";
                break;
            case 2:
                SubjName = "PHYSICS";
                break;
            case 3:
                SubjName = "CHEMISTRY";
                break;
            case 4:
                SubjName = "BOTANY";
                break;
            case 5:
                SubjName = "ZOOLOGY";
                break;
            case 6:
                SubjName = "ENGLISH";
                break;
            case 7:
                SubjName = "MENTAL ABILITY";
                break;
            case 21:
                SubjName = "SST";
                break;
            default:
                break;
        }

        return SubjName;
    }

    /**
     * Uses the same connection steps as getSubjectFromServer with a different packet code; the
     * reply is expected to carry the balance after a pt: prefix.
     */
    public class balanceTask extends AsyncTask<Void,Void,String>{
        @Override
        protected String doInBackground(Void... voids) {

            String responsestr = "";

            TCPClient cntclient = new TCPClient();

            try{
                cntclient.connect(NetworkSettings.getHost(), NetworkSettings.getPort());

                if(cntclient.isConnected()){

                    byte[] pkt = PacketFactory.createPacket(179L, UserInfo.MobileNo + ";" + SolutionMode + ";" + DeviceInfo.AndroidID);

                    cntclient.sendBytes(pkt, pkt.length);

                    responsestr = cntclient.receiveString();

                    responsestr = responsestr.replace("</se1fie>", "");


                    cntclient.disconnect();

                }else{
                    responsestr = "Failed to connect!";
                }

            }catch(Exception e){
                cntclient.disconnect();
                responsestr = ""+e;
            }

            return responsestr;
        }

        @Override
        protected void onPostExecute(String s) {

            if(s.indexOf("pt:")>-1){

                TextView pt_val_tv = (TextView)findViewById(R.id.pt_val_tv);
                // For example " pt:120 " trims to "pt:120" and becomes "120", which is displayed
                // and then parsed for saving; parseInt throws on a non-numeric remainder.
                String strbal = s.trim().replace("pt:", "");
                pt_val_tv.setText(strbal);

                SavePrefDGPointBal(Integer.parseInt(strbal));

            }else{

                ToastUtils.longToast(s);
            }

        }
    }

    /**
     * Static, so it can be called without an activity instance. It writes through
     * App.settingsharepreferance and uses commit, which saves synchronously on the calling thread.
     */
    public static void SavePrefDGPointBal(int dgbal){

        SharedPreferences.Editor editor = App.settingsharepreferance.edit();
        editor.putInt("dgbalance", dgbal);

        editor.commit();
    }
}
