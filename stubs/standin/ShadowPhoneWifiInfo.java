package standin;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * The host's part, for WifiInfo.getSSID() as the app's phone (API 16) answers it: the bare SSID,
 * or null when there is none. From API 17 on, and so on Robolectric's SDK 35, the SSID comes in
 * quotes and a missing one as "<unknown ssid>". Registered in robolectric.properties.
 */
@Implements(WifiInfo.class)
public class ShadowPhoneWifiInfo extends ShadowWifiInfo {
	@RealObject
	private WifiInfo wifiInfo;

	@Implementation
	protected String getSSID() {
		String ssid = reflector(WifiInfoReflector.class, wifiInfo).getSSID();
		if (ssid == null || ssid.equals(WifiManager.UNKNOWN_SSID)) {
			return null;
		}
		if (ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
			return ssid.substring(1, ssid.length() - 1);
		}
		return ssid;
	}

	@ForType(WifiInfo.class)
	interface WifiInfoReflector {
		@Direct
		String getSSID();
	}
}
