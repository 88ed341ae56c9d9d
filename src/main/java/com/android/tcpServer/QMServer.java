/*
 * Runs a TCP server on port 1234 that keeps one token count, which connected clients raise, lower,
 * clear or set by line commands. onCreate checks the device's Android ID against a string
 * resource. On a match it brightens the screen and submits a ListenerService to a five-thread
 * pool; otherwise it shows a toast and finishes. The listener passes each accepted socket to a
 * ServiceRequest on the same pool. Each ServiceRequest updates token_NO under the activity's lock,
 * replies, then redraws the WebView and speaks the number on the UI thread.
 */
package com.android.tcpServer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@SuppressLint("SetJavaScriptEnabled")
public class QMServer extends Activity implements TextToSpeech.OnInitListener {

	public static final int SERVERPORT = 1234;
	Thread serverThread = null;
	public BufferedReader input;
	public BufferedWriter output;
	private ServerSocket serverSocket;
	public Socket client;
	public String dataToClient;
	/**
	 * Shared by every client handler; ServiceRequest changes it only while holding the activity's
	 * monitor.
	 */
	public int token_NO = 0;
	public static WebView webView;
	public ExecutorService pool;
	public TextToSpeech tts;
	public String id;
	public int msglen = 0;
	public int counterid =0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		webView = findViewById(R.id.webView1);
		webView.getSettings().setJavaScriptEnabled(true);
		tts = new TextToSpeech(getApplicationContext(), this);

		id = Settings.Secure.getString(QMServer.this.getContentResolver(),
				Settings.Secure.ANDROID_ID);
		System.out.println("Dev_ID:" + id);
		// matches treats the resource value as a regular expression, not a literal string.
		if (id.matches(getString(R.string.SerNO))) {
			turnOnScreen();
			try {
				// The listener holds one of the five threads for as long as it runs, so at most
				// four clients are served at once and later ones wait in the pool's queue.
				pool = Executors.newFixedThreadPool(5);
				ListenerService lisSer = new ListenerService();
				pool.submit(lisSer);

			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		else {
			Toast.makeText(getApplicationContext(), "Device ID mismatch", Toast.LENGTH_LONG).show();
			QMServer.this.finish();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			if (serverSocket != null) {
				serverSocket.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onInit(int status) {
		if (status == TextToSpeech.SUCCESS) {

			int result = tts.setLanguage(Locale.ENGLISH);

			if (result == TextToSpeech.LANG_MISSING_DATA
					|| result == TextToSpeech.LANG_NOT_SUPPORTED) {

				Log.e("TTS", "This Language is not supported");

			}

		} else {

			Log.e("TTS", "Initilization Failed!");

		}

	}

	class ListenerService implements Runnable {

		private ServerSocket serverSocket = null;

		public ListenerService() throws IOException {
			// Binding happens here, so a port already in use throws into onCreate's catch. Storing
			// the socket in the outer field lets onDestroy close it.
			this.serverSocket = QMServer.this.serverSocket = new ServerSocket(QMServer.SERVERPORT);
		}

		@Override
		public void run() {

			try {
				System.out.println("ListenerService: waiting for new clients");
				while (true) {
					// accept blocks; when onDestroy closes the socket, accept throws, and the
					// general catch shuts the pool down.
					QMServer.this.client = serverSocket.accept();
					ServiceRequest handler = new ServiceRequest(
							QMServer.this.client);
					pool.submit(handler);
				}
			} catch (EOFException e) {
				System.out.println("ListenerService: client disconnected...");
			} catch (Exception e) {
				e.printStackTrace();
				pool.shutdown();
			}
		}

	}

	class ServiceRequest implements Runnable {
		String msg, dataToClient;
		Socket client;
		BufferedReader input;
		BufferedWriter output;

		ServiceRequest(Socket socket) {
			client = socket;
		}

		@Override
		public void run() {
			System.out.println("ListenerService: client connected");
			/*
			 * Creating BufferedReader and writer from the client's input and
			 * output streams
			 */
			try {
				input = new BufferedReader(new InputStreamReader(
						client.getInputStream()));
				output = new BufferedWriter(new OutputStreamWriter(
						client.getOutputStream()));
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			/*
			 * read line command from client and write the response to
			 * client
			 */
			while (true) {
				try {
					// A null line means the client closed its side, so the loop ends and the
					// socket is closed below.
					if ((msg = input.readLine()) == null) {
						break;
					}
					// Commands need at least 17 characters after trimming. Characters 4–5 are the
					// two-digit counter id and character 7 is the command. For example, counter
					// "03" sending 'U' while token_NO is 41 gets "@03*00*U*042*000$\r\n".
					if ((msg = msg.trim()).length() != 0
							&& msg.length() >= 17) {
						char cmd =msg.charAt(7);
						int counterid = Integer.parseInt(msg.substring(4,6));
						
						// Locking the activity keeps increments and resets from different clients
						// from interleaving.
						synchronized (QMServer.this) { switch (cmd) {

						case 'U':
							token_NO++;
							dataToClient = String.format(
									"@%02d*00*U*%03d*%03d$\r\n",counterid,
									token_NO, 000);
							try {
								output.write(dataToClient);
								output.flush();

							} catch (IOException e) {
								e.printStackTrace();
							}
							break;

						case 'D':

							// The count never goes below zero, and no reply is sent when it is
							// already zero.
							if (token_NO > 0) {
								token_NO--;
								dataToClient = String.format(
										"@%02d*00*D*%03d*%03d$\r\n",counterid,
										token_NO, 000);
								try {
									output.write(dataToClient);
									output.flush();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
							break;

						case 'C':
							token_NO = 000;
							dataToClient = String.format(
									"@%02d*00*C*%03d*%03d$\r\n",counterid,
									token_NO, 000);
							try {
								output.write(dataToClient);
								output.flush();

							} catch (IOException e) {
								e.printStackTrace();
							}
							// Window attributes are changed on the UI thread, so the dimming is
							// posted there.
							runOnUiThread(QMServer.this::turnOffScreen);
							break;

						case '!':
							// For '!', characters 9–11 give the new three-digit count.
							token_NO = Integer.parseInt(msg.substring(9, 12));
							dataToClient = String.format(
									"@%02d*00*!*%03d*%03d$\r\n",counterid,
									token_NO, 000);
							try {
								output.write(dataToClient);
								output.flush();

							} catch (IOException e) {
								e.printStackTrace();
							}
							break;
						} }

						// The redraw runs outside the lock and reads token_NO when the UI thread
						// runs it, which may already reflect a later command. It also runs for
						// unrecognised commands, which get no reply.
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								webView.loadDataWithBaseURL(
										"file:///android_asset/",
										"<HTML><HEAD><CENTER><LINK href=\"counter.css\" type=\"text/css\" rel=\"stylesheet\"/></HEAD><body><CENTER>"
												+ token_NO
												+ "</CENTER></body></HTML>",
										"text/html", "utf-8", null);
								
								// QUEUE_FLUSH drops any announcement still playing, so only the
								// newest number is heard.
								tts.speak("TOKEN NUMBER" + token_NO, TextToSpeech.QUEUE_FLUSH, null);
								
							}
						});

					}
				} catch (IOException e) {
					e.printStackTrace();
					break;
				}
			}
			try {
				client.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

		}
	}

	public void turnOnScreen() {
		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.screenBrightness = 0.9f;
		getWindow().setAttributes(params);
	}

	public void turnOffScreen() {
		WindowManager.LayoutParams params = getWindow().getAttributes();
		// Assigning replaces all existing window flags with FLAG_KEEP_SCREEN_ON alone, so the
		// screen stays on at low brightness.
		params.flags = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
		params.screenBrightness = 0.1f;
		getWindow().setAttributes(params);
	}
}
