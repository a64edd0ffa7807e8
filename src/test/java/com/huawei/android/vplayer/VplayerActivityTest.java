/*
 * Drives the main screen through scripted Wi-Fi scans and joins. It checks what the screen lists,
 * which networks it saves in or removes from WifiManager, and how it starts and stops mirroring
 * through the service. The helpers come from AppTestBase: mirror() joins a box and clicks its row,
 * and await() idles the main looper while the app's own threads run. Most steps therefore follow a
 * click with an await or an idle before asserting.
 */
package com.huawei.android.vplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.os.Looper;
import android.os.SystemProperties;
import android.provider.Settings;
import android.text.InputType;
import android.widget.CheckBox;
import android.widget.EditText;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import standin.MirroringService;

public class VplayerActivityTest extends AppTestBase {

	/**
	 * ShadowAlertDialog keeps the dialog shown most recently, so after a click this is the dialog
	 * the click raised. It is null before any dialog has been shown.
	 */
	private static AlertDialog dialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	/**
	 * The main looper is idled after the click so that anything the button's listener posted has
	 * run before the test asserts.
	 */
	private static void click(int button) {
		dialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String message(AlertDialog dialog) {
		return shadowOf(dialog).getMessage().toString();
	}

	/**
	 * WifiConfiguration keeps SSIDs in double quotes, so the plain name is quoted before
	 * comparing. A null result means the app has not saved that network, or has removed it.
	 */
	private WifiConfiguration saved(String ssid) {
		for (WifiConfiguration config : phone.wifi().getConfiguredNetworks()) {
			if (config.SSID.equals("\"" + ssid + "\"")) {
				return config;
			}
		}
		return null;
	}

	/** The user saved a network named ssid before; its id. */
	private int save(String ssid) {
		WifiConfiguration config = new WifiConfiguration();
		config.SSID = "\"" + ssid + "\"";
		// The returned id is what later tests compare against, to show that the app reused this
		// configuration rather than adding another one.
		return phone.wifi().addNetwork(config);
	}

	/** Waits for the rescan that shows the row of ssid with its Disconnect button. */
	private static void disconnectShown(VplayerActivity activity, String ssid) throws InterruptedException {
		// The null check comes first because the row is missing until a scan lists the box. The
		// label must read Disconnect, not Connect, once mirroring is up.
		await("the rescan", 10, () -> row(activity, ssid) != null
				&& row(activity, ssid).getText().toString().equals(activity.getString(R.string.disconnect)));
	}

	/** The radio joins the network the app enabled, and mirroring starts on that box. */
	private void joinsAndMirrors(VplayerActivity activity, String ssid) throws InterruptedException {
		// getLastEnabledNetwork().first is the id the app passed to enableNetwork. This proves the
		// app enabled the configuration saved for ssid before the radio joins.
		assertEquals(saved(ssid).networkId, (int) shadowOf(phone.wifi()).getLastEnabledNetwork().first);
		phone.join(ssid);
		// mState 1 is the connected status value, which the service copies from the connection.
		await("mirroring", 20, () -> VplayerService.mState == 1 && VplayerActivity.mUUID != null);
	}

	@Test
	public void listsTheBoxesInRangeEveryFiveSeconds() {
		// Each entry is SSID=capabilities. Of these five, the count is 2: the entry with an empty
		// SSID, HomeNet and the IBSS (ad hoc) entry are not listed.
		phone.scan("Huawei-Living=[WPA2-PSK],=[ESS],CAVM-Box=[ESS],HomeNet=[WPA2-PSK],Huawei-Adhoc=[IBSS]");
		VplayerActivity activity = launch();
		assertEquals("2" + activity.getString(R.string.devices_found),
				((android.widget.TextView) activity.findViewById(R.id.APnumber)).getText().toString());
		assertEquals(activity.getString(R.string.connect), row(activity, "Huawei-Living").getText().toString());
		assertNotNull(row(activity, "CAVM-Box"));
		assertNull(row(activity, "HomeNet"));

		phone.scan("CAVM-Box=[ESS],Huawei-Kitchen=[ESS],CAVM-Hall=[WPA-PSK]");
		// Advancing the looper clock by five seconds fires the screen's periodic rescan, which
		// reads the new scan. That gives three boxes, and the first row from before is gone.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals("3" + activity.getString(R.string.devices_found),
				((android.widget.TextView) activity.findViewById(R.id.APnumber)).getText().toString());
		assertNull(row(activity, "Huawei-Living"));
	}

	@Test
	public void wifiOffAsksToTurnItOn() {
		// With Wi-Fi off, the screen shows a dialog. Positive opens the Wi-Fi settings and
		// negative finishes the activity.
		phone.wifi().setWifiEnabled(false);
		VplayerActivity activity = launch();
		assertEquals(activity.getString(R.string.vplayerscanwifi_msg), message(dialog()));
		click(DialogInterface.BUTTON_POSITIVE);
		assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

		// A second launch raises a fresh dialog, so the negative click goes to that dialog and not
		// to the first one.
		VplayerActivity other = launch();
		click(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(other.isFinishing());
	}

	@Test
	public void joinsASavedNetworkById() throws Exception {
		// The network is saved before the click, so the app must find and enable this id rather
		// than add a second configuration.
		int id = save("Huawei-Living");
		phone.scan("Huawei-Living=[WPA2-PSK]");
		VplayerActivity activity = launch();
		row(activity, "Huawei-Living").performClick();
		assertEquals(id, saved("Huawei-Living").networkId);
		joinsAndMirrors(activity, "Huawei-Living");
	}

	@Test
	public void joinsAnOpenBoxWithoutKey() throws Exception {
		// An entry with only ESS has no security, so the app saves it with key management NONE and
		// asks for no key.
		phone.scan("CAVM-Box=[ESS]");
		VplayerActivity activity = launch();
		row(activity, "CAVM-Box").performClick();
		assertTrue(saved("CAVM-Box").allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));
		joinsAndMirrors(activity, "CAVM-Box");
	}

	@Test
	public void asksTheKeyOfASecuredBox() throws Exception {
		phone.scan("Huawei-Living=[WPA2-PSK]");
		VplayerActivity activity = launch();
		row(activity, "Huawei-Living").performClick();
		AlertDialog dialog = dialog();
		EditText password = dialog.findViewById(R.id.wifi_passwordEdit);
		((CheckBox) dialog.findViewById(R.id.show_password)).performClick();
		// Ticking show-password switches the field to visible-password text, so the typed key can
		// be read.
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, password.getInputType());
		password.setText("secret-key");
		click(DialogInterface.BUTTON_POSITIVE);

		WifiConfiguration config = saved("Huawei-Living");
		// The passphrase is stored in double quotes, and WPA_PSK with RSN matches the WPA2-PSK
		// capability from the scan.
		assertEquals("\"secret-key\"", config.preSharedKey);
		assertTrue(config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK));
		assertTrue(config.allowedProtocols.get(WifiConfiguration.Protocol.RSN));
		joinsAndMirrors(activity, "Huawei-Living");
	}

	@Test
	public void aJoinThatFailsRemovesOnlyTheNetworkItAdded() throws Exception {
		// One network is saved beforehand and the box is added by the app. Each join ends in the
		// network error, but only the configuration the app added is removed.
		int id = save("Huawei-Living");
		phone.scan("CAVM-Box=[ESS],Huawei-Living=[WPA2-PSK]");
		VplayerActivity activity = launch();
		row(activity, "CAVM-Box").performClick();
		assertNotNull(saved("CAVM-Box"));
		// The phone never joins the box, so the app gives up, shows the network error and leaves
		// the protocol disabled.
		await("the network error", 20, () -> dialog() != null
				&& message(dialog()).equals(activity.getString(R.string.network_error_msg)));
		assertNull(saved("CAVM-Box"));
		assertFalse(phone.mirroring.protocol.isEnabled());

		// The first dialog is held so that the next await waits for a new dialog instead of
		// matching this one's identical message.
		AlertDialog first = dialog();
		row(activity, "Huawei-Living").performClick();
		await("the saved network's error", 20, () -> dialog() != first
				&& message(dialog()).equals(activity.getString(R.string.network_error_msg)));
		assertEquals("the saved network stays", id, saved("Huawei-Living").networkId);
	}

	@Test
	public void aMirroringFlagLeftFromBeforeGivesWayToTheService() throws Exception {
		// The property reads true before launch, though nothing is connected. After the
		// five-second rescan the row still reads Connect and the property has been reset to false.
		SystemProperties.set("persist.sys.wivu", "true");
		phone.scan("Huawei-Living=[WPA2-PSK]");
		phone.join("Huawei-Living");
		VplayerActivity activity = launch();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals(activity.getString(R.string.connect), row(activity, "Huawei-Living").getText().toString());
		assertEquals("false", SystemProperties.get("persist.sys.wivu"));
	}

	@Test
	public void startsMirroringOnTheJoinedBox() throws Exception {
		// mirror() has already waited for the settings address and the UUID. What is checked here
		// is the connection status, notification 1 and the settings page built from the box
		// address.
		VplayerActivity activity = mirror("Huawei-Living");
		assertEquals(1, VplayerService.mState);
		assertEquals(1, phone.mirroring.protocol.connections.get(0).status);
		assertNotNull(shadowOf(activity.getSystemService(NotificationManager.class)).getNotification(1));
		// The property is polled rather than asserted, because it may be written after mirror()
		// returns.
		await("the UUID", 10, () -> phone.box.uuid.equals(SystemProperties.get("persist.sys.dmruuid")));
		assertEquals("http://" + phone.box.address() + "/cgi-bin/index_mobile.sh?", VplayerActivity.mUriSettings);
		disconnectShown(activity, "Huawei-Living");
	}

	@Test
	public void disconnectStopsMirroring() throws Exception {
		VplayerActivity activity = mirror("Huawei-Living");
		disconnectShown(activity, "Huawei-Living");
		// The route broadcast names the box first, so the test can check that the disconnect
		// clears VplayerService.routename back to empty.
		route("Huawei-Living");
		row(activity, "Huawei-Living").performClick();
		// mState 2 is the disconnected status value.
		await("the disconnect", 20, () -> VplayerService.mState == 2 && VplayerService.routename.isEmpty());
		assertTrue(phone.mirroring.protocol.connections.isEmpty());
		assertFalse(phone.mirroring.protocol.isEnabled());
		assertNull(shadowOf(activity.getSystemService(NotificationManager.class)).getNotification(1));
	}

	@Test
	public void disconnectAfterComingBackStopsMirroring() throws Exception {
		VplayerActivity activity = mirror("Huawei-Living");
		disconnectShown(activity, "Huawei-Living");
		// The connection is captured before the disconnect, because afterwards the list no longer
		// holds it. Its status must then read 2.
		MirroringService.WiVuProtocol.BoxConnection connection = phone.mirroring.protocol.connections.get(0);
		// Cycling the activity as when the user leaves and comes back must not stop the row's
		// disconnect from reaching the same connection.
		screen.pause().stop().restart().start().resume();
		disconnectShown(activity, "Huawei-Living");
		route("Huawei-Living");
		row(activity, "Huawei-Living").performClick();
		await("the disconnect", 20, () -> VplayerService.mState == 2 && VplayerService.routename.isEmpty());
		assertEquals(2, connection.status);
		assertFalse(phone.mirroring.protocol.isEnabled());
	}

	@Test
	public void disconnectInDlnaModeAsksDlnaToStop() throws Exception {
		VplayerActivity activity = mirror("Huawei-Living");
		disconnectShown(activity, "Huawei-Living");
		// In DLNA mode, the row click sends the stop-DLNA broadcast. isDlna clears only more than
		// four seconds after the click, and the mirroring property ends false.
		context.sendBroadcast(new Intent("com.huawei.android.dlna.start"));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(VplayerService.isDlna);
		row(activity, "Huawei-Living").performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(sent("com.huawei.android.stopDLNAfromvplayer"));
		// Timing starts at the click. The assertion below requires the flag to take over four
		// seconds to clear.
		long start = System.currentTimeMillis();
		await("the DLNA stop", 10, () -> !VplayerService.isDlna);
		assertTrue(System.currentTimeMillis() - start > 4000);
		assertEquals("false", SystemProperties.get("persist.sys.wivu"));
	}

	@Test
	public void anotherBoxWhileMirroringIsRefused() throws Exception {
		VplayerActivity activity = mirror("Huawei-Living");
		disconnectShown(activity, "Huawei-Living");
		// Clicking a second box while one is mirrored shows the open-twice dialog and leaves the
		// single connection in place.
		row(activity, "CAVM-Other").performClick();
		assertEquals(activity.getString(R.string.network_opentwice_msg), message(dialog()));
		assertEquals(1, phone.mirroring.protocol.connections.size());

		// Wi-Fi drops; the screen rescans before the system's broadcast reaches the service.
		shadowOf(activity.getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI,
						0, true, NetworkInfo.State.DISCONNECTED));
		// The rescan after five seconds sees Wi-Fi down before the service has heard of it. A
		// click then only shows the warning toast.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		row(activity, "CAVM-Other").performClick();
		assertEquals(activity.getString(R.string.warning), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void actionBarButtonsOpenTheBoxPagesOnceKnown() throws Exception {
		phone.scan("Huawei-Living=[WPA2-PSK]");
		VplayerActivity first = launch();
		// Before any box is known, both action bar buttons show the same warning dialog and start
		// no activity.
		first.getActionBar().getCustomView().findViewById(R.id.imageButton_update).performClick();
		assertEquals(first.getString(R.string.warning_airsharing), message(dialog()));
		dialog().dismiss();
		first.getActionBar().getCustomView().findViewById(R.id.imageButton_settings).performClick();
		assertEquals(first.getString(R.string.warning_airsharing), message(dialog()));
		assertNull(shadowOf(first).getNextStartedActivity());

		// Once mirroring, the update button opens VplayerSettingsActivity, and the settings button
		// sends a view intent for the box's settings page.
		VplayerActivity activity = mirror("Huawei-Living");
		activity.getActionBar().getCustomView().findViewById(R.id.imageButton_update).performClick();
		assertEquals(VplayerSettingsActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		activity.getActionBar().getCustomView().findViewById(R.id.imageButton_settings).performClick();
		Intent page = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertEquals(Uri.parse("http://" + phone.box.address() + "/cgi-bin/index_mobile.sh?"), page.getData());
	}
}
