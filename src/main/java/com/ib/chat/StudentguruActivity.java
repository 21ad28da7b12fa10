/*
 * Runs the quiz a student takes to qualify as a guru. onCreate hides both panels, makes sure the
 * exam answer table exists and calls loadCurrentStage. That either shows the invitation or starts
 * downloadExamdataTask, which fetches and decrypts a question file into examqn. Agreeing starts
 * the same download; declining persists the level and closes the screen. moveNext and movePrev
 * save the ticked options to the examresponse table before changing question, and showQn restores
 * those saved ticks through updateQnView.
 */
package com.ib.chat;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ib.net.NetworkSettings;
import com.ib.net.TCPClient;
import com.ib.onlinetests.examData;
import com.galdenex.DoubtGanga.App;
import com.galdenex.DoubtGanga.DeviceInfo;
import com.galdenex.DoubtGanga.PacketFactory;
import com.galdenex.DoubtGanga.R;
import com.galdenex.DoubtGanga.UserInfo;
import com.galdenex.DoubtGanga.clsSecurity;
import com.galdenex.DoubtGanga.dgSettings;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

public class StudentguruActivity extends Activity {

    LinearLayout inviteLayout;
    LinearLayout questionLayout;
    private ProgressDialog loading;

    WebView qnWV;
    /**
     * Stays null until onPostExecute builds it from the downloaded file, which is why every
     * navigation method returns early on null.
     */
    examData examqn = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_studentguru);
        loading = new ProgressDialog(StudentguruActivity.this);
        loading.setMessage("Please wait...");

        inviteLayout = (LinearLayout) findViewById(R.id.layout_stage_5);
        inviteLayout.setVisibility(View.GONE);
        questionLayout = (LinearLayout) findViewById(R.id.layout_stage_5_qst);
        questionLayout.setVisibility(View.GONE);

        // The table must exist before saveAnswering, checkStudentAnswering or updateQnView query
        // or write examresponse.
        App.sdm.createExamAnsweringTable();

        qnWV = (WebView)findViewById(R.id.webViewQst);
        loadCurrentStage();
    }

    public void loadCurrentStage(){
        // Acts only when studentGuru is 5. Any other value, or a cleared level other than 0, 1 or
        // 2 (such as 8 or 9), leaves both panels hidden.
        if (dgSettings.studentGuru == 5) {
            if (dgSettings.studentGuruLevelCleared == 0) {
                // The new value 8 is kept in memory only; it is not passed to SavePrefDGGuruLevel
                // here.
                dgSettings.studentGuruLevelCleared = 8;
                String desc = "Dear " + UserInfo.UserName + ",\n\n  As you are a member of iBooks family, iBooks wants to give you a change to become a guru for DoubtGanga App. You can solve ohter student doubts after become a guru. To become a guru you have to answer some simple questions.";
                TextView tv = (TextView) findViewById(R.id.desc_textview);
                tv.setText(desc);
                inviteLayout.setVisibility(View.VISIBLE);
                questionLayout.setVisibility(View.GONE);
            } else if (dgSettings.studentGuruLevelCleared == 1 || dgSettings.studentGuruLevelCleared == 2){
                inviteLayout.setVisibility(View.GONE);
                questionLayout.setVisibility(View.VISIBLE);
                loading.show();
                // Levels 1 and 2 skip the invitation and go straight to downloading the questions.
                new downloadExamdataTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    public void Stage5Agree(View v){
        // Level 1 is what loadCurrentStage later treats as "go to questions" without showing the
        // invitation again.
        dgSettings.studentGuruLevelCleared = 1;
        inviteLayout.setVisibility(View.GONE);
        questionLayout.setVisibility(View.VISIBLE);

        loading.show();
        new downloadExamdataTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void loadQn(){
        if (examqn == null) {return;}
        // resetExam on examData decides which question becomes selected; showQn then renders
        // whatever index it leaves.
        examqn.resetExam();
        showQn();
    }

    public void moveNext(View v){
        if (examqn == null) {return;}
        int qstNo = examqn.getLastSelectedQn();
        // Saves the current question's ticks before the index changes, so the answer is filed
        // under the question it belongs to.
        saveAnswering(qstNo);
        // Clamps at the last index; on the last question the same question is redrawn, with its
        // saved ticks reloaded.
        if (qstNo < examqn.getNoOfQuestions() -1) {
            qstNo +=1;
            examqn.setLastSelectedQn(qstNo);
        }
        showQn();
    }

    public void movePrev(View v){
        if (examqn == null) {return;}
        int qstNo = examqn.getLastSelectedQn();
        saveAnswering(qstNo);
        // Clamps at index 0, mirroring moveNext.
        if (qstNo > 0) {
            qstNo -=1;
            examqn.setLastSelectedQn(qstNo);
        }
        showQn();
    }

    public void showQn(){
        // Relies on examqn being non-null; the callers check this.
        int qstNo = examqn.getLastSelectedQn();
        String[] qst = examqn.getQuestionAtIndex(qstNo);
        String qstList = "";
        if (qst == null) {return;}
        // Element 1 is the question text and elements 2 to 5 are the four options. For index 0 the
        // first paragraph reads "1) " followed by the text.
        qstList = qstList + "<p>" + (qstNo + 1) + ") " + qst[1] +"</p>";
        qstList = qstList + "<p>(a)" + qst[2] +"</p>";
        qstList = qstList + "<p>(b)" + qst[3] +"</p>";
        qstList = qstList + "<p>(c)" + qst[4] +"</p>";
        qstList = qstList + "<p>(d)" + qst[5] +"</p>";

        qnWV.loadDataWithBaseURL("", qstList, "text/html", "UTF-8", "");

        // Must run after the HTML is loaded so the checkboxes show the stored answer for this
        // question rather than the previous one.
        updateQnView(qstNo);

    }

    public void saveAnswering(int qstNo){
        String stdResponse = getStudentAnswering() + "";
        // Nothing is written when no box is ticked, so clearing every box keeps any answer saved
        // earlier for that question.
        if (stdResponse.isEmpty()) {return;}
        String[] qst = examqn.getQuestionAtIndex(qstNo);
        String actualResponse = "";
        int marks = -1;
        int correct = 0;

        if (qst != null) {
            // Element 6 holds the correct answer letters.
            actualResponse = qst[6];
        }

        // Scoring: if the ticked letters "ac" match a stored answer of "AC" (case ignored), marks
        // is 4 and correct is 1. Any other combination keeps marks at -1 and correct at 0.
        if (stdResponse.equalsIgnoreCase(actualResponse)) {
            if (stdResponse.length() > 0) {
                marks = 4;
                correct = 1;
            }
        }
        Integer[] studentAnswering = checkStudentAnswering(qstNo);

        // An id above -1 means a row already exists for this test and question. It is updated in
        // place and its attempt count goes up by one; otherwise a new row is inserted.
        if (studentAnswering[0] > -1) {
            ContentValues cv = new ContentValues();
            cv.put("mactualans", actualResponse);
            cv.put("mstudans", stdResponse);
            cv.put("mmark", marks);
            cv.put("attempts", studentAnswering[1] + 1);
            cv.put("ncorrect", correct);
            cv.put("nreview", 0);
            App.sdm.updateExamAnswering(studentAnswering[0] + "", cv);
        } else {
            App.sdm.insertExamAnswering(examqn.getTESTID(), qstNo, actualResponse, stdResponse, marks, correct, 0);
        }

    }

    /**
     * Returns the row id from column 0 and, from column 6, the value saveAnswering treats as the
     * attempt count. Returns {-1, -1} when there is no row or the query throws, because the
     * exception is swallowed.
     */
    public Integer[] checkStudentAnswering(int qstNo){
        Integer[] resp = {-1,-1};
        try {
            Cursor crs = App.sdm.readRawQueryToCursor("select * from examresponse where testid='" + examqn.getTESTID() + "' and qstno=" + qstNo);
            if (crs != null) {
                if (crs.getCount() > 0) {
                    crs.moveToFirst();
                    resp = new Integer[]{crs.getInt(0), crs.getInt(6)};
                }
                crs.close();
            }
        } catch (Exception e){

        }
        return resp;
    }

    /**
     * Letters are always appended in the order a, b, c, d. Ticking d then a still yields "ad", so
     * the string compares directly with the stored answer.
     */
    public String getStudentAnswering() {
        String resp = "";
        CheckBox cb = (CheckBox)findViewById(R.id.checkBoxOptA);
        resp = resp + ((cb.isChecked()) ? "a" : "");
        cb = (CheckBox)findViewById(R.id.checkBoxOptB);
        resp = resp + ((cb.isChecked()) ? "b" : "");
        cb = (CheckBox)findViewById(R.id.checkBoxOptC);
        resp = resp + ((cb.isChecked()) ? "c" : "");
        cb = (CheckBox)findViewById(R.id.checkBoxOptD);
        resp = resp + ((cb.isChecked()) ? "d" : "");

        return resp;
    }

    public void updateQnView(int qstNo){
        CheckBox chkOptA = (CheckBox)findViewById(R.id.checkBoxOptA);
        CheckBox chkOptB = (CheckBox)findViewById(R.id.checkBoxOptB);
        CheckBox chkOptC = (CheckBox)findViewById(R.id.checkBoxOptC);
        CheckBox chkOptD = (CheckBox)findViewById(R.id.checkBoxOptD);
        // All four boxes are cleared first so ticks from the previously shown question never carry
        // over when this question has no saved row.
        chkOptA.setChecked(false);
        chkOptB.setChecked(false);
        chkOptC.setChecked(false);
        chkOptD.setChecked(false);

        try {
            Cursor crs = App.sdm.readRawQueryToCursor("select * from examresponse where testid='" + examqn.getTESTID() + "' and qstno=" + qstNo);
            if (crs != null) {
                if (crs.getCount() > 0) {
                    crs.moveToFirst();
                    int filterId = crs.getInt(0);
                    // Column 4 holds the saved student letters; each letter present re-ticks its
                    // box.
                    String r = crs.getString(4);
                    if (r.indexOf("a") > -1)
                        chkOptA.setChecked(true);
                    if (r.indexOf("b") > -1)
                        chkOptB.setChecked(true);
                    if (r.indexOf("c") > -1)
                        chkOptC.setChecked(true);
                    if (r.indexOf("d") > -1)
                        chkOptD.setChecked(true);
                }
                crs.close();
            }
        } catch (Exception e){

        }

    }

    public void Stage5NotAgree(View v){
        // Level 9 is persisted, unlike the in-memory 8 set when the invitation is shown.
        dgSettings.studentGuruLevelCleared = 9;
        SavePrefDGGuruLevel(dgSettings.studentGuruLevelCleared);
        finish();
    }

    public static void SavePrefDGGuruLevel(int dgguru) {
        SharedPreferences.Editor prefsEditor = App.settingsharepreferance.edit();
        prefsEditor.putInt("dggurulvl", dgguru);
        // commit writes synchronously on the calling thread, so the level is stored before
        // finish() closes the activity.
        prefsEditor.commit();
    }

    /**
     * Runs network I/O off the UI thread and returns the local file path on success, an empty
     * string when no file was announced or the download failed, or the error text.
     */
    private class downloadExamdataTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... voids) {

            String filename = "";
            String result = "";

            TCPClient client = new TCPClient();
            try {
                if (!client.isConnected())
                    client.connect(NetworkSettings.getHost(), NetworkSettings.getPort());

                if (client.isConnected()) {
                    // Command 159 carries the mobile number and Android ID separated by ';'. The
                    // reply is expected as "remotePath*size".
                    byte[] command = PacketFactory.createPacket(159L, UserInfo.MobileNo + ";" + DeviceInfo.AndroidID);
                    client.sendBytes(command, command.length);
                    String resp = client.receiveString();
                    resp = resp.replace("</se1fie>", "");
                    // Example: the reply "exams\q1.bsd*2048" gives size 2048. Backslashes become
                    // "/", so the name is "q1.bsd" and it is stored as App.ibPath +
                    // "dgxqd/q1.bsd". The unconverted remote path is what gets requested.
                    if (resp.indexOf("*") > -1) {
                        // A non-numeric size makes parseLong throw, and the catch below turns that
                        // into the returned error text.
                        long fsize = Long.parseLong(resp.substring(resp.indexOf("*") + 1));
                        String remoteFile = resp.substring(0, resp.indexOf("*"));
                        String localPath = App.ibPath + "dgxqd/";
                        String remoteTrim = (remoteFile.indexOf("\\") > -1) ? remoteFile.replace("\\", "/") : remoteFile;
                        String filename_dg = (remoteTrim.indexOf("/") > -1) ? remoteTrim.substring(remoteTrim.lastIndexOf("/") + 1) : remoteTrim;
                        if (downloadFile(remoteFile, localPath, filename_dg, fsize, client)) {
                            filename = localPath + filename_dg;
                            result = filename;
                        }
                    }
                    client.disconnect();
                } else {
                    result = "Failed to connect!";
                }
            } catch (Exception e) {
                result = e + "";
            }
            return result;
        }

        @Override
        protected void onPostExecute(String s) {
            loading.dismiss();
            // Only a result containing ".bsd" is treated as a file path. Empty or error results
            // leave the question panel blank after the dialog closes.
            if (s.indexOf(".bsd") > -1) {
                ArrayList qnList = (ArrayList)clsSecurity.OpenEncryptedBSD(s.trim(), "EXAM_KEY_PLACEHOLDER");

                examqn = new examData("DGGURU");
                examqn.setQnData(qnList);
                loadQn();
            }
        }
    }

    /**
     * Returns true without sending anything when fileSize is 0 or less. Otherwise it requests the
     * file with command 6 and reads raw bytes straight from the client's socket stream.
     */
    public static boolean downloadFile(String remoteFile, String localPath, String filename, long fileSize, TCPClient sock) {

        try {
            File f1 = new File(localPath);
            if (!f1.exists()) {
                f1.mkdirs();
            }

            // Returns false when the stream ends before fileSize bytes arrive or any I/O step
            // throws.
            if (fileSize > 0) {
                if (sock == null) return false;
                byte[] packet;
                String cmd = "dgx" + ";" + remoteFile.trim() + ";" + 0 + ";" + 0;
                Log.i("downloadFile", " downloading file " + remoteFile);
                packet = PacketFactory.createPacket(6L, cmd);
                sock.sendBytes(packet);
                DataInputStream sin = new DataInputStream(sock.socket.getInputStream());
                FileOutputStream fos = null;
                byte[] buffer = new byte[1024];
                long receivedLen = 0;
                try {
                    fos = new FileOutputStream(localPath + filename.trim());
                    // read until the announced size has arrived or the stream ends
                    while (true) {
                        int x = sin.read(buffer);
                        if (x == -1) {
                            break;
                        }

                        fos.write(buffer, 0, x);
                        receivedLen += x;
                        // Stops at the announced size so the loop does not block waiting on a
                        // socket the server keeps open.
                        if (receivedLen >= fileSize)
                            break;
                    }
                    fos.close();
                    if (receivedLen < fileSize) return false;
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                } finally {
                    if (fos != null) {
                        fos.close();
                    }
                }

            }


        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

}
