package standin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.SystemProperties;
import android.telephony.TelephonyManager;

import com.taldevo.server.internal.protocols.IProtocolManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * The host's part under Robolectric, which stands for the phone. It registers the mirroring
 * service stand-in under its system-service name (Robolectric registers no such service), starts
 * the box's HTTP stand-in and points the update check (persist.sys.updateserver) at it, and plays
 * the phone's radio: Wi-Fi on, the scan results, the network joined or lost and the calls, each
 * with the broadcasts the system sends for it.
 */
public class Phone {
	public static final String MIRRORING_SERVICE = IProtocolManager.class.getName();

	public final BoxServer box;
	public final MirroringService mirroring;
	private final Context context = RuntimeEnvironment.getApplication();

	public Phone() throws IOException {
		box = new BoxServer();
		mirroring = new MirroringService(box.address());
		ShadowServiceManager.addBinderService(MIRRORING_SERVICE, IProtocolManager.class, mirroring);
		SystemProperties.set("persist.sys.updateserver", box.address());
		wifi().setWifiEnabled(true);
		setWifi(null, -1);
	}

	public WifiManager wifi() {
		return (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
	}

	/** The boxes and networks in range, as "SSID=CAPABILITIES,..." (for example Huawei-1=[ESS]). */
	public void scan(String spec) {
		List<ScanResult> results = new ArrayList<>();
		for (String entry : spec.split(",")) {
			if (entry.isEmpty()) {
				continue;
			}
			int at = entry.indexOf('=');
			ScanResult result = new ScanResult();
			result.SSID = at < 0 ? entry : entry.substring(0, at);
			result.capabilities = at < 0 ? "" : entry.substring(at + 1);
			result.BSSID = String.format("02:00:00:00:00:%02x", results.size());
			results.add(result);
		}
		shadowOf(wifi()).setScanResults(results);
	}

	/** The radio joined ssid, the saved network of that name when there is one. */
	public void join(String ssid) {
		int networkId = -1;
		for (WifiConfiguration config : wifi().getConfiguredNetworks()) {
			if (config.SSID.equals("\"" + ssid + "\"")) {
				networkId = config.networkId;
			}
		}
		setWifi(ssid, networkId);
		broadcastWifi();
	}

	/** The radio lost the Wi-Fi network. */
	public void leave() {
		setWifi(null, -1);
		broadcastWifi();
	}

	/** The call state changed (TelephonyManager.CALL_STATE_*), with the SIM ready. */
	public void call(int state, String extraState) {
		shadowOf(telephony()).setCallState(state);
		context.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
				.putExtra(TelephonyManager.EXTRA_STATE, extraState));
	}

	/** The user dialled out, with the SIM ready. */
	public void dialOut(String number) {
		telephony();
		context.sendBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, number));
	}

	private TelephonyManager telephony() {
		TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_READY);
		return telephony;
	}

	private void setWifi(String ssid, int networkId) {
		WifiInfo info = ShadowWifiInfo.newInstance();
		ShadowWifiInfo shadow = shadowOf(info);
		if (ssid != null) {
			shadow.setSSID(ssid);
		}
		shadow.setNetworkId(networkId);
		shadowOf(wifi()).setConnectionInfo(info);
		NetworkInfo network = ShadowNetworkInfo.newInstance(
				ssid != null ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true,
				ssid != null ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(
				ConnectivityManager.TYPE_WIFI, network);
	}

	private void broadcastWifi() {
		ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		context.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
				.putExtra(WifiManager.EXTRA_NETWORK_INFO, network));
		context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
				.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, network));
	}
}
