/*
 * Wraps one Android AudioRecord for microphone capture and one AudioTrack for streamed playback,
 * both 8000 Hz mono 16-bit PCM. Callers set each side up, start it, move samples with the read
 * methods and write, then stop and free both. Setup and startPlaying errors are posted to the
 * Handler as message 2 with the text as payload rather than thrown. The static fields hold the
 * codec choice and channel id that the send and receive workers read.
 */
package com.ib.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.os.Handler;

import java.io.IOException;
import java.math.BigInteger;

public class SoundIO {

    public static int headphonestate=0;
    /**
     * Codec ids that sendThread and receiveThread compare DEFAULTCODEC against.
     */
    public static int SPEEX = 1;
    public static int GSM = 2;
    /**
     * Mutable and static, so every instance and both workers see one value: receiveThread checks
     * it for each datagram, while sendThread checks it once at the start of run to fix its frame
     * size.
     */
    public static int DEFAULTCODEC = SPEEX;
    /**
     * Passed as the channel argument to PacketFactory.createPacket for every outgoing packet.
     */
    public static int channelid = 100;

    // audio player
    AudioTrack mPlayer = null;
    private static final int PLAYER_SAMPLERATE = 8000;
    private static final int PLAYER_CHANNELS =
            AudioFormat.CHANNEL_OUT_MONO;

    // audio recorder
    private AudioRecord recorder = null;
    private static final int RECORDER_AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;
    private static final int RECORDER_SAMPLERATE = 8000;
    private static final int RECORDER_CHANNELS = AudioFormat.CHANNEL_IN_MONO;
    Handler ahandler;
    public void showmsg(String s){
        // Posts the text as message 2, with both int args -1, to the Handler's thread; ahandler
        // must be non-null.
        ahandler.obtainMessage(2, -1, -1, s).sendToTarget();
    }
    public SoundIO(Handler h){
        ahandler = h;
    }
    public void setUpMicrophone() {
        try {
            // 640 bytes is 320 16-bit mono samples, 40 ms at 8000 Hz, the same frame length
            // sendThread reads when the codec is Speex.
            int recorderBufSize = 640;
            recorder = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                    RECORDER_SAMPLERATE, RECORDER_CHANNELS, RECORDER_AUDIO_ENCODING, recorderBufSize);

            // The echo canceller is bound to the recorder's audio session, so it can only be
            // created once the AudioRecord exists. Its failures are reported separately and leave
            // the recorder in place.
            try{

                if (AcousticEchoCanceler.isAvailable()) {
                    AcousticEchoCanceler aec = AcousticEchoCanceler.create(recorder.getAudioSessionId());
                    if (aec != null) aec.setEnabled(true);
                }
            }catch (Exception e) {
                ahandler.obtainMessage(2, -1, -1, "AcousticEchoCanceler err : " + e).sendToTarget();
            }
        }catch (Exception e) {
            ahandler.obtainMessage(2, -1, -1, "setUpMicrophone err : " + e).sendToTarget();
        }
    }
    public void setUpPlayback() {
        try {
            // The size comes from AudioRecord's minimum for the input configuration, not from
            // AudioTrack. A negative error code from that call is also lifted to the floor below.
            int playerBufSize = AudioRecord.getMinBufferSize(PLAYER_SAMPLERATE,
                    RECORDER_CHANNELS, RECORDER_AUDIO_ENCODING);
            // 6144 bytes is 3072 samples, about 384 ms of playback buffering at 8000 Hz mono
            // 16-bit.
            if(playerBufSize < 6144){playerBufSize = 6144;}
            mPlayer = new AudioTrack(AudioManager.STREAM_MUSIC, PLAYER_SAMPLERATE,
                    PLAYER_CHANNELS, RECORDER_AUDIO_ENCODING, playerBufSize,
                    AudioTrack.MODE_STREAM);

        }catch (Exception e) {
            ahandler.obtainMessage(2, -1, -1, "setUpPlayback err : " + e).sendToTarget();
        }
    }

    public void startPlaying() {
        try {
            if (mPlayer != null) {
                mPlayer.play();
            }
            else{
                ahandler.obtainMessage(2, -1, -1, "Player not initialised : ").sendToTarget();
            }
        }catch (Exception e) {
            ahandler.obtainMessage(2, -1, -1, "Playing err : " + e).sendToTarget();
        }
    }
    public void stopPlaying() {
        if (mPlayer != null && mPlayer.getState() == AudioTrack.STATE_INITIALIZED) {
            mPlayer.stop();
        }
    }
    public void startRecording() {
        if (recorder != null) {
            recorder.startRecording();
        }
    }
    public void stopRecording() {
        if (recorder != null && recorder.getState() == AudioRecord.STATE_INITIALIZED) {
            recorder.stop();
        }
    }
    public int readShort(short s[], int offsetInShorts, int sizeInShorts) throws IOException {
        // Blocks until samples arrive and returns the count read, or a negative AudioRecord error
        // code, which sendThread skips as an empty frame.
        return recorder.read(s, offsetInShorts, sizeInShorts);
    }
    public int readSamples(byte audioBuf[], int offsetInBytes, int sizeInBytes) throws IOException {
        return recorder.read(audioBuf, offsetInBytes, sizeInBytes);
    }
    public void write(byte[] buf, int offset, int len){
        // Data is dropped silently when no player exists; in stream mode the call blocks until the
        // track has room.
        if (mPlayer != null){mPlayer.write(buf, offset, len);}
    }

    /**
     * Releases whichever of player and recorder was set up. Afterwards the start and stop
     * methods do nothing and reads fail.
     */
    public void freeResources(){
        if (mPlayer != null) mPlayer.release();
        mPlayer = null;

        if (recorder != null) recorder.release();
        recorder = null;

        System.gc();
    }
    /**
     * Treats data1 as little-endian signed 16-bit samples, subtracts their integer mean, clamps
     * each result to ±30000 and hands the longs to Conversions.LongTo16bitPCMbyte. Expects a
     * non-empty array of even length.
     */
    public static byte[] removeDcOffset(byte[] data1) {

        long[] data = new long[data1.length / 2];
        long sum = 0;
        byte []file = new byte[data1.length];
        for(int i = 0; i < data1.length; i = i+2) {
            // BigInteger reads the pair as big-endian two's complement, so putting the high byte
            // first decodes a little-endian sample: bytes 0x10,0x00 give 16, and 0x00,0xFF give
            // -256.
            data[ i / 2] = new BigInteger(new byte[] { data1[i+1],data1[ i] }).longValue();
            sum += data[  i / 2];
        }

        // Integer division truncates toward zero: samples 100, 200 and 301 sum to 601, giving an
        // offset of 200 and leaving -100, 0 and 101.
        long dcOffset = sum / (data.length );

        for (int i = 0; i < data.length; i++) {
            data[i] = data[i] - dcOffset;
            // A shifted value of 31000 becomes 30000, and -32000 becomes -30000.
            if (data[i] > 30000) data[i] = 30000;
            else if (data[i] < -30000) data[i] = -30000;
        }
        return Conversions.LongTo16bitPCMbyte(data);
    }
    }
