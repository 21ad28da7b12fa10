/*
 * Keeps one static TCP connection to the service host on port 21017 and runs a line-based request
 * and reply exchange over it. Callers use either a high-level method (caller lookup, report
 * details, SMS, Astra) or call send and then receive or receiveString themselves. Each high-level
 * method first checks or sets the shared connected flag and reconnects through connect() when
 * needed. Requests go out as one text line starting with a command tag. Replies are read either
 * until a closing html tag appears or until no more bytes are buffered, and sendAstraOnNewSocket
 * alone uses a separate short-lived socket on port 21021 without touching the shared state.
 */
package com.galdenex.DoubtGanga;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

public class netConn {
	
	private static String TAG = "iBooksCallService";
	
	/**
	 * Empty until setHost runs; getHost fills it lazily and connect refreshes it on every call.
	 */
	static String host = "";
	static int port ;
	/**
	 * Shared connection flag that every send and receive path reads; only a successful connect
	 * sets it true, and I/O errors and some failed replies clear it.
	 */
	public static boolean connected = false;
	public static int PendingAstraPackets = 0;
	public static boolean PendingAstraSenderStarted = false;  
	public static boolean PendingImageSenderStarted = false;  
	public static boolean AutoSyncStarted = false;  
	public static boolean doingAutoSync = false;

    /**
     * Last caller-lookup reply from getContactinfo, stored with the mobile number and a newline in
     * front of it.
     */
    public static String msgFromsrv = "";	

    
    /**
     * One socket serves every method except sendAstraOnNewSocket; connect replaces it and
     * disconnect sets it to null.
     */
    private static Socket socket;
	private static DataInputStream input;
	private static PrintStream output;
	
	private static void setHost(){

        host = "service.example";
		
	}
	
	/**
	 * Lazy getter: a blank or whitespace-only host makes it call setHost first.
	 */
	public static String getHost(){

		if (host.trim().length() == 0 ){setHost();}
		
		return host;
		
	}
	
	/**
	 * Opens a fresh socket to host:21017 with a 10 second connect timeout and replaces the shared
	 * socket field. Every failure, including unexpected runtime exceptions, is logged and turned
	 * into a false return, so the returned value and the connected flag always match when it
	 * returns.
	 */
	public static boolean connect(){
		
		port = 21017;

		setHost();
		
		connected = false;
		try {
			SocketAddress sockaddr = new InetSocketAddress(host, port);
			socket = new Socket();
			socket.connect(sockaddr, 1000 * 10);
			connected = true;

			Log.i(TAG,"Connect() -> Connected ");

		} catch (SocketTimeoutException ste) {
			Log.i(TAG,"Connect() -> time out: " + ste);
			connected = false;
		} catch (UnknownHostException uhe) {
			Log.i(TAG,"Connect() -> UnknownHost: " + uhe);
			connected = false;
		} catch(ConnectException ce) {
			Log.i(TAG,"Connect() -> Connect Error: " + ce);
			connected = false;
		} catch (IOException io) {
			Log.i(TAG,"Connect() -> IOError: " + io);
			connected = false;
		}catch (Exception e){
			Log.i(TAG,"Connect() -> Error: " + e);	
			connected = false;
		}
		return connected;
	}
	
	/**
	 * Clears connected first so that later calls reconnect; an exception while shutting down still
	 * leaves socket null.
	 */
	public static void disconnect(){
		try{
				connected = false;
				socket.close();
				socket.shutdownOutput();
			    socket.shutdownInput() ;
			    socket = null;
		}catch (Exception e){
				socket = null;
		}
		
	}

	/**
	 * Sends cn as one line, because println appends the line separator, and connects first if
	 * needed. Each call wraps the socket stream in a new PrintStream. The IOException branch
	 * covers getOutputStream failing and marks the connection dropped so the next call reconnects.
	 * A true result means the text was handed to the stream, not that the server answered.
	 */
	public static boolean send(String cn){
		boolean ok = false ;
		try {
			if (! connected){
				connect();
			}
			if (connected){
				output = new PrintStream(socket.getOutputStream());
				output.println(cn);
				ok = true;
			}
		} catch (IOException io){
			connected = false;
			Log.i(TAG,"Send() -> Error: " + io);
		}
		return ok;
	}

    /**
     * Same as send, but writes the characters with no line terminator, so the server sees an end
     * of line only if cn contains one.
     */
    public static boolean sendChars(char[] cn){
        boolean ok = false ;
        try {
            if (! connected){
                connect();
            }
            if (connected){
                output = new PrintStream(socket.getOutputStream());
                output.print(cn);
                ok = true;
            }
        } catch (IOException io){
            connected = false;
            Log.i(TAG,"Send() -> Error: " + io);
        }
        return ok;
    }



    /**
     * Reads 1024-byte chunks until end of stream, or until a chunk joined with the one before it
     * contains </html> in any letter case. Returns the text gathered so far, also after an I/O
     * error, and an empty string when not connected.
     */
    public static String receive(){
		String msg = "";
		
        String msgbufferAll = "";
        
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        
        byte[] buffer = new byte[1024];
        
		if (connected){
			try {

					try{
						// Waits up to one second on the socket's monitor before reading, which
						// gives the server time to reply; nothing in this class notifies that
						// monitor.
						synchronized (socket) { socket.wait(1000L); }
					}catch(Exception e){}
				input = new DataInputStream(socket.getInputStream());
				
				int didRead;
				String msgbuffer = "";
				
				// Read until the closing html tag shows up, also when it is split across two chunks
				while(true) {
					
					didRead = input.read(buffer);
					
					if (didRead == -1) {
						break;
					}
			            
			            if (didRead > 0) {
			            	bos.write(buffer, 0, didRead);
			            }
                        // Decoded chunk by chunk with the platform default charset; msg_ covers
                        // only the bytes of this read.
                        String msg_ = new String(buffer,0,didRead);
					msgbufferAll = msgbuffer + msg_;
						msg = msg + msg_;

						if (msgbufferAll.toLowerCase().indexOf("</html>") > -1 ) {
	     					  bos.close();
	     				      break;
	  				  }

					// Keeping only the previous chunk is enough for a tag cut at a boundary: a
					// chunk ending in "</ht" followed by one starting with "ml>" joins to
					// "</html>".
					msgbuffer = msg_;

			        }
				} catch (IOException io){
					Log.i(TAG,"Receive() -> Error: " + io);
					connected = false;
				}				
		}		
		return msg;
	}

    /**
     * Reads single bytes until the stream reports nothing more available, so a reply ends at the
     * first pause in incoming data rather than at a delimiter. Each byte is cast straight to a
     * char with no charset decoding. readByte blocks for the first byte and throws EOFException at
     * end of stream; that lands in the IOException branch, which returns a fixed error text
     * instead of a reply.
     */
    public static String receiveString(){
        String msg = "";

        if (connected){
            try {

                try{
                    synchronized (socket) { socket.wait(1000L); }
                }catch(Exception e){}
                input = new DataInputStream(socket.getInputStream());

                do {
                    byte didRead = input.readByte();
                    char x = (char)didRead;
                    msg = msg + x;
                    if (input.available() < 1 ) {
                        break;
                    }
                }while (true);

            } catch (IOException io){
                Log.i(TAG,"Receive() -> Error: " + io);
                connected = false;
                msg = "Data recieve failed. Server connection reset. Please try again.";
            }
        }
        return msg;
    }

    /**
     * Reconnects if needed, sends a fixed probe command and reports alive only when the reply is
     * exactly receive_Success; any exception gives false. Each check costs a full request and
     * reply round trip, and the probe's reply is consumed here, so it never reaches a later
     * receive.
     */
    public static boolean isConnectionAlive(){
		
		boolean alive = false;
		
			try {
				if (socket != null) {
					if (socket.isConnected() == false){
						connected = false;
					}
				}
				if (connected == false){
					connect();
				}
				
				if (connected){
					if (send("AnDr01d_cmd12:C0NSN")){
						String msg = receiveString();
						if (msg.equals("receive_Success")) {
							alive = true;
						}else{
							alive = false;
						}
					}else{
						alive = false;
					}
				}else{
					alive = false;
				}

        } catch (Exception e) {
            alive = false;
        }
			
		return alive ;
		
	}

    /**
     * Joins the eight fields with commas in parameter order, encrypts the line with SecureUtil and
     * sends it with its command prefix. Returns the server's reply text unchanged, or a failure
     * message.
     */
    public static String sendSmsFromServer(String studentName, String busNo, String studCond, String blockNo, String pickupLoc, String Mobileno, String schdTime, String simID){

        String res = "";

        connected = isConnectionAlive();

        // Runs only when the probe failed, for example because the reply was something other than
        // receive_Success.
        if (! connected){
            connected = connect();
        }

        if (connected){
            boolean success = false;
            String msgtosend = studentName + "," + busNo + "," + studCond + "," + blockNo + "," + pickupLoc + "," + Mobileno + "," + schdTime + "," + simID;
            SecureUtil secku = new SecureUtil();
            msgtosend = secku.encrypt(msgtosend);

            Log.i(TAG,"sending sms data -> ");

            success = send("AnDr01d_cmd1003:" + msgtosend);

            if (success){
                Log.i(TAG,"sending sms success -> ");

                Log.i(TAG,"receive sms  -> ");
                String msg = receiveString();
                Log.i(TAG,"receive sms success -> ");
                res = msg;
            }else{
                res = "Failed to send. " ;
            }

        }else{
            res = "Failed to connect. " ;
        }
        return res ;

    }

    /**
     * Sends msgtosend unchanged on the shared connection after a liveness probe, then returns the
     * reply read by receiveString or a failure text.
     */
    public static String sendAstra(String msgtosend, boolean sendencrypted){

        String res = "";

        connected = isConnectionAlive();

        if (! connected){
            connected = connect();
        }else{
            Log.i(TAG,"already connected -> ");
        }

        if (connected){
            boolean success = false;

            success = send(msgtosend);

            if (success){
                Log.i(TAG,"send success ->");
                String msg = receiveString();
                res = msg;
            }else{
                res = "Failed to send.";
            }

        }else{
            res = "Failed to connect." ;
        }
        return res ;

    }


    /**
     * Uses its own socket to host:21021 with a 2 second connect timeout. The local connected hides
     * the shared flag, so this method never changes the shared connection. Failure texts carry the
     * exception text from the step that failed.
     */
    public static String sendAstraOnNewSocket(String msgtosend, boolean sendencrypted){


        String res = "";

        String exception = "";
        int port = 21021;

        Socket esock = null;

        boolean connected = false;

        setHost();
        try {
            SocketAddress sockaddr = new InetSocketAddress(host, port);
            esock = new Socket();
            esock.connect(sockaddr, 2000);
            connected = true;
            Log.i(TAG,"sendAstra Connect() -> Connected ");

        } catch (SocketTimeoutException ste) {
            exception = exception + ste;
            Log.i(TAG,"sendAstra Connect() -> time out: " + ste);
            connected = false;
        } catch (UnknownHostException uhe) {
            exception = exception + uhe;
            Log.i(TAG,"sendAstra Connect() -> UnknownHost: " + uhe);
            connected = false;
        } catch(ConnectException ce) {
            exception = exception + ce;
            Log.i(TAG,"sendAstra Connect() -> Connect Error: " + ce);
            connected = false;
        } catch (IOException io) {
            exception = exception + io;
            Log.i(TAG,"sendAstra Connect() -> IOError: " + io);
            connected = false;
        }catch (Exception e){
            exception = exception + e;
            Log.i(TAG,"sendAstra Connect() -> Error: " + e);
            connected = false;
        }

        if (connected){
            boolean success = false;


            // Clears the connect-phase text so that a later failure reports only its own
            // exception.
            exception = "";
            PrintStream output = null;

            try {
                output = new PrintStream(esock.getOutputStream());
                output.println(msgtosend);
                // Half-closes the socket after the request line, so the server reads end of stream
                // while the reply can still be read.
                esock.shutdownOutput();
                success = true;
            } catch (IOException io){
                exception = exception + io;
                Log.i(TAG,"Send() -> Error: " + io);
                success = false;
            }

            if (success){
                // recieve

                exception = "";

                String msg = "";

                try{
                    try{
                        synchronized (esock) { esock.wait(1000L); }
                    }catch(Exception e){
                        res = "Request successfully send to server.\nBut failed to recieve from server.";
                        return res;
                    }

                    DataInputStream input_ = new DataInputStream(esock.getInputStream());

                    // Same byte-by-byte read as receiveString: it stops as soon as no further
                    // bytes are available.
                    do {
                        byte didRead = input_.readByte();
                        char x = (char)didRead;
                        msg = msg + x;
                        if (input_.available() < 1 ) {
                            break;
                        }
                    }while (true);

                    // Closing the stream also closes the socket, so the close below has nothing
                    // left to do.
                    input_.close();
                    res = msg;
                } catch (IOException io){
                    exception = exception + io;
                    Log.i(TAG," Astra Receive() -> Error: " + io);
                    success = false;
                    res = "Failed to recieve 1. " +  io;
                    return res;
                }

                if (esock != null){
                    try{
                        esock.close();
                    }catch(Exception ex){}
                }
            }else{
                res = "Failed to send. " + exception;
            }

        }else{
            res = "Failed to connect. " + exception;
        }

        return res ;

    }


    /**
     * Looks up the caller for MobileNo and then always opens showreport, so the screen appears
     * even when connecting, sending or parsing failed. Only a reply with exactly as many
     * ~-separated fields as keys fills the extras; any other count leaves every field empty.
     */
    public static void getContactinfo(String MobileNo, Context rcontext){

		 Log.i(TAG,"Call Info ");

		 Log.i(TAG,"Call Info for mobile no : " + MobileNo);

		 if (MobileNo.length() == 0 ) {return;}
		 
		 // The caller's details as the report server sends them: CallFrom~CallerName~Branch~Roll~sName~pName~LrNo
		 String[] keys = {"CallFrom", "CallerName", "Branch", "Roll", "sName", "pName", "LrNo"};
		 String[] details = new String[0];

		 if (connected == false){
			 connected = netConn.connect();
		 }

		 if (connected){

			 String cmd = "AnDr01d_cmd1:" + MobileNo;
			 boolean success_ = send(cmd);
			 if (success_){

				 try{
                     msgFromsrv = MobileNo + "\n" + receiveString();
                     // Removes the number and newline added above, then splits with limit -1 so
                     // that empty trailing fields still count: a reply "1~X~B~7~S~P~" gives seven
                     // fields with LrNo empty.
                     details = msgFromsrv.substring(MobileNo.length() + 1).split("~", -1);

					 Log.i(TAG,"Call Info Activity Started : ");
					 
				 }catch(Exception e){
					 Log.i(TAG,"getContactinfo() ->  Error: " + e);	
					 Toast.makeText(rcontext, "" +  e, Toast.LENGTH_LONG).show();
				 }
				 
			 }else{
				 Log.i(TAG,"send fail : ");
			 }
		 }else{
			 Log.i(TAG,"Connection fail : ");
		 }

		 try{
			 Intent curIntent = new Intent(rcontext, showreport.class);
			 // Needed because rcontext may be a context that is not an Activity, such as a service
			 // or receiver.
			 curIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			 curIntent.putExtra("CallType", "");
			 for (int i = 0; i < keys.length; i++) curIntent.putExtra(keys[i], details.length == keys.length ? details[i].trim() : ""); // none for an unknown caller
			 curIntent.putExtra("Mobileno", MobileNo);
			 rcontext.startActivity(curIntent);
		 }catch(Exception e){
			 Log.i(TAG,"getContactinfo() -> startActivity Error: " + e);	
			 Toast.makeText(rcontext, "AErr:" +  e, Toast.LENGTH_LONG).show();
		 }

	}

	/**
	 * Requests the report page for a branch and roll over the shared connection and reads it with
	 * receive, so the reply ends at </html> or at end of stream. Failure texts are wrapped in html
	 * tags, so callers can treat every result as markup.
	 */
	public static String receiveDetails(String Branch, String Roll) {

		String respStr = "";
		
		if (connected == false){
			connected = netConn.connect();
		}

		if (connected){

            String tkn = "1111";
			String testTkn = "0000";
			if (tkn.length() == 0 || tkn == testTkn){
			}
            respStr = "AnDr01d_cmd0:" + Branch + "~" + Roll + "~" + "1111";

            if (send(respStr)){
                respStr = receive();
                // An empty reply clears the connected flag, so the next request opens a new
                // connection.
                if (respStr.trim().length() == 0){
                    connected = false;
                }
            }else{
                respStr = "<html>Sending fail. Please try again</html>";
            }

		}else{
			
			respStr = "<html>Failed to connect. Please try again</html>" ;

		}
		
		return respStr ;
		
	}

	/**
	 * Connects on demand and sends a single command line on the shared connection.
	 */
	public static int SyncServerData(sqliteDataManager sdManager){
		
		int totalReceived = 0 ;

    	if (connected == false){
    		connected = netConn.connect();
    	}
    	
    	if (connected){
    		String respStr = "AnDr01d_cmd5:all";
    	    if (send(respStr)){

    	    }
    	}
    	
		return totalReceived;
		
	}
	
	public static int SyncGroupData(sqliteDataManager sdManager, String gName, int receiver){
		
		int totalReceived = 0 ;

    	if (connected == false){
    		connected = netConn.connect();
    	}
    	
    	if (connected){
    		String respStr = "AnDr01d_cmd6:" + "all";
    	    if (send(respStr)){

    	    }
    	}
    	
		return totalReceived;
		
	}
}
