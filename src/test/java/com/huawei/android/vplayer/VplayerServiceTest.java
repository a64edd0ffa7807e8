/*
 * Calls the service's remote interface directly and checks the effects on the phone's mirroring
 * protocol, on VplayerService.mState, on the persist.sys.wivu property and on notification 1.
 * mirroring() is the shared setup: it joins a network, binds, registers the connection listener
 * and starts, then idles so the listener's callbacks have run. Status values are 1 connected, 2
 * disconnected and 4 paused, and mState follows the same values.
 */
package com.huawei.android.vplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemProperties;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;

import standin.MirroringService.WiVuProtocol;

public class VplayerServiceTest extends AppTestBase {

	/**
	 * This is the protocol the phone's mirroring service exposes; its connections and isEnabled
	 * show what the app asked of it.
	 */
	private WiVuProtocol box() {
		return phone.mirroring.protocol;
	}

	private Notification notification() {
		return shadowOf(context.getSystemService(NotificationManager.class)).getNotification(1);
	}

	/** The pause/resume button of the notification as shown. */
	private Button pauseButton() {
		// apply inflates a new view from the RemoteViews on each call, so the button shows the
		// notification as last posted. Tests call this again after every click.
		return notification().contentView.apply(context, null).findViewById(R.id.btnWiWu);
	}

	private IVplayerService mirroring() throws Exception {
		phone.join("Huawei-Living");
		IVplayerService service = bind();
		// The listener is set before starting, so status changes made later on the box side reach
		// mState.
		service.setConnListener();
		assertTrue(service.startWiVu());
		shadowOf(Looper.getMainLooper()).idle();
		return service;
	}

	@Test
	public void remoteApiDrivesTheProtocol() throws Exception {
		IVplayerService service = bind();
		// Opening the protocol succeeds without Wi-Fi but starting does not. Stopping with nothing
		// connected still returns true.
		assertTrue(service.openProtocol());
		assertFalse("no Wi-Fi, no mirroring", service.startWiVu());
		assertFalse(service.isProtocolEnabled());
		assertEquals("", service.getPeerAdress());
		assertTrue("a stop with no connection", service.stopWiVu());

		phone.join("Huawei-Living");
		service.setConnListener();
		assertTrue(service.startWiVu());
		assertTrue(service.isProtocolEnabled());
		// These are the preferred format the service sets: 1280x720 at 30 frames and 5,000,000
		// bit/s.
		assertEquals(List.of(1280, 720, 30, 5000000), List.of(box().preferredFormat.width,
				box().preferredFormat.height, box().preferredFormat.frameRate, box().preferredFormat.bitrate));
		assertEquals(phone.box.address(), service.getPeerAdress());
		WiVuProtocol.BoxConnection first = box().connections.get(0);

		// Starting again while enabled disconnects the first connection, giving it status 2, and
		// replaces it, so exactly one connection remains.
		assertTrue("left enabled, started again", service.startWiVu());
		assertEquals(2, first.status);
		assertEquals(1, box().connections.size());
		// suspend and resume move the live connection between 4 and 1; stop removes it and
		// disables the protocol.
		assertTrue(service.suspendWiVu());
		assertEquals(4, box().connections.get(0).status);
		assertTrue(service.resumeWiVu());
		assertEquals(1, box().connections.get(0).status);
		assertTrue(service.stopWiVu());
		assertTrue(box().connections.isEmpty());
		assertFalse(service.isProtocolEnabled());
	}

	@Test
	public void connectionStatusSetsTheSessionState() throws Exception {
		IVplayerService service = mirroring();
		assertEquals(1, VplayerService.mState);
		assertEquals("true", SystemProperties.get("persist.sys.wivu"));
		service.addStatusbar();
		// Changes made on the box side reach mState through the listener. Suspend gives 4;
		// disconnect gives 2, sets the property to false and removes the notification.
		box().connections.get(0).suspend();
		assertEquals(4, VplayerService.mState);
		box().connections.get(0).disconnect();
		assertEquals(2, VplayerService.mState);
		assertEquals("false", SystemProperties.get("persist.sys.wivu"));
		assertNull(notification());

		service.setConnListener();
		service.startWiVu();
		service.addStatusbar();
		assertEquals(1, VplayerService.mState);
		// In the second round the connection stays up but Wi-Fi reads disconnected, and the
		// connectivity broadcast alone makes the service read the state again.
		shadowOf(context.getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI,
						0, true, NetworkInfo.State.DISCONNECTED));
		context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("the connectivity change re-read the state", 2, VplayerService.mState);
		assertEquals("false", SystemProperties.get("persist.sys.wivu"));
		assertNull(notification());
	}

	@Test
	public void notificationButtonPausesAndResumes() throws Exception {
		IVplayerService service = mirroring();
		service.addStatusbar();
		// The accessname field shows the joined network's SSID without quotes.
		View shown = notification().contentView.apply(context, null);
		assertEquals("Huawei-Living", ((TextView) shown.findViewById(R.id.accessname)).getText().toString());

		// After the click and an idle, the connection is paused and the notification, inflated
		// again, labels the button resume. A second click reverses both.
		shown.findViewById(R.id.btnWiWu).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(4, box().connections.get(0).status);
		Button button = pauseButton();
		assertEquals(context.getString(R.string.resume), button.getText().toString());

		button.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, box().connections.get(0).status);
		button = pauseButton();
		assertEquals(context.getString(R.string.pause), button.getText().toString());
	}

	@Test
	public void callsPauseAndResumeMirroring() throws Exception {
		mirroring();
		// A ringing call pauses the connection. addStatusbar was never called in this test, yet
		// the posted notification shows the resume label.
		phone.call(TelephonyManager.CALL_STATE_RINGING, TelephonyManager.EXTRA_STATE_RINGING);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(4, box().connections.get(0).status);
		Button button = pauseButton();
		assertEquals("a status bar this process had not built", context.getString(R.string.resume),
				button.getText().toString());
		// Going back to idle resumes the connection, and an outgoing call pauses it again.
		phone.call(TelephonyManager.CALL_STATE_IDLE, TelephonyManager.EXTRA_STATE_IDLE);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, box().connections.get(0).status);
		phone.dialOut("5550100");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(4, box().connections.get(0).status);
	}

	@Test
	public void dlnaStopsAndRestartsMirroring() throws Exception {
		mirroring();
		// The DLNA start broadcast disables the protocol and drops the connection. The stop
		// broadcast brings back a connected session with its notification.
		context.sendBroadcast(new Intent("com.huawei.android.dlna.start"));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(VplayerService.isDlna);
		assertFalse(box().isEnabled());
		assertTrue(box().connections.isEmpty());

		context.sendBroadcast(new Intent("com.huawei.android.dlna.stop"));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(VplayerService.isDlna);
		assertEquals(1, box().connections.get(0).status);
		assertEquals(1, VplayerService.mState);
		assertNotNull(notification());
	}

	@Test
	public void losingWifiStopsMirroring() throws Exception {
		mirroring();
		// With a route named, leaving Wi-Fi disables the protocol, clears the route name and sends
		// the settings scan broadcast.
		route("Huawei-Living");
		phone.leave();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(box().isEnabled());
		assertTrue(box().connections.isEmpty());
		assertEquals("", VplayerService.routename);
		assertNotNull(sent("com.android.settings.wifi.START_SCAN"));
	}

	@Test
	public void joiningTheRouteStartsMirroringByItself() throws Exception {
		// The service is only bound and never started: naming the route and then joining it starts
		// mirroring without any remote call.
		bind();
		route("Huawei-Living");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Huawei-Living", VplayerService.routename);

		phone.join("Huawei-Living");
		// The wait lasts up to 40 seconds, and the fail action must not have been sent as well.
		await("the route's success", 40, () -> sent("com.andoird.vplayer.rouate.success") != null);
		assertEquals(1, box().connections.get(0).status);
		assertNotNull(notification());
		assertNull(sent("com.andoird.vplayer.rouate.fail"));
	}

	@Test
	public void settingsStopBroadcastIsAnsweredWithTheName() throws Exception {
		mirroring();
		// The stop broadcast carries the box name. The service disables the protocol and answers
		// with STOP_WiVu holding the same name.
		context.sendBroadcast(new Intent("com.android.settings.wifi.STOP_KAOPING").putExtra("vplayername", "Huawei-Living"));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(box().isEnabled());
		assertEquals("Huawei-Living", sent("com.android.vplayer.STOP_WiVu").getStringExtra("vplayername"));
	}
}
