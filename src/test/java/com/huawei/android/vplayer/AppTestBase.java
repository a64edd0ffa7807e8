package com.huawei.android.vplayer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.taldevo.server.protocols.ProtocolManager;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.Phone;

/** Each test as a fresh run of the app on a phone with the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	private static final Map<Field, Object> initialStatics = new HashMap<>();
	protected final Application context = RuntimeEnvironment.getApplication();
	protected Phone phone;
	protected ActivityController<VplayerActivity> screen;

	@Before
	public void startPhone() throws Exception {
		// Robolectric keeps the app's classes loaded from test to test; a new app process would not.
		for (Class<?> type : new Class<?>[] {ProtocolManager.class, VplayerService.class, VplayerActivity.class,
				VplayerSettingsActivity.class}) {
			for (Field field : type.getDeclaredFields()) {
				if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
					field.setAccessible(true);
					if (initialStatics.containsKey(field)) {
						field.set(null, initialStatics.get(field));
					} else {
						initialStatics.put(field, field.get(null));
					}
				}
			}
		}
		phone = new Phone();
	}

	@After
	public void stopBox() {
		phone.box.stop();
	}

	/** Runs the main looper until the condition holds, while the app's own threads go on in real time. */
	protected static void await(String what, int seconds, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			Thread.sleep(50);
		}
	}

	/** Wi-Fi settings name the route SSID, quoted as they send SSIDs. */
	protected void route(String ssid) {
		context.sendBroadcast(new Intent("com.android.settings.wifi.route").putExtra("routename", "\"" + ssid + "\""));
	}

	/** The last broadcast sent with that action, or null. */
	protected Intent sent(String action) {
		Intent last = null;
		for (Intent intent : shadowOf(context).getBroadcastIntents()) {
			if (action.equals(intent.getAction())) {
				last = intent;
			}
		}
		return last;
	}

	/** Binds the service as the app does, with its implicit intent. */
	protected IVplayerService bind() {
		final IBinder[] bound = new IBinder[1];
		context.bindService(new Intent("com.huawei.android.vplayerservice.IVplayerService"), new ServiceConnection() {
			public void onServiceConnected(ComponentName name, IBinder service) {
				bound[0] = service;
			}

			public void onServiceDisconnected(ComponentName name) {
			}
		}, Context.BIND_AUTO_CREATE);
		shadowOf(Looper.getMainLooper()).idle();
		return IVplayerService.Stub.asInterface(bound[0]);
	}

	protected VplayerActivity launch() {
		screen = Robolectric.buildActivity(VplayerActivity.class).setup().visible();
		VplayerActivity activity = screen.get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	/** The connect button of the row that names ssid, or null. */
	protected static Button row(VplayerActivity activity, String ssid) {
		ListView list = activity.findViewById(R.id.listview);
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			if (((TextView) row.findViewById(R.id.APName)).getText().toString().equals(ssid)) {
				return row.findViewById(R.id.btnConnect);
			}
		}
		return null;
	}

	/** The phone is on ssid and the screen starts mirroring to that box from its row. */
	protected VplayerActivity mirror(String ssid) throws InterruptedException {
		phone.scan(ssid + "=[WPA2-PSK],CAVM-Other=[ESS]");
		phone.join(ssid);
		VplayerActivity activity = launch();
		row(activity, ssid).performClick();
		await("the box's settings address", 20, () -> VplayerActivity.mUriSettings != null
				&& !VplayerActivity.mUriSettings.isEmpty() && VplayerActivity.mUUID != null);
		return activity;
	}
}
