/*
 * Opens the box settings screen after mirroring and checks its version line, its update check and
 * the firmware update against the phone's box. onCreate starts threads for the checks, so
 * checked() joins those threads and idles the looper before any view is read. The firmware tests
 * hold an update on the box, click update, and follow the download, the md5 and path checks, and
 * the upload back to the box.
 */
package com.huawei.android.vplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemProperties;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Method;
import java.net.ServerSocket;

import org.junit.Test;
import org.robolectric.Robolectric;

public class VplayerSettingsActivityTest extends AppTestBase {
	/** A firmware image: every byte value, CR and LF included. */
	private static final byte[] IMAGE = new byte[5200];

	static {
		// Byte i is i cut to 8 bits, so 5200 bytes run through all 256 values about twenty times,
		// CR and LF included.
		for (int i = 0; i < IMAGE.length; i++) {
			IMAGE[i] = (byte) i;
		}
	}

	/** Mirrors to the box, through the route when routed, and opens the settings. */
	private VplayerSettingsActivity open(boolean routed) throws Exception {
		VplayerActivity main = mirror("Huawei-Living");
		// The route is named only after mirroring. Unrouted, the update button stays hidden, as
		// showsTheBoxVersion checks.
		if (routed) {
			route("Huawei-Living");
			shadowOf(Looper.getMainLooper()).idle();
		}
		return open(main);
	}

	/** Opens the settings as the main screen's update button does. */
	private static VplayerSettingsActivity open(VplayerActivity main) throws InterruptedException {
		main.getActionBar().getCustomView().findViewById(R.id.imageButton_update).performClick();
		// The update button only starts the activity; the intent it recorded is used to build the
		// settings screen here.
		return settings(shadowOf(main).getNextStartedActivity());
	}

	private static VplayerSettingsActivity settings(Intent intent) throws InterruptedException {
		// setup runs create, start and resume, but the check threads begun in onCreate may still
		// be running, hence checked().
		VplayerSettingsActivity settings = Robolectric.buildActivity(VplayerSettingsActivity.class, intent).setup().get();
		checked();
		return settings;
	}

	/** Waits for the check of the box and of the update server that the screen's onCreate starts. */
	private static void checked() throws InterruptedException {
		// getEnclosingMethod is non-null only for local and anonymous classes, so this picks the
		// threads whose class is declared inside VplayerSettingsActivity.onCreate. Each one is
		// joined for up to 30 seconds.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			Method start = thread.getClass().getEnclosingMethod();
			if (start != null && start.getDeclaringClass() == VplayerSettingsActivity.class
					&& start.getName().equals("onCreate")) {
				thread.join(30000);
			}
		}
		// The looper is idled after the joins so that results handed to the main thread reach the
		// views.
		shadowOf(Looper.getMainLooper()).idle();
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
		// With the box stopped, the version line shows only Ver, and neither the update button nor
		// the progress bar is visible.
		assertEquals("Ver", text(settings, R.id.versionTextView));
		assertEquals(View.GONE, settings.findViewById(R.id.updateButton).getVisibility());
		assertEquals(View.GONE, settings.findViewById(R.id.downloadProgressBar).getVisibility());
	}

	@Test
	public void routedBoxChecksForAnUpdate() throws Exception {
		VplayerSettingsActivity settings = open(true);
		assertEquals("no update held: status 1", View.GONE, settings.findViewById(R.id.updateButton).getVisibility());

		// Once the box holds an update, a new screen built with no intent shows the update button
		// with the update label.
		phone.box.holdUpdate("V100R001C01B200", "upg_image_V100R001C01B200.bin", IMAGE);
		settings = settings(null);
		Button update = settings.findViewById(R.id.updateButton);
		assertEquals(View.VISIBLE, update.getVisibility());
		assertEquals(settings.getString(R.string.update), update.getText().toString());

		// The socket is closed when the try block ends, so nothing listens on that port when the
		// update server property points to it.
		try (ServerSocket closed = new ServerSocket(0)) {
			SystemProperties.set("persist.sys.updateserver", "127.0.0.1:" + closed.getLocalPort());
		}
		long start = System.currentTimeMillis();
		settings = Robolectric.buildActivity(VplayerSettingsActivity.class).setup().get();
		// setup must return within five seconds while the check against that address goes on, so
		// the check cannot block onCreate.
		assertTrue("the screen opens while the check goes on", System.currentTimeMillis() - start < 5000);
		checked();
		assertEquals("failed check", View.GONE, settings.findViewById(R.id.updateButton).getVisibility());
	}

	@Test
	public void updateDownloadsAndUploadsTheFirmware() throws Exception {
		phone.box.holdUpdate("V100R001C01B200", "upg_image_V100R001C01B200.bin", IMAGE);
		// With storing set, the upload count checked below must still be exactly one.
		phone.box.storing = 5000;
		VplayerSettingsActivity settings = open(true);
		Button update = settings.findViewById(R.id.updateButton);
		// While the download runs, the button reads cancel and the bar shows. The await ends when
		// the box holds an upload and the version line reads latest version.
		update.performClick();
		assertEquals(settings.getString(R.string.cancel), update.getText().toString());
		assertEquals(View.VISIBLE, settings.findViewById(R.id.downloadProgressBar).getVisibility());
		await("the upload", 30, () -> phone.box.uploaded != null
				&& text(settings, R.id.versionTextView).equals(settings.getString(R.string.latest_version)));
		// The uploaded bytes equal the image, CR and LF included. The bar ends at 100 and the
		// button is hidden.
		assertArrayEquals(IMAGE, phone.box.uploaded);
		assertEquals("one upload, however long the box takes", 1, phone.box.uploads.get());
		assertEquals(100, ((ProgressBar) settings.findViewById(R.id.downloadProgressBar)).getProgress());
		assertEquals(View.GONE, update.getVisibility());
	}

	@Test
	public void cancelAPathOutsideOrAnotherMd5RestoreTheButton() throws Exception {
		phone.box.holdUpdate("V100R001C01B200", "upg_image_V100R001C01B200.bin", IMAGE);
		VplayerSettingsActivity settings = open(true);
		Button update = settings.findViewById(R.id.updateButton);
		// The second click cancels, which brings back the update label and hides the bar.
		update.performClick();
		update.performClick();
		assertEquals(settings.getString(R.string.update), update.getText().toString());
		assertEquals(View.GONE, settings.findViewById(R.id.downloadProgressBar).getVisibility());
		// The wait runs past three seconds so that a poll of the cancelled download would have
		// run. The label stays, and no file is left.
		long polled = System.currentTimeMillis() + 3000;
		await("the download's next poll", 5, () -> System.currentTimeMillis() > polled);
		assertEquals(settings.getString(R.string.update), update.getText().toString());
		assertFalse(new File(settings.getFilesDir(), "upg_image_V100R001C01B200.bin").exists());

		// A name containing ../ would land outside the files directory. The screen refuses it,
		// restores the button and writes nothing in the parent directory.
		phone.box.holdUpdate("V100R001C01B200", "../outside.bin", IMAGE);
		VplayerSettingsActivity outside = settings(null);
		Button button = outside.findViewById(R.id.updateButton);
		button.performClick();
		await("the refusal", 10, () -> button.getText().toString().equals(outside.getString(R.string.update)));
		assertFalse(new File(outside.getFilesDir().getParentFile(), "outside.bin").exists());

		// The file changes on the server after the screen read its file list, size and md5.
		phone.box.holdUpdate("V100R001C01B200", "upg_image_V100R001C01B200.bin", IMAGE);
		VplayerSettingsActivity changed = settings(null);
		// The held image changes to zeros after the new screen has read its size and md5, so the
		// downloaded md5 differs. The screen restores the button, leaves no file and uploads
		// nothing.
		phone.box.holdUpdate("V100R001C01B200", "upg_image_V100R001C01B200.bin", new byte[IMAGE.length]);
		Button retry = changed.findViewById(R.id.updateButton);
		retry.performClick();
		await("the md5 refusal", 20, () -> retry.getText().toString().equals(changed.getString(R.string.update)));
		assertFalse(new File(changed.getFilesDir(), "upg_image_V100R001C01B200.bin").exists());
		assertNull(phone.box.uploaded);
	}
}
