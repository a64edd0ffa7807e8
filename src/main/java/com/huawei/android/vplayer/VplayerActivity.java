/*
 * Scans for Wi-Fi access points and lists those whose SSID starts with one of two fixed prefixes.
 * It joins a chosen point by reusing a saved configuration, joining an open network directly, or
 * adding a new one after asking for a password. It then drives a remote IVplayerService to start
 * or stop screen mirroring. Work runs on background threads that poll state every 500 ms and
 * report back through mHandler messages 1 (connected), 2 (failed) and 3 (disconnect). The Scanner
 * handler rescans every 5 s and rebuilds the list, which recomputes each row's button label from
 * service state, network state and the static fields shared with other classes. The service must
 * be bound before any handler message or toolbar button has an effect.
 */
package com.huawei.android.vplayer;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.os.SystemProperties;
import android.provider.Settings;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.apache.http.client.ClientProtocolException;

/**
 * VplayerActivity主要用来显示和选择WIFI设备
 * 
 */
public class VplayerActivity extends Activity {
	/**
	 * Reads the persist.sys.wivu system property, with false when unset, and caches the result in
	 * isCopyScreen. getView uses it as the mirroring flag while the service is not bound.
	 */
	private boolean getIsCopyScreen() {
		isCopyScreen = SystemProperties.getBoolean("persist.sys.wivu",
				false);
		Log.e(TAG, "getIsCopyScreen" + isCopyScreen);
		return isCopyScreen;
	}

	/**
	 * Writes the flag to the persisted property as the string "true" or "false". getView calls
	 * this on every row build, so the property follows the service's live state whenever the
	 * service is bound.
	 */
	private void setIsCopyScreen(boolean iscopyscreen) {
		if (iscopyscreen)
			SystemProperties.set("persist.sys.wivu",
					"true");
		else
			SystemProperties.set("persist.sys.wivu",
					"false");
	}

	private void getUriSettings() {
		try {
			String urihead = "http://";
			String uritail = "/cgi-bin/index_mobile.sh?";
			String ip = mVplayerService.getPeerAdress();
			if (ip.equals(""))
			{
				Log.e(TAG, "Empty ip" + ip);
				mUriSettings = "";
			}
			else
			{
				mUriSettings = urihead + ip + uritail;
				Log.v(TAG, "mUriSettings" + mUriSettings);
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Copies the service's peer address into the static mIP. An unbound service yields "". A
	 * RemoteException keeps the old value.
	 */
	private void getPeerAdress() {
		if (mVplayerService == null) {
			mIP = "";
		} else {
			try {
				mIP = mVplayerService.getPeerAdress();
				Log.v(TAG, "mIP" + mIP);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Static so that code outside this activity can flag a connection in progress. getView then
	 * shows the row named by vplayername as "connecting" and disables its button.
	 */
	public static void setIsConnecting(boolean isconnecting) {
		isConnecting = isconnecting;
	}

	/**
	 * Sets the static device name that getView and the click handler compare against item SSIDs,
	 * alongside the current Wi-Fi SSID.
	 */
	public static void setIsVplayername(String str) {
		vplayername = str;
	}

	/**
	 * Starts a thread that refreshes mIP and mUriSettings and then asks the peer for its
	 * identifier over HTTP. The method returns mUUID as it stood when the thread started. The
	 * fetched value lands in mUUID and in a persisted property only later, from the thread.
	 */
	private String getUUID() {
		Log.v(TAG, "getUUID begin");
		Thread mThreadUUID = new Thread() {
			@Override
			public void run() {
				try {
					Log.v(TAG, "getUUID: New thread begin");

					sleep(500);
					getPeerAdress();
					// Refreshing mUriSettings here is what enables the two toolbar buttons after a
					// successful connection.
					getUriSettings();
					final URL url = new URL("http://" + mIP + "/dmruuid");
					HttpURLConnection httpURLConnection = (HttpURLConnection) url
							.openConnection();
					httpURLConnection.getPermission();
					httpURLConnection.setDoInput(true);
					httpURLConnection.setUseCaches(false);
					httpURLConnection.setRequestMethod("GET");
					httpURLConnection
							.setRequestProperty("Accept",
									"text/html,application/xhtml+xml,application/xml");
					httpURLConnection.setRequestProperty("Accept-Charset",
							"utf-8");
					httpURLConnection.setRequestProperty("Accept-Encoding",
							"gzip,deflate,sdch");
					httpURLConnection.setRequestProperty("Connection",
							"keep-alive");
					httpURLConnection
							.setRequestProperty("Content-Type",
									"multipart/form-data; boundary=------WebKitFormBoundaryFR2kePjwU7dlvjch");
					InputStream is = httpURLConnection.getInputStream();
					InputStreamReader isr = new InputStreamReader(is, "utf-8");
					BufferedReader br = new BufferedReader(isr);
					// Only the first response line is read; any later lines are ignored.
					String uuid = br.readLine();
					if (uuid != null) {
						// Drops the first nine characters of that line and keeps the rest. A line
						// shorter than nine characters throws, and the last catch swallows it, so
						// neither mUUID nor the property changes.
						mUUID = uuid.substring(9);
						Log.v(TAG, "getUUID: mUUID" + mUUID);
						// Persisting the value lets it outlive this process.
						SystemProperties.set("persist.sys.dmruuid",
								mUUID);
					}
					br.close();
					isr.close();
					is.close();
					Log.v(TAG, "getUUID: New thread end");
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		// The caller does not wait for this thread.
		mThreadUUID.start();
		Log.v(TAG, "mUUID: " + mUUID + "getUUID end");
		return mUUID;
	}

	/**
	 * Log tag for every message in this class.
	 */
	private final String TAG = "VplayerActivity";

	// 用来自动搜索WIFI设备
	final Scanner mScanner = new Scanner();
	private LayoutInflater mLayoutInflater = null;
	// WIFI设备名称
	private String[] mWifiItems = null;
	// 通过Adapter加载到mListView中
	private WiFiAdapter mWifiAdapter = null;
	// 通过WifiManager获得系统WF服务
	private WifiManager mWifiManager = null;
	// 网络连接相关对象
	private WifiInfo mWifiInfo = null;
	// 网络连接相关对象
	private NetworkInfo mNetworkInfo = null;
	private ConnectivityManager mConnManager = null;
	// 网络连接相关对象
	private List<ScanResult> mScanResults = null;
	// 连接时显示连接Dialog
	private ProgressDialog mProgressDialog = null;
	// 连接时用到的密码
	private String mWifiPassword = null;
	/**
	 * Static fields shared by all instances of this activity and writable from other classes
	 * through the static setters.
	 */
	static String mUUID = null;
	static String mIP = null;
	static boolean isConnecting = false;
	static String vplayername = "";
	/**
	 * True while mirroring is believed active. getView recomputes it on each row build, the
	 * connect thread sets it after success, and the click handler reads it to choose between
	 * connecting and disconnecting.
	 */
	private boolean isCopyScreen = false;
	/**
	 * Empty or null means no peer is known, and both toolbar buttons refuse to act.
	 */
	static String mUriSettings = null;
	// 判断是否超出范围的标志
	private boolean isOutOfRange = false;
	// 显示当前的WIFI
	private TextView mTxtViewAPNumber = null;
	// 列表控件相关
	private ListView mListView = null;
	private ImageButton btnSettings = null;
	private ImageButton btnUpdate = null;
	/**
	 * Shown during the fixed 5 s wait that follows the broadcast to stop the other mode.
	 */
	private ProgressDialog mStopDLNADialog = null;
	/**
	 * Shared by the connect and disconnect flows of mHandler, so each flow dismisses whichever
	 * dialog was stored last.
	 */
	private ProgressDialog mWaitingDialog = null;

	/**
	 * Hosts the custom toolbar view that holds the update and settings buttons.
	 */
	private ActionBar mActionBar = null;

	// 用于远程服务绑定
	private IVplayerService mVplayerService = null;
	// 远程服务连接
	private ServiceConnection serviceConnection = new ServiceConnection() {

		public void onServiceConnected(ComponentName name, IBinder service) {
			// Stores the binder proxy. Until this runs, mHandler drops every message and the
			// toolbar buttons only log.
			mVplayerService = IVplayerService.Stub.asInterface(service);
		}

		public void onServiceDisconnected(ComponentName name) {
			// Clearing the proxy makes mHandler ignore messages and makes getView fall back to the
			// persisted property.
			mVplayerService = null;
		}
	};
	// 获取远程服务Handler
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Every message, including 4, is dropped while the service is unbound.
			if (mVplayerService != null) {
				switch (msg.what) {
				// Shows a waiting dialog, registers the listener and starts mirroring. A thread
				// then polls VplayerService.mState up to 20 times at 500 ms, about 10 s in total.
				case 1:// 连接
					Log.v(TAG, "Vplayer connects");
					try {
						mWaitingDialog = ProgressDialog.show(
								VplayerActivity.this,
								getResources().getText(R.string.wait),
								getResources().getText(
										R.string.airshring_connecting), true);
						mVplayerService.setConnListener();
						mVplayerService.startWiVu();
						Thread mThreadConn = new Thread() {
							@Override
							public void run() {
								try {
									for (int i = 1; i <= 20; i++) {
										sleep(500);
										// 1: 已连接
										if (VplayerService.mState == 1) {
											Log.v(TAG,
													"Vplayer STATUS_CONNECTED");
											mVplayerService.addStatusbar();
											isCopyScreen = true;
											Log.v(TAG,
													"Vplayer isCopyScreen:"
															+ isCopyScreen);
											mVplayerService
													.refreshStatusBar(false);
											getUUID();
											break;
										}
									}
								} catch (RemoteException e) {
									e.printStackTrace();
								} catch (Exception e) {
									e.printStackTrace();
								} finally {
									mWaitingDialog.dismiss();
									mScanner.forceScan();
								}
							}
						};
						mThreadConn.start();
					} catch (RemoteException e) {
						e.printStackTrace();
					}
					break;
				// Sent by connectNetwork when Wi-Fi did not come up within its polling window.
				case 2:// 失败
					Log.v(TAG, "Vplayer fails to connect");
					new AlertDialog.Builder(VplayerActivity.this)
							.setTitle(R.string.app_name)
							.setMessage(R.string.network_error_msg)
							.setPositiveButton(R.string.confirm,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
										}
									}).setCancelable(false).show();
					break;
				// Chooses between two stop paths based on the service's static isDlna flag.
				case 3:// 断开连接
					Log.v(TAG, "Vplayer DISCONNECT");
					if (VplayerService.isDlna) {
						// Broadcasts a stop request, then waits a fixed 5 s instead of polling.
						// After the wait it clears the flag, the persisted mirroring property and
						// all device names, then rescans.
						Intent DLNAstopintent = new Intent(
								"com.huawei.android.stopDLNAfromvplayer");
						sendBroadcast(DLNAstopintent);
						mStopDLNADialog = ProgressDialog.show(
								VplayerActivity.this,
								getResources().getText(R.string.wait),
								getResources().getText(R.string.stop_dlna),
								true);
						Thread mthreadDis = new Thread() {
							@Override
							public void run() {
								try {
									sleep(5000);
								} catch (Exception e) {
									e.printStackTrace();
								} finally {
									mStopDLNADialog.dismiss();
									VplayerService.isDlna = false;
									setIsCopyScreen(false);
									vplayername = "";
									VplayerService.vplayername = "";
									VplayerService.routename = "";
									mScanner.forceScan();
								}
							}
						};
						mthreadDis.start();
					} else {
						// Otherwise asks the service to stop mirroring and polls mState up to 10
						// times at 500 ms, about 5 s, for the disconnected value 2. Device names
						// are cleared only if that value appears in time.
						try {
							mWaitingDialog = ProgressDialog
									.show(VplayerActivity.this,
											getResources()
													.getText(R.string.wait),
											getResources()
													.getText(
															R.string.airshring_disconnecting),
											true);
							Thread mThreadDis = new Thread() {
								@Override
								public void run() {
									try {
										mVplayerService.stopWiVu();
										for (int i = 1; i <= 10; i++) {
											sleep(500);
											// 2: 已断开
											if (VplayerService.mState == 2) {
												Log.v(TAG,
														"Vplayer STATUS_DISCONNECTED");
												vplayername = "";
												VplayerService.vplayername = "";
												VplayerService.routename = "";
												break;
											}
										}
									} catch (RemoteException e) {
										e.printStackTrace();
									} catch (Exception e) {
										e.printStackTrace();
									} finally {
										// The dialog is dismissed and the list rescanned even when
										// the disconnect was never confirmed.
										mWaitingDialog.dismiss();
										mScanner.forceScan();
									}
								}
							};
							mThreadDis.start();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					break;
				// Closes the activity; no code in this class sends this message.
				case 4:// 退出
					Log.v(TAG, "Vplayer finishes");
					finish();
					break;
				}
			}
		}
	};

	// 设置密码对话框
	public boolean showSecurtiyFields(final ScanResult accessDevice,
			final String strAPName) {
		// Has three outcomes. A saved configuration whose quoted SSID matches is reconnected by
		// its id. An open access point is joined directly. Anything else shows a password dialog.
		// The method returns true as soon as that dialog is shown, before the user answers.
		boolean mWifiConnectNetwork = false;
		final List<WifiConfiguration> wificonfgs = mWifiManager
				.getConfiguredNetworks();
		Log.v(TAG, "showSecurtiyFields starts");
		Log.v(TAG, "accessDevice: " + accessDevice + "strAPName: " + strAPName);
		for (WifiConfiguration wificonfg : wificonfgs) {

			// Saved configurations store the SSID in double quotes, so name X matches the stored
			// value "X" with quotes. Passing a null device makes connectNetwork use the given id
			// instead of adding a new configuration.
			if (wificonfg.SSID.equals("\"" + strAPName + "\"")) {
				mWifiConnectNetwork = connectNetwork(null, mWifiPassword,
						wificonfg.networkId);
				Log.v(TAG, "wificonfg.SSID: " + wificonfg.SSID);
				Log.v(TAG, "strAPName: " + strAPName);
				Log.v(TAG, "mWifiConnectNetwork: " + mWifiConnectNetwork);
				return mWifiConnectNetwork;
			}
		}
		// 不需要密码直接连接接入点
		if (accessDevice.capabilities.equals("[ESS]")){
			try{
				Log.v(TAG, "showSecurtiyFields type: "+accessDevice.capabilities);
				if (connectNetwork(accessDevice, mWifiPassword, -1)){
					Log.v(TAG,"showSecurtiyFields : network connectted without key");
					mWifiConnectNetwork = true;
				}else {
					Log.e(TAG, "showSecurtiyFields: fail to connect without key");
					mWifiConnectNetwork = false;
				}
			}catch(Exception ex){
				Log.e(TAG, "ex" + ex);
				ex.printStackTrace();
				// An exception here still reports true.
				mWifiConnectNetwork = true;
			}
		}else {
			View DialogView = LayoutInflater.from(this).inflate(
					R.layout.password, null);
			final EditText mPasswordEdit = (EditText) DialogView
					.findViewById(R.id.wifi_passwordEdit);
			final CheckBox mChkShowPSW = (CheckBox) DialogView
					.findViewById(R.id.show_password);
			// Switches between visible and masked password input as the checkbox changes.
			mChkShowPSW
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							mPasswordEdit
									.setInputType(InputType.TYPE_CLASS_TEXT
											| (isChecked ? InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
													: InputType.TYPE_TEXT_VARIATION_PASSWORD));
						}
					});
			// Sets the starting input type to match the checkbox's initial state.
			mPasswordEdit.setInputType(InputType.TYPE_CLASS_TEXT
					| (mChkShowPSW.isChecked() ? InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
							: InputType.TYPE_TEXT_VARIATION_PASSWORD));
			AlertDialog dialog = new AlertDialog.Builder(this)
					.setTitle(getResources().getText(R.string.input_password))
					.setView(DialogView)
					.setNegativeButton(
							getResources().getText(R.string.cancel),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									dialog.dismiss();
								}
							})
					.setPositiveButton(
							getResources().getText(R.string.connect),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									try {
										InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
										imm.hideSoftInputFromWindow(
												mPasswordEdit.getWindowToken(),
												0);
										// The typed password is held in mWifiPassword only for the
										// length of this connect call. It is cleared afterwards,
										// so later saved-network reconnects do not reuse it.
										mWifiPassword = mPasswordEdit.getText()
												.toString();
										if (connectNetwork(accessDevice,
												mWifiPassword, -1)) {
											Log.v(TAG,
													"showSecurtiyFields: network connectted with key");
										} else {
											Log.e(TAG,
													"showSecurtiyFields: fail to connect with key");
										}
										mWifiPassword = null;
									} catch (Exception ex) {
										ex.printStackTrace();
									}
								}
							}).create();
			dialog.show();
			mWifiConnectNetwork = true;
		}
		
		return mWifiConnectNetwork;
	}

	// 连接的网络
	private boolean connectNetwork(ScanResult accessDevice, String wifiPassword,
			int networkId) {
		// 用mWifiConnectNetwork来跟踪连接的网络
		boolean mWifiConnectNetwork = false;
		// preNetworkId用于记录addNetwork()前的Id
		int preNetworkId = -1;
		// preNetworkId is recorded only for the log below.
		mWifiInfo = mWifiManager.getConnectionInfo();
		preNetworkId = mWifiInfo.getNetworkId();
		// 如果accessDevice不为空，则需要添加一个Network
		if (accessDevice != null) {
			// With a scan result given, the id from the newly added configuration replaces
			// whatever id was passed in; callers pass -1 in that case.
			networkId = addNetwork(accessDevice, wifiPassword);
		}
		// networkId=-1，可能network没有加上
		if (networkId == -1) {
			Log.e(TAG, "Network failed to be added");
		} else {
			Log.v(TAG, "networkId: " + networkId);
			// 将当前的网络赋给connectId，
			final int connectedNetworkId = networkId;
			try {
				// With its second argument true, enableNetwork disables every other configured
				// network. enablePreNetwork turns them back on afterwards.
				if (!mWifiManager.enableNetwork(networkId, true)) {
					Log.e(TAG, "Wifi failed to connect network");
					mWifiConnectNetwork = false;
				} else {
					Log.v(TAG, "networkId: " + networkId + "/m preNetworkId: "
							+ preNetworkId);
					mProgressDialog = ProgressDialog.show(
							VplayerActivity.this,
							getResources().getText(R.string.wait),
							getResources().getText(R.string.wifi_connecting),
							true);
					// 轮询判断是否已连接
					Thread mthreadConn = new Thread() {
						@Override
						public void run() {
							try {
								for (int i = 1; i <= 12; i++) {

									mNetworkInfo = mConnManager
											.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
									sleep(500);
									Log.v(TAG,
											"connectNetwork: New thread sleep for "
													+ i + " times");
									if (mNetworkInfo.isConnected()) {
										Log.v(TAG, "connectNetwork: CONNECT");
										// After connecting, it re-enables the other networks, then
										// sends message 1 so mHandler starts mirroring. The sleeps
										// space out those steps.
										enablePreNetwork(connectedNetworkId);
										sleep(500);
										Log.v(TAG,
												"connectNetwork: enablePreNetwork");
										mHandler.sendEmptyMessage(1);
										sleep(500);
										break;
									}
								}
								// Also runs after a successful break. If Wi-Fi is still connected,
								// nothing more happens here.
								mNetworkInfo = mConnManager
										.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
								if (!mNetworkInfo.isConnected()) {
									enablePreNetwork(connectedNetworkId);
									Log.v(TAG,
											"connectNetwork: enablePreNetwork");
									// Only a config added by this attempt is removed; a saved
									// network passed in by id stays.
									if (accessDevice != null) {
										mWifiManager
												.removeNetwork(connectedNetworkId);
										mWifiManager.saveConfiguration();
										Log.v(TAG,
												"connectNetwork: removeNetwork");
									}
									Log.e(TAG, "connectNetwork: FAILCONNECT");
									// Tells mHandler to show the network error dialog.
									mHandler.sendEmptyMessage(2);
								}
							} catch (Exception ex) {
								ex.printStackTrace();
							} finally {
								mProgressDialog.dismiss();
							}
						}
					};
					mthreadConn.start();
					// True means only that the network was enabled and polling began, not that it
					// connected.
					mWifiConnectNetwork = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return mWifiConnectNetwork;
	}

	// 添加Network
	private int addNetwork(ScanResult accessDevice, String wifiPassword) {
		int networkId = -1;
		WifiConfiguration mConfig = new WifiConfiguration();
		mConfig.SSID = "\"" + accessDevice.SSID + "\"";
		mConfig.BSSID = accessDevice.BSSID;
		mConfig.priority = 0;
		mConfig.hiddenSSID = false;
		mConfig.status = WifiConfiguration.Status.ENABLED;
		mConfig.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
		Log.v(TAG, "addNetwork starts");
		Log.v(TAG, "accessDevice.SSID: " + accessDevice.SSID
				+ "accessDevice.capabilities: " + accessDevice.capabilities);
		if (accessDevice.capabilities.contains("WPA-PSK")) {
			// The password is wrapped in quotes, which marks it as an ASCII passphrase.
			mConfig.preSharedKey = "\"" + wifiPassword + "\"";
			mConfig.allowedKeyManagement
					.set(WifiConfiguration.KeyMgmt.WPA_PSK);
			mConfig.allowedAuthAlgorithms
					.set(WifiConfiguration.AuthAlgorithm.OPEN);
			Log.v(TAG, "WPA-PSK");
		} else if (accessDevice.capabilities.contains("WPA2-PSK")) {
			mConfig.preSharedKey = "\"" + wifiPassword + "\"";
			mConfig.allowedKeyManagement
					.set(WifiConfiguration.KeyMgmt.WPA_PSK);
			mConfig.allowedAuthAlgorithms
					.set(WifiConfiguration.AuthAlgorithm.OPEN);
			mConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
			Log.v(TAG, "WPA2-PSK");
		} else {
			// Any access point without a PSK marker is configured with no key management.
			mConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			Log.v(TAG, "WPA-PSKelse");
		}
		try {
			networkId = mWifiManager.addNetwork(mConfig);
			// If saving fails, -1 is returned even though addNetwork may already have created the
			// configuration.
			if (!mWifiManager.saveConfiguration()) {
				Log.e(TAG, "WifiConfig failed to save:" + mConfig);
				networkId = -1;
			}
		} catch (Exception e) {
			Log.e(TAG, "Exception: " + e);
		}
		return networkId;
	}

	// 重新启用除当前连接外的其它已配置网络
	private void enablePreNetwork(int connectedNetworkId) {
		List<WifiConfiguration> wificonfgs = mWifiManager
				.getConfiguredNetworks();
		for (WifiConfiguration wificonfg : wificonfgs) {
			Log.v(TAG, "wificonfg.networkId: " + wificonfg.networkId);
			if (wificonfg.networkId != connectedNetworkId) {
				mWifiManager.enableNetwork(wificonfg.networkId, false);
			}
		}
	}

	// -----------------------------------Scanner-----------------------------------
	private void pauseScan() {
		if (mWifiManager.isWifiEnabled()) {
			mScanner.pause();
		}
	}

	/**
	 * Filters the latest scan results down to SSIDs that are non-empty, not ad-hoc (IBSS), and
	 * start with one of the two prefixes. It returns them in an array of exactly the kept length.
	 * Results ["", prefixed IBSS, prefixed "A", "B"] give ["A"]. Null results return null, while
	 * no matches give an empty array. An SSID seen from several BSSIDs appears once per BSSID.
	 */
	private String[] constructAccessDevices() {

		mScanResults = mWifiManager.getScanResults();
		Log.v(TAG, "constructAccessDevicesmScanResults: " + mScanResults);
		String[] accessDevices = null;
		if (mScanResults != null) {
			String[] ssids = new String[mScanResults.size()];
			int i = 0;
			for (ScanResult accessDevice : mScanResults) {
				
				if ((accessDevice.SSID == null)
						|| (accessDevice.SSID.length() == 0)) {
					continue;
				}
				// IBSS设备过滤掉
				if (accessDevice.capabilities.contains("[IBSS]")) {
					continue;
				}
				// 只保留以Huawei或CAVM开头的设备
				if (!accessDevice.SSID.startsWith("Huawei")
						&& !accessDevice.SSID.startsWith("CAVM")) {
					continue;
				}
				if (isOutOfRange) {// 若超出范围
					isOutOfRange = false;
					continue;
				}
				ssids[i] = accessDevice.SSID;
				Log.e(TAG, "result.SSID " + ssids[i]);
				++i;
			}

			// Copies the kept entries into an array sized to the count, so the adapter never sees
			// null slots.
			accessDevices = new String[i];
			for (int j = 0; j < i; ++j) {
				accessDevices[j] = ssids[j];
			}
		} else {
			Log.e(TAG, "No access device to construct");
		}
		return accessDevices;
	}

	// -----------------------------------生命周期↓↓↓↓↓↓↓↓↓↓↓

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.e(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		// Requests an overlaid action bar before setContentView, as window features must be set
		// before content.
		requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);

		setContentView(R.layout.main);

		mActionBar = getActionBar();

		if (mActionBar != null) {
			View mCustomView = getLayoutInflater().inflate(
					R.layout.actionbar, null);
			mActionBar.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.bg_actionbar));
			mActionBar.setDisplayShowCustomEnabled(true);
			mActionBar.setDisplayHomeAsUpEnabled(false);
			mActionBar.setDisplayUseLogoEnabled(true);
			mActionBar.setCustomView(mCustomView, new ActionBar.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));

			btnUpdate = (ImageButton) mCustomView
					.findViewById(R.id.imageButton_update);
			btnSettings = (ImageButton) mCustomView
					.findViewById(R.id.imageButton_settings);

			// Opens the settings activity only once mUriSettings holds a peer URL, which happens
			// only after a successful connection fetches the identifier. Otherwise it shows a
			// warning dialog.
			btnUpdate.setOnClickListener(new View.OnClickListener() {

				public void onClick(View view) {
					Log.v(TAG, "btnUpdate onClick");
					if (mVplayerService == null) {
						Log.e(TAG, "mVplayerService == null");
					} else {
						try {
							if (mUriSettings == null || mUriSettings.equals("")) {
								Log.e(TAG, "Empty UriSettings");

								new AlertDialog.Builder(VplayerActivity.this)
										.setTitle(R.string.app_name)
										.setMessage(R.string.warning_airsharing)
										.setPositiveButton(
												R.string.confirm,
												new DialogInterface.OnClickListener() {
													public void onClick(
															DialogInterface dialog,
															int whichButton) {
													}
												}).setCancelable(false).show();
							} else {
								Intent intent = new Intent();
								intent.setClass(VplayerActivity.this,
										VplayerSettingsActivity.class);
								startActivity(intent);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			});
			// Opens the peer's CGI page in a viewer through ACTION_VIEW, under the same
			// mUriSettings check as the update button.
			btnSettings.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					Log.v(TAG, "btnSettings onClick");
					if (mVplayerService == null) {
						Log.e(TAG, "mVplayerService == null");
					} else {
						try {
							if (mUriSettings == null || mUriSettings.equals("")) {
								Log.e(TAG, "Empty UriSettings");

								new AlertDialog.Builder(VplayerActivity.this)
										.setTitle(R.string.app_name)
										.setMessage(R.string.warning_airsharing)
										.setPositiveButton(
												R.string.confirm,
												new DialogInterface.OnClickListener() {
													public void onClick(
															DialogInterface dialog,
															int whichButton) {
													}
												}).setCancelable(false).show();
							} else {
								Intent intent = new Intent();
								intent.setData(Uri.parse(mUriSettings));
								intent.setAction(Intent.ACTION_VIEW);
								startActivity(intent);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			});

		}

		mTxtViewAPNumber = (TextView) findViewById(R.id.APnumber);
		mListView = (ListView) findViewById(R.id.listview);
		// 通过getSystemService(Activity)获得WIFI服务
		mWifiManager = (WifiManager) getSystemService(Activity.WIFI_SERVICE);
		mWifiInfo = mWifiManager.getConnectionInfo();
		mConnManager = (ConnectivityManager) getSystemService(Activity.CONNECTIVITY_SERVICE);
		mNetworkInfo = mConnManager
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// 绑定远程服务
		bindService(new Intent("com.huawei.android.vplayerservice.IVplayerService"),
				serviceConnection, Context.BIND_AUTO_CREATE);
		// Registers the connection listener only if the proxy already exists; onResume repeats
		// this.
		try {
			if (mVplayerService != null) {
				mVplayerService.setConnListener();
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onDestroy() {
		Log.e(TAG, "onDestroy");
		// Unbinds whether or not the service has connected yet, or has disconnected since.
		unbindService(serviceConnection);
		// Stops the scan loop so no more scan messages reach this handler after destroy.
		pauseScan();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		Log.e(TAG, "onPause");
		super.onPause();
		// Scanning stops while the activity is not in the foreground.
		pauseScan();
	}

	@Override
	protected void onResume() {
		Log.e(TAG, "onResume");
		super.onResume();
		// Restarts the scan loop, which rebuilds every row with fresh connection state.
		if (mWifiManager.isWifiEnabled()) {
			mScanner.forceScan();
		}
		try {
			// Re-registers the listener each time the activity returns while the service is bound.
			if (mVplayerService != null) {
				mVplayerService.setConnListener();
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onStart() {
		Log.e(TAG, "onStart");
		super.onStart();
		ListView listview = (ListView) findViewById(R.id.listview);
		listview.removeAllViewsInLayout();
		mTxtViewAPNumber.setText("");
		if (!mWifiManager.isWifiEnabled()) {
			new AlertDialog.Builder(this)
					.setTitle(R.string.app_name)
					.setMessage(R.string.vplayerscanwifi_msg)
					.setPositiveButton(R.string.confirm,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									startActivity(new Intent(
											Settings.ACTION_WIFI_SETTINGS));
								}
							})
					.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									finish();
								}
							}).show();
		}
	}

	// -----------------------------------生命周期↑↑↑↑↑↑↑↑↑↑↑

	// 用于显示在界面上
	private class WiFiAdapter extends BaseAdapter {
		public WiFiAdapter(Context context) {
			// Stores the inflater in the outer activity's field, which getView then uses.
			mLayoutInflater = (LayoutInflater) context
					.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		}

		public int getCount() {
			// mWifiItems is never null here, because the Scanner returns before setting the
			// adapter when it is null.
			return mWifiItems.length;
		}

		public Object getItem(int position) {
			return mWifiItems[position];
		}

		public long getItemId(int position) {
			return position;
		}

		// 对布局进行响应对应设置
		public View getView(final int id, View convertView, ViewGroup parent) {

			LinearLayout mLayoutDevices = (LinearLayout) mLayoutInflater.inflate(
					R.layout.devicelist, null);
			TextView tvApplicationName = (TextView) mLayoutDevices
					.findViewById(R.id.APName);
			final Button btnConnect = (Button) mLayoutDevices
					.findViewById(R.id.btnConnect);
			mNetworkInfo = mConnManager
					.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			mWifiInfo = mWifiManager.getConnectionInfo();
			if (mVplayerService != null) {
				try {
					// 1: 已连接
					isCopyScreen = mVplayerService.isProtocolEnabled()
							&& (VplayerService.mState == 1);
					Log.e(TAG, "mVplayerService.isProtocolEnabled()"
							+ mVplayerService.isProtocolEnabled()
							+ "persist.sys.wivu" + SystemProperties.getBoolean("persist.sys.wivu", false));
					setIsCopyScreen(isCopyScreen);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			} else {
				// VplayerService没启动时isCopyScreen为系统属性存储值
				isCopyScreen = getIsCopyScreen();
				Log.e(TAG, "mVplayerService = null");
			}
			mNetworkInfo = mConnManager
					.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			Log.e(TAG, "mNetworkInfo.isConnected()"
					+ mNetworkInfo.isConnected());
			Log.e(TAG,
					"ssid equal"
							+ (((mWifiInfo != null)
									&& (mWifiInfo.getSSID() != null) && (mWifiInfo
									.getSSID().equals(getItem(id)) || vplayername
									.equals(getItem(id)))) + ""));
			try {

				// Shows "disconnect" only when mirroring is active, Wi-Fi is connected, and either
				// the current SSID or vplayername equals this row's name. Otherwise it shows
				// "connect".
				if (isCopyScreen && mNetworkInfo.isConnected()
						&& (mWifiInfo != null) && (mWifiInfo.getSSID() != null)
						&& (mWifiInfo.getSSID().equals(getItem(id)) || vplayername
								.equals(getItem(id)))) {
					// 如果事先打开的是该设备，则设置按钮为断开连接
					btnConnect.setText(getResources()
							.getText(R.string.disconnect));
					Log.e(TAG, "btnConnect.setText1");
				} else {
					// 如果事先打开的不是该设备，则设置按钮为连接
					btnConnect.setText(getResources().getText(
							R.string.connect));
					Log.e(TAG, "btnConnect.setText2");
				}
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
			Log.v(TAG, "isConnecting1: " + isConnecting);
			// A connection in progress overrides the label for the matching row and disables its
			// button.
			if (isConnecting) {
				if (vplayername.equals(getItem(id))) {
					Log.v(TAG, "isConnecting2: " + isConnecting);
					btnConnect.setText(getResources().getText(
							R.string.connectting));
					btnConnect.setEnabled(false);
				}
			}
			btnConnect.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {

					ScanResult mAccessDevice = null;
					final String strAPName = (String) getItem(id);

					Log.v(TAG, "You have choosed device: " + strAPName);
					Log.v(TAG, "Vplayer device isCopyScreen: " + isCopyScreen);
					// When not mirroring, a device other than the connected one is looked up in
					// the scan results and passed to the security flow. If Wi-Fi is already on
					// this SSID, message 1 goes straight to mHandler to start mirroring.
					if (!isCopyScreen) {
						if ((mNetworkInfo == null) || (mWifiInfo == null)
								|| (!mNetworkInfo.isConnected())
								|| (!mWifiInfo.getSSID().equals(strAPName))) {

							Log.v(TAG, "Vplayer: " + strAPName
									+ " will connect");

							// Takes the first scan result with this SSID. If none matches,
							// mAccessDevice stays null and only a saved configuration can serve
							// it.
							for (ScanResult scanResult : mScanResults) {
								if (scanResult.SSID.equals(
										strAPName)) {
									mAccessDevice = scanResult;
									break;
								}
							}
							showSecurtiyFields(mAccessDevice, strAPName);

						} else {// the device is connected
							Log.v(TAG, "Vplayer: " + strAPName
									+ " already connect");
							mHandler.sendEmptyMessage(1);
						}
					} else {// vplayer已经投屏
						// When mirroring, clicking the active device sends message 3 to
						// disconnect. Clicking another device while connected warns against
						// opening two at once. Any other case shows a short toast.
						if (mNetworkInfo.isConnected()
								&& (mWifiInfo.getSSID().equals(strAPName) || vplayername
										.equals(strAPName))) {
							Log.v(TAG, "Vplayer: " + strAPName
									+ " will stop wivu.");
							mHandler.sendEmptyMessage(3);
						} else if (mNetworkInfo.isConnected()) {
							// 属于双开
							Log.v(TAG, "Another vlayer device is wivu.");
							new AlertDialog.Builder(VplayerActivity.this)
									.setTitle(R.string.app_name)
									.setMessage(R.string.network_opentwice_msg)
									.setPositiveButton(
											R.string.back,
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int whichButton) {
												}
											}).setCancelable(false).show();
						} else { // 其它情况只给出提示
							Toast.makeText(getApplicationContext(),
									getResources().getText(R.string.warning),
									Toast.LENGTH_SHORT).show();
						}
					}
				}

			});

			// Row text comes straight from the array at this position.
			tvApplicationName.setText(mWifiItems[id]);

			return mLayoutDevices;
		}

	}

	// Scanner辅助类，用于自动扫描
	private class Scanner extends Handler {
		private int mRetry = 0;

		void forceScan() {
			// Removing the pending message first keeps a single loop running, even when forceScan
			// is called repeatedly.
			removeMessages(0);
			sendEmptyMessage(0);
		}

		/**
		 * Resets the failure count so the next forced scan starts with a full three tries.
		 */
		void pause() {
			mRetry = 0;
			removeMessages(0);
		}

		@Override
		public void handleMessage(Message message) {
			// Reads whatever results the manager holds right after the scan request succeeds. Null
			// results show a hint and return without rescheduling, which stops the loop until
			// forceScan.
			if (mWifiManager.startScan()) {
				mWifiItems = constructAccessDevices();
				mWifiAdapter = new WiFiAdapter(VplayerActivity.this);
				if (mWifiItems == null) {
					mTxtViewAPNumber.setText(getResources().getText(
							R.string.checkWifi));
					Log.v(TAG, "There is no active WiFi access devices");
					return;
				} else {
					// 如果有选择的WIFI设备
					mTxtViewAPNumber.setText(mWifiItems.length
							+ getResources().getString(R.string.devices_found));
					mListView.setAdapter(mWifiAdapter);
				}
				mRetry = 0;
			} else if (++mRetry >= 3) {// 连续失败3次后停止扫描
				mRetry = 0;
				return;
			}
			// 每隔5s重新扫描
			sendEmptyMessageDelayed(0, 5000);
		}
	}

}
