/*
 * Checks that the launcher opens QMServer, that the WebView is wired up, that a device whose
 * ANDROID_ID does not match is rejected with a toast, and which speech language is chosen once
 * TextToSpeech reports success.
 */
package com.android.tcpServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class QMServerTest {

	@Test
	public void launcherOpensQMServerAndADeviceThatIsNotSerNOIsTurnedAway() {
		Context context = RuntimeEnvironment.getApplication();
		Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
		// The package's launch intent must resolve to QMServer.
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		assertEquals(QMServer.class.getName(), launch.getComponent().getClassName());

		QMServer activity = Robolectric.buildActivity(QMServer.class, launch).setup().get();

		// The static webView field must be the layout's webView1.
		assertSame(QMServer.webView, activity.findViewById(R.id.webView1));
		assertTrue(QMServer.webView.getSettings().getJavaScriptEnabled());
		assertEquals("Device ID mismatch", ShadowToast.getTextOfLatestToast());
		// The activity is finishing, yet its speech engine already exists, and the next lines use
		// it.
		assertTrue(activity.isFinishing());
		// Completes initialization by hand through the listener stored in the shadow.
		shadowOf(activity.tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		assertEquals(Locale.ENGLISH, shadowOf(activity.tts).getCurrentLanguage());
	}
}
