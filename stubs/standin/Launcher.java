package standin;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.huawei.android.vplayer.R;
import com.huawei.android.vplayer.VplayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: launches the app's main screen under Robolectric, with the host's part done (Wi-Fi
 * on, the scan results given as -Dvplayer.scan=SSID=CAPABILITIES,...), and prints what the screen
 * shows: the count line, then each row's name and button label.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
	@Test
	public void launch() throws Exception {
		Phone phone = new Phone();
		phone.scan(System.getProperty("vplayer.scan", ""));
		VplayerActivity activity = Robolectric.buildActivity(VplayerActivity.class).setup().visible().get();
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = activity.findViewById(R.id.listview);
		System.out.println(((TextView) activity.findViewById(R.id.APnumber)).getText());
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			System.out.println("  " + ((TextView) row.findViewById(R.id.APName)).getText() + "  ["
					+ ((Button) row.findViewById(R.id.btnConnect)).getText() + "]");
		}
		phone.box.stop();
	}
}
