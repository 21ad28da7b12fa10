// Compile-only stand-in for Android's hidden ITelephony interface (not in the public SDK), shaped like
// its classic AIDL form, so showreport compiles; at run time the framework's own class is used.
package com.android.internal.telephony;

import android.os.IInterface;
import android.os.RemoteException;

public interface ITelephony extends IInterface {
    void silenceRinger() throws RemoteException;

    boolean endCall() throws RemoteException;

    void answerRingingCall() throws RemoteException;
}
