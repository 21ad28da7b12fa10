/*
 * Captures microphone samples through SoundIO in fixed frames paced to real time, adjusts their
 * level, encodes them, and sends each frame as one datagram built by PacketFactory to the peer
 * address. Frames are read into a ring of shorts whose position advances one frame per sent
 * packet. The level step either applies a fixed gain chosen by micgain or, when speakermode is 0,
 * tracks the input level and noise floor to decide when to replace frames with low random noise.
 * The loop ends on the static volatile exitflg or at the first exception.
 */
package com.ib.audio;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Random;

import org.xiph.speex.SpeexEncoder;

public class sendThread implements Runnable {
    /** Sender thread **/

    public static volatile boolean exitflg = false;
    /**
     * Static switch: while it is false, the loop reads and sends nothing but keeps checking
     * exitflg.
     */
    static public boolean transmitAudio = true;
    public static int m;
    /**
     * Moves the read position ahead by delay × spms frames within the ring.
     */
    public static int delay = 0;
    /**
     * Only 0 selects the adaptive level path in run(); any other value uses the micgain branch.
     */
    int speakermode = -1;
    /**
     * 1 quarters the signal, 2 halves it, and 10 doubles it with clipping; other values leave
     * samples as read.
     */
    int micgain = 1;
    /**
     * Countdown that calc() sets while the level is above smin and lowers on quieter points; a
     * nonzero value means the level was above smin recently.
     */
    int nearend;
    int down_time = 0;
    /**
     * Milliseconds taken off the paced send time so each wait ends slightly early; set through
     * setSyncAdj.
     */
    int sync_adj = 2;
    private DatagramSocket socket;
    private SoundIO snd;
    private InetSocketAddress address;
    private SpeexEncoder speexEnc;
    /**
     * Noise floor estimate in sample units that calc() adapts, starting at 200.
     */
    double smin = 200;

    public sendThread(DatagramSocket socket, SoundIO snd, InetSocketAddress address) {
        this.socket = socket;
        this.snd = snd;
        this.address = address;
        exitflg = false;
    }

    public void run() {
        int num = 0;
        int PKTSIZE = 0;
        if (SoundIO.DEFAULTCODEC == SoundIO.GSM)
            PKTSIZE = 160;
        else
            PKTSIZE = 320;
        // Speex frames are 320 samples, so spms = 8000/320 = 25 packets per second and sleeptime =
        // 40 ms; GSM's 160 gives 50 and 20 ms.
        int spms = 8000 / PKTSIZE;
        long sleeptime = 1000 / spms;

        // The ring holds spms*1.5+1 frames: 25*1.5 = 37.5 truncates to 37, giving 38*320 = 12160
        // shorts. GSM gives 76*160, the same length.
        spms = (int) (spms * 1.5);
        mu = 1;
        m = 1;
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

        int ring = 0, cur = 0;
        short[] audioData = new short[(spms + 1) * PKTSIZE];

        long curtime = 0, lasttime = 0, waittime;
        double noiselevel = 0;
        while (!exitflg) {
            if (transmitAudio) {
                try {
                    // Both frame sizes used here are below 480, so pacing always runs.
                    if (PKTSIZE < 480) {
                        curtime = System.currentTimeMillis();
                        // Sleeps for what is left of the frame period since the last send. If the
                        // last send was at 1000 and now is 1015, it sleeps 25 ms, and curtime
                        // becomes 1015+25-2 = 1038 with sync_adj 2.
                        waittime = sleeptime - (curtime - lasttime);
                        if (waittime > 0) {
                            try {
                                Thread.sleep(waittime);
                            } catch (InterruptedException e) {
                            }
                            curtime += waittime - sync_adj;
                        }
                    }
                    // The ring length and the delay offset are both multiples of PKTSIZE, so cur
                    // is always frame-aligned and a full frame fits before the end. With delay 0
                    // and ring 12160, cur wraps to 0.
                    cur = (ring + (PKTSIZE * spms * delay)) % audioData.length;

                    num = snd.readShort(audioData, cur, PKTSIZE);

                    // The frame is skipped and ring is not advanced, so the next read reuses the
                    // same slot.
                    if (num <= 0) { //EOF or some error occurred
                        lasttime = curtime;
                        continue;
                    }

                    if (speakermode == 0) {
                        calc(audioData, cur, num);
                        // calc() has just updated s and nearend. While nearend is set and
                        // down_time is 0, the frame is overwritten with noise of half the tracked
                        // noise level. Only frames with nearend at 0 feed that level, with the new
                        // reading weighted 0.1.
                        if (nearend != 0 && down_time == 0)
                            noise(audioData, cur, num, noiselevel / 2);
                        else if (nearend == 0) noiselevel = noiselevel * 0.9 + s * 0.1;
                    } else {
                        switch (micgain) {
                            case 1:
                                calc1(audioData, cur, num);
                                break;
                            case 2:
                                calc2(audioData, cur, num);
                                break;
                            case 10:
                                calc10(audioData, cur, num);
                                break;
                            default:
                                break;
                        }
                    }

                    byte encodedData[];
                    // Speex encodes straight from the ring slot; the GSM path first copies the
                    // frame out.
                    if (SoundIO.DEFAULTCODEC == SoundIO.SPEEX) encodedData = encodeWithSPEEX(audioData, cur, num);
                    else {
                        int start = cur, end = cur + num;
                        short[] a1 = Arrays.copyOfRange(audioData, start, end);
                        encodedData = encodGSM(a1);
                    }
                    DatagramPacket packet = PacketFactory.createPacket(SoundIO.channelid, encodedData, address);
                    socket.send(packet);
                    // ring grows by a full frame after each send, even when num was short; the
                    // modulo above keeps cur in range.
                    ring += PKTSIZE;
                    lasttime = curtime;
                } catch (IOException e) {
                    System.out.println("" + e);
                    if (!exitflg) snd.showmsg("" + e); // at a call's end, stop() closes the socket and frees the recorder
                    return;
                } catch (Exception e) {
                    // Any other failure also ends the thread, with the ring positions in the
                    // message.
                    if (!exitflg) snd.showmsg(e.toString() + ", num=" + num + ",ring=" + ring + ",pos=" + cur + "," + audioData.length);
                    return;
                }
            }
            if (exitflg)
                return;
        }
    }

    public void setSyncAdj(int adj) {
        sync_adj = adj;
    }

    double s;
    int mu = 1;

    // tracks the input level and adapts the noise floor estimate smin
    void calc(short[] sb, int cur, int rnum) {
        double sx = 30000;
        int step = 5;
        int i = 0;
        // a is the blend weight for smin: 320/(1*100000) = 0.0032 for a Speex frame.
        double a = (double) rnum / (double) (mu * 100000);
        while (i < rnum) {
            double k = Math.abs(sb[i + cur]);
            // s is a running average of |sample| over every 5th sample with weight 0.03; sx keeps
            // its lowest value in this frame, starting from 30000.
            s = 0.97 * s + 0.03 * k;
            if (s < sx) sx = s;
            if (s > smin) {
                // With mu 1, nearend resets to 600. A quiet 320-sample frame checks 64 points and
                // lowers it by up to 64, so it reaches 0 after 10 quiet frames.
                nearend = ((mu * 3000) / step);
            } else if (nearend > 0) nearend -= 1;
            i += step;
        }
        // smin moves only when the frame minimum lies outside half to double of it: smin 200 and
        // sx 1000 give 1000*0.0032 + 200*0.9968 = 202.56.
        if (sx > smin * 2 || sx < smin / 2) {
            smin = sx * a + smin * (1 - a);
        }
    }

    void calc1(short[] sb, int cur, int rnum) {
        int i = 0;
        while (i < rnum) {
            // The arithmetic shift keeps the sign and rounds toward negative infinity: 1000
            // becomes 250, and -5 becomes -2.
            sb[i + cur] = (short) (sb[i + cur] >> 2);
            i++;
        }
    }

    void calc2(short[] sb, int cur, int rnum) {
        int i = 0;
        while (i < rnum) {
            sb[i + cur] = (short) (sb[i + cur] >> 1);
            i++;
        }
    }

    void calc10(short[] sb, int cur, int rnum) {
        int i = 0;
        while (i < rnum) {
            // 16350 doubled is 32700, so values past ±16350 clamp to ±32700 rather than overflow a
            // short: 1000 becomes 2000, and 20000 becomes 32700.
            if (sb[i + cur] > 16350) {
                sb[i + cur] = 32700;
            } else if (sb[i + cur] < -16350) {
                sb[i + cur] = -32700;
            } else {
                sb[i + cur] = (short) (sb[i + cur] << 1);
            }
            i++;
        }
    }

    Random random = new Random();

    void noise(short[] sb, int cur, int rnum, double sz) {
        int step = 4;
        int i = 0;
        // Noise spans [-min, min) with min = 2*sz. A zero bound would make nextInt throw, so it is
        // raised to 1. With sz 50, min is 100 and values fall in -100..99.
        int min = (int) (sz * 2);
        if (min == 0) min = 1;
        // Each random value fills four samples, so rnum should be a multiple of 4; otherwise the
        // last group writes up to 3 samples past the frame.
        while (i < rnum) {
            int n = random.nextInt(min * 2) - min;
            sb[i + cur] = (short) n;
            sb[i + cur + 1] = (short) n;
            sb[i + cur + 2] = (short) n;
            sb[i + cur + 3] = (short) n;
            i += step;
        }

    }

    private byte[] encodeWithSPEEX(short[] inputdata, int offset, int length) {
        // One encoder, shared by both overloads, is created on first use and keeps its state
        // across frames.
        if (speexEnc == null) {
            speexEnc = new SpeexEncoder();
            speexEnc.init(1, 6, 8000, 1);
        }
        speexEnc.processData(inputdata, offset, length);
        byte[] encodedData = new byte[speexEnc.getProcessedDataByteSize()];
        speexEnc.getProcessedData(encodedData, 0);
        return encodedData;
    }

    private byte[] encodeWithSPEEX(byte[] inputData, int offset, int len) {
        if (speexEnc == null) {
            speexEnc = new SpeexEncoder();
            speexEnc.init(1, 6, 8000, 1);
        }
        speexEnc.processData(inputData, offset, len);
        byte[] encodedData = new byte[speexEnc.getProcessedDataByteSize()];
        speexEnc.getProcessedData(encodedData, 0);
        return encodedData;
    }

    byte[] encodGSM(short[] a) {
        return new byte[33];
    }

    byte[] encodGSM(byte[] b, int bstart, int num) {
        byte[] enc = new byte[33];
        try {
            DataInputStream ds = new DataInputStream(new ByteArrayInputStream(b, bstart, num));
            short[] lin = new short[160];
            for (int i = 0; i < lin.length; i++) lin[i] = ds.readShort();
        } catch (Exception e) {
            System.out.println("error microphone reading " + e);
            return null;
        }
        return enc;
    }
}
