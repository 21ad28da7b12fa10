/*
 * Receives audio datagrams on the shared socket and parses each with PacketFactory, discarding any
 * whose sequence number is below the last accepted one. When DEFAULTCODEC is SPEEX it decodes the
 * payload to PCM, then queues the result. A second thread started from run() drains that queue
 * into SoundIO.write, trimming it when it grows long and waiting for a refill when it runs low.
 * Both loops end on the static volatile exitflg that audiomain.stop() raises; the receive loop
 * also ends on any IOException.
 */
package com.ib.audio;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.xiph.speex.SpeexDecoder;

class receiveThread implements Runnable {
    /** Audio receiver thread **/
    private final ConcurrentLinkedQueue<byte[]> buffer;
    /**
     * Set true on the first datagram and never reset by this class.
     */
    public static boolean receivestarted = false;
    public static volatile boolean exitflg = false;
    private DatagramSocket socket;
    private SoundIO snd;

    /**
     * iseq is the last accepted sequence number, starting at 0; timestamp is when run() began.
     */
    private long iseq, timestamp;
    byte[] buf;

    public receiveThread(DatagramSocket socket, SoundIO snd) {
        this.socket = socket;
        this.snd = snd;
        iseq = 0;
        buffer = new ConcurrentLinkedQueue<byte[]>();
        System.out.println("init done:");
    }

    public long getCurrentTimestamp() {
        // Milliseconds since run() began; before run() sets timestamp, this returns the raw epoch
        // time.
        return System.currentTimeMillis() - timestamp;
    }

    private boolean first=true;
    public void run() {

        timestamp = System.currentTimeMillis();
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);

        new Thread(new Runnable() {
            private byte[] soundbuf;

            public void run() {
                do {
                    // Once 10 or more frames are queued, the oldest are dropped until 4 remain:
                    // with 12 queued, 8 are polled away.
                    if (buffer.size() >= 10) { //reset buffer
                        while (buffer.size() > 4)
                            buffer.poll();
                    }
                    // With 0 or 1 frames left, playback pauses in 10 ms steps until 4 are queued
                    // or exit is requested, rebuilding a small cushion.
                    if (buffer.size() <= 1) { // small delay
                        while (buffer.size() < 4 && !exitflg) {
                            try {
                                Thread.sleep(10);
                            } catch (InterruptedException e) {
                                System.out.println("r1:" + e);
                            }
                        }
                    }
                    synchronized (buffer) {
                        // If exit ends the wait while the queue is empty, this yields null, and
                        // the exception that write then throws is caught below.
                        soundbuf = buffer.poll();
                    }
                    try {
                        snd.write(soundbuf, 0, soundbuf.length);
                    } catch (Exception e) {
                        System.out.println("r2:" + e);
                    }
                } while (!exitflg);
            }
        }).start();
        Packet packet;
        while (true) {
            try {
                // A new array for each datagram keeps queued frames from being overwritten; a
                // datagram longer than 512 bytes is truncated to fit.
                buf = new byte[512];
                DatagramPacket datagram = new DatagramPacket(buf, buf.length);
                socket.receive(datagram);

                if (first) {
                    first = false;
                    receivestarted = true;
                    System.out.println("Speaking:" + datagram.getLength());
                    snd.showmsg("recv started");
                }
                packet = PacketFactory.parsePacket(datagram);
                if(packet == null){
                    System.out.println("invalid");
                    continue;
                }
                // Only lower sequence numbers are dropped: after 7, a 5 is tossed, while a
                // repeated 7 or a jump to 9 is accepted.
                if (packet.getSeq() < iseq) {
                    System.out.println("Packet tossed: wrong sequence");
                    continue;
                }

                iseq = packet.getSeq();
                if (SoundIO.DEFAULTCODEC == SoundIO.SPEEX) {
                    buf = decodeWithSPEEX(packet.getData());
                } else {
                    buf = packet.getData();
                }

                synchronized (buffer) {
                    buffer.offer(buf);
                }
            } catch (IOException e) {
                // This includes the exception from stop() closing the socket; the playback thread
                // keeps running until exitflg is set.
                System.out.println("r3:" + e);
                return;
            }
            // The flag is seen only after a datagram arrives, so while the loop is blocked in
            // receive() it relies on the socket being closed.
            if (exitflg)
                return;
        }
    }
    private SpeexDecoder speexDec;

    private byte[] decodeWithSPEEX(byte[] speexBuf) {
        // One decoder is created on first use and kept for this thread's lifetime, so its state
        // carries over from frame to frame.
        if (speexDec == null) {
            speexDec = new SpeexDecoder();
            speexDec.init(1, 8000, 1, true);
        }

        try {
            // Exceptions while decoding are ignored, and the method still copies out however many
            // bytes the decoder reports.
            speexDec.processData(speexBuf, 0, speexBuf.length);
        } catch (Exception e) {
        }

        byte[] pcmDataDecoded = new byte[speexDec.getProcessedDataByteSize()];
        speexDec.getProcessedData(pcmDataDecoded, 0);

        return pcmDataDecoded;
    }
}
