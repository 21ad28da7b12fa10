/*
 * Runs one two-way voice session over UDP. A background setup thread creates a SoundIO, prepares
 * and starts capture and playback, binds a DatagramSocket, then starts a receiveThread and a
 * sendThread that share that socket and SoundIO. stop() ends the session by raising both worker
 * classes' exitflg fields, stopping and freeing the audio, and closing the socket. Those flags are
 * static, so every instance and every worker shares them. The setup block and stop() both lock
 * this instance, so their steps never interleave.
 */
package com.ib.audio;

import android.content.Context;
import android.os.Handler;

import com.ib.net.NetworkSettings;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public class audiomain {
    private Context appctx;
    private InetSocketAddress address;
    private DatagramSocket socket;
    private SoundIO snd;
    Handler ahandler;
    public audiomain(Context context, Handler mhandler){
        appctx = context;
        ahandler = mhandler;
    }
    /**
     * Returns at once. Audio setup, socket binding and thread start run in order on a new thread,
     * so the workers start only after socket and address are assigned. stop() waits for that
     * setup; a stop() that comes before it leaves nothing started.
     */
    public void StartAudiomain(final String sip, final int dport, final int lport){
        // Clearing the flags before the setup thread exists keeps a true left by an earlier stop()
        // from ending the new workers. It also lets a stop() made after this point be seen by the
        // check in the setup block.
        receiveThread.exitflg = false;
        sendThread.exitflg = false;
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (audiomain.this) {
                    // Only sendThread's flag is checked here; stop() always sets both together.
                    if (sendThread.exitflg) return; // stopped before the setup
                    snd = new SoundIO (ahandler);
                    // Setup failures are only reported; connect and runThreads still run
                    // afterwards.
                    try {
                        snd.setUpMicrophone();
                        snd.setUpPlayback();
                        snd.startRecording();
                        snd.startPlaying();
                    }catch (Exception e){
                        ahandler.obtainMessage(2, -1, -1, "init err : " + e).sendToTarget();
                    }
                    connect(sip, dport, lport);
                    runThreads();
                }
            }
            private void runThreads(){
                try {
                    // Each worker starts in its own try, so if one fails to start the other still
                    // starts.
                    Thread thread = new Thread(new receiveThread(socket, snd));
                    thread.start();
                }catch (Exception e){
                    ahandler.obtainMessage(2, -1, -1, "receiveThread err : " + e).sendToTarget();
                }
                try {
                    Thread thread2 = new Thread(new sendThread(socket, snd, address));
                    thread2.start();
                }catch (Exception e){
                    ahandler.obtainMessage(2, -1, -1, "sendThread err : " + e).sendToTarget();
                }
            }
        }).start();
    }
    private void connect(String ip, int dport, int lport){
        try {
            InetAddress inAddr = null;
            try {
                // The bind address is used only when myPublicIP contains a dot. A value without
                // one, or one whose lookup throws, falls back to binding lport on all local
                // addresses.
                if (NetworkSettings.myPublicIP.indexOf(".") > -1) {
                    inAddr = InetAddress.getByName(NetworkSettings.myPublicIP);
                }
            } catch (Exception e) {
            }

            if (inAddr != null) {
                socket = new DatagramSocket(lport, inAddr);
            } else {
                socket = new DatagramSocket(lport);
            }
            // InetSocketAddress resolves ip here. When an IOException is thrown above, neither
            // socket nor address is reassigned.
            address = new InetSocketAddress(ip, dport);
        }catch (IOException e){
            ahandler.obtainMessage(2, -1, -1, "connect err : " + e).sendToTarget();
        }
    }
    public synchronized void stop(){
        try {
            // The flags are raised before anything is closed, so sendThread's error handler
            // already sees exitflg true when the closed socket or freed recorder makes its next
            // call fail.
            receiveThread.exitflg = true;
            sendThread.exitflg = true;

            if (snd != null) {
                snd.stopPlaying();
                snd.stopRecording();
                snd.freeResources();
            }
            if (socket != null) {
                // Closing the socket makes a receive() blocked in receiveThread throw, which ends
                // its loop.
                socket.close();
            }
        }catch (Exception e){e.printStackTrace();}
    }
    public static void main(String[] args) {
    }
}
