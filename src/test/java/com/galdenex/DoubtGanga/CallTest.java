package com.galdenex.DoubtGanga;

import static com.galdenex.DoubtGanga.Activated.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ib.audio.PacketFactory;
import com.ib.audio.SoundIO;
import com.ib.audio.sendThread;
import com.ib.net.NetworkSettings;
import com.ib.net.TCPNetwork;
import com.ib.stubs.Servers;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowToast;
import org.xiph.speex.SpeexEncoder;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * The call screen on this phone (127.0.0.1) against the call server replacement; the other phone is stood for here
 * on 127.0.0.2: its login connection, its listener (the app's TCPNetwork) and its audio socket.
 */
@RunWith(RobolectricTestRunner.class)
public class CallTest {
	private ActivityController<MainActivity> controller;
	private MainActivity screen;
	private InetAddress phone2;
	private final TCPNetwork listener2 = new TCPNetwork();
	private Socket login2;
	private Scanner replies2;

	@Before
	public void open() throws Exception {
		Servers.start();
		phone2 = InetAddress.getByName("127.0.0.2");
		NetworkSettings.myPublicIP = "127.0.0.1";
		NetworkSettings.userToken = "0";
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		screen = controller.get();
		// The startup dialog is answered with its first item. The login is seen only through its
		// toast, and the expected text is rebuilt from NetworkSettings.userToken on each poll, so
		// the wait ends once the token from the server has been shown.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		waitFor(() -> ShadowToast.showedToast("User ID " + NetworkSettings.userToken));
	}

	@After
	public void close() throws Exception {
		// login2 stays null in tests that never log phone 2 in, hence the null check.
		controller.pause().stop().destroy();
		listener2.disconnect();
		if (login2 != null)
			login2.close();
	}

	@Test
	public void loginShowsTheToken() {
		// The server's token has at least two digits, unlike the "0" set before the screen
		// started.
		assertTrue(NetworkSettings.userToken.matches("\\d{2,}"));
		assertEquals(NetworkSettings.userToken, ((TextView) screen.findViewById(R.id.tokentv)).getText().toString());
	}

	@Test
	public void acceptedCallTalksThroughTheRelayUntilStop() throws Exception {
		String token2 = login2();
		FutureTask<String> ring = listen2(true);
		call(token2);
		// The ring future returns the raw request phone 2 received. Its last comma-separated field
		// is the channel, so "VPCMD,1,12,34,567" gives channel "567".
		String request = ring.get(10, TimeUnit.SECONDS);
		String channel = request.substring(request.lastIndexOf(',') + 1);
		assertEquals("VPCMD,1," + NetworkSettings.userToken + "," + token2 + "," + channel, request);
		waitFor(() -> ShadowToast.showedToast("Accepted!" + channel));
		talk(channel);
		FutureTask<String> told = listen2(null);
		screen.findViewById(R.id.stopbtn).performClick();
		// Stop must send phone 2 something that is not a new call request; listen2(null) only
		// reads it and sends no answer.
		assertFalse(told.get(10, TimeUnit.SECONDS).startsWith("VPCMD,1"));
		// Background threads get 300 ms to finish, so an exception at the call's end would appear
		// as the latest toast.
		Activated.idleFor(300);
		assertFalse("no error at the call's end", ShadowToast.getTextOfLatestToast().contains("Exception"));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.callbtn).getVisibility());
	}

	@Test
	public void rejectedCallAndEmptyAddress() throws Exception {
		String token2 = login2();
		FutureTask<String> ring = listen2(false);
		call(token2);
		ring.get(10, TimeUnit.SECONDS);
		waitFor(() -> ShadowToast.showedToast("Rejected!"));
		// The empty address is tried on the same screen after the rejection, which shows the call
		// button still works after a rejected call.
		call("");
		waitFor(() -> ShadowToast.showedToast("Enter a valid address"));
	}

	@Test
	public void incomingCallAcceptedThenEndedByThePeer() throws Exception {
		String token2 = login2();
		// Phone 2 sends the call request over its login connection, naming itself as caller and
		// this phone as callee. MainActivity then asks with a dialog naming the caller.
		login2.getOutputStream().write(("VPCMD,1," + token2 + "," + NetworkSettings.userToken).getBytes());
		waitFor(() -> ("Call received from " + token2 + ". Do you want to accept?").equals(
				"" + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Accepting makes phone 2 receive "20012," followed by the channel, so substring(6) drops
		// that six-character prefix.
		String answer = replies2.next();
		assertTrue(answer, answer.startsWith("20012,"));
		String channel = answer.substring(6);
		waitFor(() -> ShadowToast.showedToast("Call established!"));
		assertEquals(token2, ((EditText) screen.findViewById(R.id.calltoet)).getText().toString());
		talk(channel);
		// Phone 2 ends the call with VPCMD,2 on its login connection. The server replies "OK" and
		// this phone shows "Call end!".
		assertEquals("OK", ask2("VPCMD,2,0," + NetworkSettings.userToken + "," + channel));
		waitFor(() -> ShadowToast.showedToast("Call end!"));
	}

	/** A call stopped at once leaves no audio socket bound; a sender whose microphone reads nothing ends at a stop. */
	@Test
	public void stopEndsTheCallsAudio() throws Exception {
		screen.audio_.StartAudiomain("127.0.0.2", 21092, 21093);
		screen.audio_.stop();
		Thread.sleep(500);
		new DatagramSocket(21093, InetAddress.getByName("127.0.0.1")).close();
		// The shadow microphone returns no samples, so the sender never has audio to send and can
		// leave its loop only through exitflg.
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] audioData, int offset, int size, boolean blocking) {
				return 0;
			}
		});
		SoundIO snd = new SoundIO(new Handler(Looper.getMainLooper()));
		snd.setUpMicrophone();
		snd.startRecording();
		Thread sender = new Thread(new sendThread(null, snd, null));
		sender.start();
		// exitflg is static and is set after the thread starts. The join waits at most 2 s, and
		// the source is cleared before the assertion so the silent microphone is not left in place
		// for later tests.
		sendThread.exitflg = true;
		sender.join(2000);
		ShadowAudioRecord.clearSource();
		assertFalse(sender.isAlive());
	}

	/** Without Speex, a packet's payload is played, not its header. */
	@Test
	public void otherCodecPlaysThePayload() throws Exception {
		List<byte[]> played = new CopyOnWriteArrayList<>();
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.add(data));
		// DEFAULTCODEC is static, so the finally block puts SPEEX back for the other tests.
		SoundIO.DEFAULTCODEC = SoundIO.GSM;
		try (DatagramSocket audio2 = new DatagramSocket(0, phone2)) {
			screen.audio_.StartAudiomain("127.0.0.2", audio2.getLocalPort(), 21093);
			InetSocketAddress me = new InetSocketAddress("127.0.0.1", 21093);
			// The packet is sent again on every poll until data has been played, so a datagram
			// that arrives before the receiver is ready does not stall the test.
			waitFor(() -> {
				try {
					audio2.send(PacketFactory.createPacket(1, new byte[] {1, 2, 3, 4}, me));
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
				return !played.isEmpty();
			});
			// The played bytes equal the four payload bytes exactly, so PacketFactory's header was
			// removed before playback.
			assertArrayEquals(new byte[] {1, 2, 3, 4}, played.get(0));
		} finally {
			SoundIO.DEFAULTCODEC = SoundIO.SPEEX;
		}
	}

	/** Phone 2 logs in from its own address and listens for calls there. */
	private String login2() throws Exception {
		login2 = new Socket();
		login2.bind(new InetSocketAddress(phone2, 0));
		login2.connect(new InetSocketAddress("127.0.0.1", NetworkSettings.sipPort));
		// Replies are split on "<leof/>", so each next() returns one whole reply.
		replies2 = new Scanner(login2.getInputStream(), "UTF-8").useDelimiter("<leof/>");
		// The listener is started before login so it is ready for any call the server forwards.
		listener2.setListen(true, phone2);
		// The login reply is "Token=" followed by the token, and only the token is returned.
		return ask2("VPCMD,0,PHONE2,0").replace("Token=", "");
	}

	private String ask2(String command) throws Exception {
		login2.getOutputStream().write(command.getBytes());
		return replies2.next();
	}

	/** Phone 2's listener takes the next connection; accept true/false answers a call request, null only reads. */
	private FutureTask<String> listen2(Boolean accept) {
		// The body runs on its own thread because listen() blocks until a connection arrives. One
		// read of up to 256 bytes is taken as the whole message. Accepting sends "20012" plus the
		// request's last comma and field, so "...,567" gives "20012,567"; refusing sends "20013".
		// Closing the send stream ends the exchange either way.
		FutureTask<String> task = new FutureTask<>(() -> {
			assertTrue(listener2.listen());
			byte[] buffer = new byte[256];
			String text = new String(buffer, 0, listener2.createReceiveStream().read(buffer));
			if (accept != null)
				listener2.createSendStream().write((accept ? "20012" + text.substring(text.lastIndexOf(',')) : "20013").getBytes());
			listener2.createSendStream().close();
			return text;
		});
		new Thread(task).start();
		return task;
	}

	private void call(String token) {
		((EditText) screen.findViewById(R.id.calltoet)).setText(token);
		screen.findViewById(R.id.callbtn).performClick();
	}

	/** Phone 2 speaks first (the relay learns its address), hears this phone's frames, and this phone hears it. */
	private void talk(String channel) throws Exception {
		SpeexEncoder encoder = new SpeexEncoder();
		// One frame of 320 silent samples is encoded, so every packet phone 2 sends carries a real
		// Speex frame.
		encoder.init(1, 6, 8000, 1);
		encoder.processData(new short[320], 0, 320);
		byte[] frame = new byte[encoder.getProcessedDataByteSize()];
		encoder.getProcessedData(frame, 0);
		try (DatagramSocket audio2 = new DatagramSocket(21093, phone2)) {
			audio2.setSoTimeout(5000);
			InetSocketAddress relay = new InetSocketAddress("127.0.0.1", 21092);
			// The first packet goes to the relay so that it learns phone 2's address. Only then
			// can it forward this phone's frames, which receive waits for up to 5 s.
			audio2.send(PacketFactory.createPacket(Long.parseLong(channel), frame, relay));
			DatagramPacket heard = new DatagramPacket(new byte[512], 512);
			audio2.receive(heard);
			// What phone 2 hears must come from the relay, carry the call's channel as its session
			// id and have a non-empty payload.
			assertEquals(relay, heard.getSocketAddress());
			assertEquals(Integer.parseInt(channel), PacketFactory.getPacketSessionID(heard.getData()));
			assertTrue(PacketFactory.parsePacket(heard).getData().length > 0);
			// Eight more frames reach this phone so its receiver starts, which the "recv started"
			// toast confirms.
			for (int i = 0; i < 8; i++)
				audio2.send(PacketFactory.createPacket(Long.parseLong(channel), frame, relay));
		}
		waitFor(() -> ShadowToast.showedToast("recv started"));
	}
}
