/*
 * Background thread that listens for TCP connections on a given local address and reports each
 * connection's first message to a Handler. A message starting with VPCMD,1 or equal to 10011 is
 * posted as what 6 with the VPCMD,1, prefix removed. Anything else is posted as what 4 with the
 * text stoped. setTerminate, called from another thread, ends the loop and disconnects.
 */
package com.galdenex.DoubtGanga;

import android.os.Handler;

import com.ib.net.TCPNetwork;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;

public class CallListenThread extends Thread {
    TCPNetwork tcplister = new TCPNetwork();
	/**
	 * Volatile so that the run loop sees a stop request made from another thread.
	 */
	private volatile boolean m_bTerminate;
	private InputStream m_recvStream;
	
	Handler callHandler;
	private InetAddress bindaddrs;
	
	public CallListenThread(Handler hback, InetAddress addrs){
		this.callHandler = hback;
		bindaddrs = addrs;
	}
	
	public void setTerminate() {
        m_bTerminate = true;
        if(tcplister != null) tcplister.disconnect();
    }

	public OutputStream getSendStream() throws IOException { 
		return tcplister.createSendStream();
	}

	public void run()  {
		tcplister.setListen(true, bindaddrs);
	   	
		while (m_bTerminate == false) {
            // try to get partner
	    	if(tcplister.listen()) {

	            // Receive connfirmation
	            String strRecvMsg = "";
	            int iRecvCount = 0;
	            try {
	            	byte[] recvBuf = new byte[256];
	            	m_recvStream = tcplister.createReceiveStream();

	            	// Only this single read of up to 256 bytes is inspected. A failed or empty
	            	// read leaves the text empty, so it is reported as what 4.
	            	iRecvCount = m_recvStream.read(recvBuf, 0, recvBuf.length);
	            	if (iRecvCount > 0)
	            		strRecvMsg = new String(recvBuf, 0, iRecvCount);
	            	
	            } catch(IOException e) { }
	            
	            try {
	            	if (!strRecvMsg.startsWith("VPCMD,1") && strRecvMsg.trim().equals("10011") == false) {
	                	callHandler.obtainMessage(4, -1, -1, "stoped").sendToTarget();
	            		continue;
	                }
	            	
	            	// Example: VPCMD,1,abc is posted as abc.
	            	callHandler.obtainMessage(6, -1, -1, "" + strRecvMsg.replace("VPCMD,1,", "")).sendToTarget();
	            } catch(Exception e) {}
			}
		}
		
		if(tcplister != null) tcplister.setListen(false, bindaddrs);
	}
}
