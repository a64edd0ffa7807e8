package com.huawei.android.vplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemProperties;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.net.ServerSocket;

import org.junit.Test;
import org.robolectric.Robolectric;

public class VplayerSettingsActivityTest extends AppTestBase {
	/** A firmware image: every byte value, CR and LF included. */
	private static final byte[] IMAGE = new byte[5200];

	static {
		for (int i = 0; i < IMAGE.length; i++) {
			IMAGE[i] = (byte) i;
		}
	}

	/** Mirrors to the box, through the route when routed, and opens the settings. */
	private VplayerSettingsActivity open(boolean routed) throws Exception {
		VplayerActivity main = mirror("Huawei-Living");
		if (routed) {
			route("Huawei-Living");
			shadowOf(Looper.getMainLooper()).idle();
		}
		return open(main);
	}

	/** Opens the settings as the main screen's update button does. */
	private static VplayerSettingsActivity open(VplayerActivity main) {
		main.getActionBar().getCustomView().findViewById(R.id.imageButton_update).performClick();
		return Robolectric.buildActivity(VplayerSettingsActivity.class, shadowOf(main).getNextStartedActivity())
				.setup().get();
	}

	private static String text(VplayerSettingsActivity settings, int id) {
		return ((TextView) settings.findViewById(id)).getText().toString();
	}

	@Test
	public void showsTheBoxVersion() throws Exception {
		VplayerSettingsActivity settings = open(false);
		assertEquals("Ver " + phone.box.version, text(settings, R.id.versionTextView));
		assertEquals(View.GONE, settings.findViewById(R.id.updateButton).getVisibility());
	}

	@Test
	public void aBoxThatDoesNotAnswerHidesTheUpdate() throws Exception {
		VplayerActivity main = mirror("Huawei-Living");
		phone.box.stop();
		VplayerSettingsActivity settings = open(main);
		assertEquals("Ver", text(settings, R.id.versionTextView));
		assertEquals(View.GONE, settings.findViewById(R.id.updateButton).getVisibility());
		assertEquals(View.GONE, settings.findViewById(R.id.downloadProgressBar).getVisibility());
	}

	@Test
	public void routedBoxChecksForAnUpdate() throws Exception {
		VplayerSettingsActivity settings = open(true);
		assertEquals("no update held: status 1", View.GONE, settings.findViewById(R.id.updateButton).getVisibility());

		phone.box.holdUpdate("V100R001C01B200", "upg_image_V100R001C01B200.bin", IMAGE);
		settings = Robolectric.buildActivity(VplayerSettingsActivity.class).setup().get();
		Button update = settings.findViewById(R.id.updateButton);
		assertEquals(View.VISIBLE, update.getVisibility());
		assertEquals(settings.getString(R.string.update), update.getText().toString());

		try (ServerSocket closed = new ServerSocket(0)) {
			SystemProperties.set("persist.sys.updateserver", "127.0.0.1:" + closed.getLocalPort());
		}
		settings = Robolectric.buildActivity(VplayerSettingsActivity.class).setup().get();
		assertEquals("failed check", View.GONE, settings.findViewById(R.id.updateButton).getVisibility());
	}

	@Test
	public void updateDownloadsAndUploadsTheFirmware() throws Exception {
		phone.box.holdUpdate("V100R001C01B200", "upg_image_V100R001C01B200.bin", IMAGE);
		VplayerSettingsActivity settings = open(true);
		Button update = settings.findViewById(R.id.updateButton);
		update.performClick();
		assertEquals(settings.getString(R.string.cancel), update.getText().toString());
		assertEquals(View.VISIBLE, settings.findViewById(R.id.downloadProgressBar).getVisibility());
		await("the upload", 30, () -> phone.box.uploaded != null
				&& text(settings, R.id.versionTextView).equals(settings.getString(R.string.latest_version)));
		assertArrayEquals(IMAGE, phone.box.uploaded);
		assertEquals(100, ((ProgressBar) settings.findViewById(R.id.downloadProgressBar)).getProgress());
		assertEquals(View.GONE, update.getVisibility());
	}

	@Test
	public void cancelAndAPathOutsideRestoreTheButton() throws Exception {
		phone.box.holdUpdate("V100R001C01B200", "upg_image_V100R001C01B200.bin", IMAGE);
		VplayerSettingsActivity settings = open(true);
		Button update = settings.findViewById(R.id.updateButton);
		update.performClick();
		update.performClick();
		assertEquals(settings.getString(R.string.update), update.getText().toString());
		assertEquals(View.GONE, settings.findViewById(R.id.downloadProgressBar).getVisibility());
		long polled = System.currentTimeMillis() + 3000;
		await("the download's next poll", 5, () -> System.currentTimeMillis() > polled);
		assertEquals(settings.getString(R.string.update), update.getText().toString());
		assertFalse(new File(settings.getFilesDir(), "upg_image_V100R001C01B200.bin").exists());

		phone.box.holdUpdate("V100R001C01B200", "../outside.bin", IMAGE);
		VplayerSettingsActivity outside = Robolectric.buildActivity(VplayerSettingsActivity.class).setup().get();
		Button button = outside.findViewById(R.id.updateButton);
		button.performClick();
		await("the refusal", 10, () -> button.getText().toString().equals(outside.getString(R.string.update)));
		assertFalse(new File(outside.getFilesDir().getParentFile(), "outside.bin").exists());
		assertNull(phone.box.uploaded);
	}
}
