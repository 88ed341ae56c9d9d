/*
 * Runs QMServer under Robolectric with its listener on a five-thread pool and drives it over real
 * localhost sockets. Each Counter connects when built and registers itself, so stopServer can
 * close every connection before it destroys the activity and waits for the pool. Tests send framed
 * lines and read one reply line back, and shown checks the spoken token and the loaded page.
 */
package com.android.tcpServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.Settings;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The server as onCreate starts it after the device check, with counters on port 1234. */
@RunWith(RobolectricTestRunner.class)
public class ListenerServiceTest {

	private ActivityController<QMServer> controller;
	private QMServer activity;
	private final List<Counter> counters = new ArrayList<>();

	/** A counter on its own connection to port 1234. */
	private class Counter {
		final Socket socket = new Socket("localhost", QMServer.SERVERPORT);
		final PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
		final BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));

		Counter() throws Exception {
			// The field initializers have already connected. The five-second timeout makes a
			// missing reply throw SocketTimeoutException instead of hanging.
			socket.setSoTimeout(5000);
			counters.add(this);
		}

		String send(String line) throws Exception {
			out.println(line);
			return in.readLine();
		}
	}

	@Before
	public void startServer() throws Exception {
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
				Settings.Secure.ANDROID_ID, "0123456789abcdef");
		controller = Robolectric.buildActivity(QMServer.class).setup();
		activity = controller.get();
		// One of the five threads runs ListenerService, which leaves four for connection handlers;
		// closedAndResetConnectionsEndTheirHandlers relies on that count.
		activity.pool = Executors.newFixedThreadPool(5);
		activity.pool.submit(activity.new ListenerService());
	}

	@After
	public void stopServer() throws Exception {
		for (Counter counter : counters) {
			counter.socket.close();
		}
		// Skipped when a test has already destroyed the activity itself.
		if (!activity.isDestroyed()) {
			controller.destroy();
		}
		// a closed ServerSocket holds the port until its accept has returned
		activity.pool.awaitTermination(5, TimeUnit.SECONDS);
	}

	/** Runs the UI thread until the token is spoken, then checks what the WebView shows. */
	private void shown(String token) throws Exception {
		// Speech and page loads arrive as main-looper tasks, so the loop idles the looper every 10
		// ms for up to five seconds. If time runs out, the assert after the loop reports the
		// failure.
		long deadline = System.currentTimeMillis() + 5000;
		while (!("TOKEN NUMBER" + token).equals(shadowOf(activity.tts).getLastSpokenText())
				&& System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertEquals("TOKEN NUMBER" + token, shadowOf(activity.tts).getLastSpokenText());
		String page = shadowOf(QMServer.webView).getLastLoadDataWithBaseURL().data;
		assertTrue(page.contains("counter.css") && page.contains("<CENTER>" + token + "</CENTER>"));
	}

	@Test
	public void countersCommandsReplyShowAndSpeakTheToken() throws Exception {
		Counter counter = new Counter();
		// U raises the shared token from 0 to 1, D lowers it back to 0, ! sets it to 042, and C
		// clears it. Each reply carries the resulting token.
		assertEquals("@01*00*U*001*000$", counter.send("@00*01*U*000*000$"));
		shown("1");
		assertEquals("@01*00*D*000*000$", counter.send("@00*01*D*000*000$"));
		shown("0");
		assertEquals("@01*00*!*042*000$", counter.send("@00*01*!*042*000$"));
		shown("42");
		assertEquals("@01*00*C*000*000$", counter.send("@00*01*C*000*000$"));
		shown("0");
		// A delta of zero means C must set the brightness to exactly 0.1.
		assertEquals(0.1f, activity.getWindow().getAttributes().screenBrightness, 0f);
		assertEquals("@01*00*U*001*000$", counter.send("@00*01*U*000*000$"));
	}

	@Test
	public void previousAtZeroAndShortLinesGetNoReply() throws Exception {
		Counter counter = new Counter();
		// These lines are written without reading, because neither may be answered.
		counter.out.println("@00*01*D*000*000$");
		counter.out.println("@00*01*U*000");
		// neither line answers nor counts: the next reply is U's, from token 0
		assertEquals("@01*00*U*001*000$", counter.send("@00*01*U*000*000$"));
	}

	@Test
	public void eachCounterGetsItsOwnReplyToTheSharedToken() throws Exception {
		Counter first = new Counter();
		Counter second = new Counter();
		assertEquals("@01*00*U*001*000$", first.send("@00*01*U*000*000$"));
		// Both counters share one token, so the second U yields 002, and each reply names its own
		// counter, 02 here.
		assertEquals("@02*00*U*002*000$", second.send("@00*02*U*000*000$"));
	}

	@Test
	public void closedAndResetConnectionsEndTheirHandlers() throws Exception {
		Counter closing = new Counter();
		// Half-closing sends end of stream. The server then closes its side, so readLine returns
		// null.
		closing.socket.shutdownOutput();
		assertNull(closing.in.readLine());
		for (int i = 0; i < 4; i++) {
			Counter reset = new Counter();
			// A linger time of zero makes close send a reset rather than a normal close.
			reset.socket.setSoLinger(true, 0);
			reset.socket.close();
		}
		// the pool's four handler threads are free again for the next counter
		assertEquals("@01*00*U*001*000$", new Counter().send("@00*01*U*000*000$"));
	}

	@Test
	public void aStoppedActivityServesADestroyedOneFreesThePortAndEndsTheListener() throws Exception {
		// A stopped activity must still answer.
		controller.pause().stop();
		Counter counter = new Counter();
		assertEquals("@01*00*U*001*000$", counter.send("@00*01*U*000*000$"));
		controller.destroy();
		counter.socket.close();
		// This returns true only once destroy has shut the pool down and all its tasks, the
		// listener included, have finished.
		assertTrue(activity.pool.awaitTermination(5, TimeUnit.SECONDS));
		// Binding throws if the listener still holds port 1234.
		new ServerSocket(QMServer.SERVERPORT).close();
	}
}
