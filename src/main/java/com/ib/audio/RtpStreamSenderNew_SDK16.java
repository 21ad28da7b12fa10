/*
 * Turns on the platform echo canceler and noise suppressor for an AudioRecord's audio session when
 * the device offers them; the audiofx classes used here need API level 16.
 */
package com.ib.audio;

import android.media.AudioRecord;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.NoiseSuppressor;

public class RtpStreamSenderNew_SDK16 {

    public static void aec(AudioRecord audioRecord){

        if (AcousticEchoCanceler.isAvailable())
        {
            AcousticEchoCanceler echoCancel = AcousticEchoCanceler.create
                        (audioRecord.getAudioSessionId());
               // create can return null, and an effect is enabled only when it is not already on.
               if (echoCancel != null && !echoCancel.getEnabled())
                echoCancel.setEnabled(true);
        }
        if (NoiseSuppressor.isAvailable())
        {
            NoiseSuppressor noiseSuppressor = NoiseSuppressor.create
                        (audioRecord.getAudioSessionId());
               if (noiseSuppressor != null && !noiseSuppressor.getEnabled())
                noiseSuppressor.setEnabled(true);
        }

    }
}
