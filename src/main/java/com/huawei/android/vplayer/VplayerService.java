/*
 * Runs a bound service whose binder drives a screen-mirroring protocol looked up by name from a
 * protocol manager. The binder enables the protocol at a 1280x720 format; it also suspends,
 * resumes or disconnects the protocol's connections and keeps an ongoing notification with a
 * pause/resume button. Connection events arrive through a new-connection listener and a
 * per-connection change listener. Both feed setWivuState, which records a numeric state in mState
 * and the mirroring flag in a persistent system property. Receivers registered in onCreate
 * translate button presses, phone calls, DLNA start/stop, Wi-Fi changes and settings commands into
 * binder calls. Static fields carry state between these paths and survive a restart of the service
 * within the same process.
 */
package com.huawei.android.vplayer;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemProperties;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.RemoteViews;

import com.taldevo.server.protocols.AudioFormat;
import com.taldevo.server.protocols.Connection;
import com.taldevo.server.protocols.Protocol;
import com.taldevo.server.protocols.ProtocolManager;
import com.taldevo.server.protocols.VideoFormat;

import java.io.IOException;

public class VplayerService extends Service {

	/**
	 * Set to true after a DLNA start has stopped mirroring, and back to false once a DLNA stop has
	 * restarted it and shown the status bar.
	 */
	static boolean isDlna = false;
	// Only senders that hold it can pause, stop, resume or reroute mirroring
	private static final String CONTROL_PERMISSION = "com.huawei.android.vplayer.permission.CONTROL";
	/**
	 * True while the notification button reads "resume", meaning this service has suspended
	 * mirroring. The button receiver uses it to choose between suspending and resuming.
	 */
	private boolean isBreakCopyScreen = false;
	private NetworkInfo mNetworkInfo = null;
	private ConnectivityManager mConnManager = null;
	private WifiManager mWifiManager = null;
	private WifiInfo mWifiInfo = null;
	/**
	 * Filled by the binder's constructor and by openProtocol. It stays null when either the
	 * manager or the named protocol is missing, and each binder method checks it before use.
	 */
	private ProtocolManager mProtocolManager = null;
	private Protocol mProtocol = null;
	/**
	 * The connection that currently carries mOnConnectionChangedListener. setConnListener and
	 * onNewConnection set it, and the change listener clears it on disconnect.
	 */
	private Connection mCurrentConnection = null;
	private Protocol.OnNewConnectionListener mOnNewConnectionListener = null;
	private Connection.OnConnectionChangedListener mOnConnectionChangedListener = null;
	private ConnectivityBroadcastReceiver mConnectivityBroadcastReceiver = null;
	/**
	 * Created during field initialization, before onCreate runs, so the protocol lookup in its
	 * constructor has already happened when onCreate queries isProtocolEnabled.
	 */
	private MyServiceImpl myservice = new MyServiceImpl();
	private boolean isCopyScreen = false;

	/**
	 * Set from the STOP_KAOPING extra and echoed in the STOP_WiVu broadcast. The Wi-Fi receiver
	 * clears it when Wi-Fi drops during mirroring.
	 */
	static String vplayername = "";
	/**
	 * The SSID the Wi-Fi receiver waits for before starting a route attempt. It comes from the
	 * route broadcast and is cleared with vplayername.
	 */
	static String routename = "";
	/**
	 * Stays at -1 until setWivuState first runs; afterwards it is 1 for connected, 2 for
	 * disconnected or 4 for paused. The route thread and onCreate read it to confirm a live
	 * connection.
	 */
	static int mState = -1;
	private NotificationManager mNotifiManger = null;

	public class MyServiceImpl extends IVplayerService.Stub {
		private RemoteViews mRemoteView = null;
		private Notification mNotifStatus = null;

		public MyServiceImpl()
		{
			// getInstance may return null, in which case mProtocol stays null and every binder
			// method reports failure.
			mProtocolManager = ProtocolManager.getInstance();
			if (mProtocolManager != null)
			{
				mProtocol = mProtocolManager.getProtocol("com.taldevo.protocols.wivu");
			}
		}

		/**
		 * Attaches the change listener to each existing connection, then pushes the last
		 * connection's status through setWivuState. With no connections, networkinfo stays null,
		 * so setWivuState takes its disconnected branch and cancels the notification. Finally it
		 * registers the new-connection listener so that later peers are tracked too.
		 */
		public void setConnListener() throws RemoteException {
			Log.e("VplayerService", "setConnListener");
			com.taldevo.server.protocols.NetworkInfo networkinfo = null;
			if (mProtocol != null) {
				Log.e("VplayerService", "setConnListener mProtocol != null");
				for (Connection conn : mProtocol.getConnections()) {
					networkinfo = conn.getNetworkInfo();
					Log.e("VplayerService", String.format("setConnListener Detected active connection, attaching listener %s", mOnConnectionChangedListener));
					conn.removeOnConnectionChangedListener(mOnConnectionChangedListener);
					conn.addOnConnectionChangedListener(mOnConnectionChangedListener);
					mCurrentConnection = conn; // take the last one.
				}
				Log.e("VplayerService", "setConnListenerlast");
				setWivuState(networkinfo);
				mProtocol.setOnNewConnectionListener(mOnNewConnectionListener);
			}
		}

		/**
		 * Re-resolves the protocol and returns true only when both the manager and the protocol
		 * exist. A missing protocol overwrites mProtocol with null.
		 */
		public boolean openProtocol() throws RemoteException {
			mProtocolManager = ProtocolManager.getInstance();
			if (mProtocolManager == null)
			{
				return false;
			}
			else{
				mProtocol = mProtocolManager.getProtocol("com.taldevo.protocols.wivu");
				if(mProtocol != null)
				{
					return true;
				}
			}
			return false;
		}

		/**
		 * Fails early unless the Wi-Fi network is connected, before touching the protocol at all.
		 * A true result means the protocol was enabled, not that a peer has connected; that is
		 * reported later through the listeners and mState.
		 */
		public boolean startWiVu() throws RemoteException
		{
			mConnManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			if (mConnManager == null)
			{
				return false;
			}
			else
			{
				mNetworkInfo = mConnManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				if (mNetworkInfo == null)
				{
					return false;
				}
				else if (!mNetworkInfo.isConnected())
				{
					Log.v("VplayerService","!mNetworkInfo.isConnected()");
					return false;
				}
			}

			// Set Video Format
			VideoFormat format = new VideoFormat();
			format.bitrate = 5000000; //5M
			format.frameRate = 30;
			format.height = 720;
			format.width = 1280;

			if(mProtocol == null)
			{
				Log.v("VplayerService","WiVu mirorring started fail");
				return false;
			}
			else{
				mProtocol.setPreferredVideoFormat(format);

				// Toggling off first turns an already-enabled protocol into a fresh start instead
				// of a no-op.
				if (mProtocol.isEnabled()) {
					// If we were in an inconsistant state, then disable Wivu and re-enable
					Log.e("VplayerService","Was in inconsistent state, disabling Wivu, and re-enabling");
					mProtocol.setEnabled(false);
				}
				mProtocol.setEnabled(true);
				// Log the connections once the protocol has had time to start
				Thread thread = new Thread(){
					@Override
					public void run(){
						try {
							sleep(2000);
							for (Connection conn : mProtocol.getConnections()) {
								com.taldevo.server.protocols.NetworkInfo networkinfo = conn.getNetworkInfo();
								String strAddr = networkinfo.peerAddress;
								Log.v("VplayerService","startWiWu: strAddr "+strAddr);
								int status = networkinfo.status;
								Log.v("VplayerService","startWiWu: status "+status);
							}
						}catch(Exception ex){ex.printStackTrace();}
					}
				};
				thread.start();
				Log.v("VplayerService","WiVu mirorring started success");
			}
			return true;
		}

		/**
		 * Disconnects every connection and then disables the protocol. An IOException from one
		 * connection is logged and the loop moves on, so the method returns true whenever
		 * mProtocol exists, even if some disconnects failed.
		 */
		public boolean stopWiVu() throws RemoteException {
			Log.v("VplayerService","WiVu mirorring stop");
			if(mProtocol == null)
			{
				Log.v("VplayerService","WiVu mirorring stopped fail");
				return false;
			}
			else{
				for (Connection conn : mProtocol.getConnections()) {
					try {
						conn.disconnect();
						Log.v("VplayerService","WiVu mirorring stopped success");
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				mProtocol.setEnabled(false);
			}
			return true;
		}

		/**
		 * Unlike stopWiVu, the first IOException aborts and returns false, leaving later
		 * connections unsuspended. Callers use that false to roll back the button label. With no
		 * connections it returns true.
		 */
		public boolean suspendWiVu() throws RemoteException {
			if(mProtocol == null)
			{
				Log.v("VplayerService","WiVu mirorring suspended fail");
				return false;
			}
			else{
				for (Connection conn : mProtocol.getConnections()) {
					try {
						conn.suspend();
						Log.v("VplayerService","WiVu mirorring suspended success");
					} catch (IOException e) {
						e.printStackTrace();
						return false;
					}
				}

			}
			return true;
		}

		/**
		 * Mirrors suspendWiVu: it stops at the first IOException with false and returns true for
		 * an empty connection list.
		 */
		public boolean resumeWiVu() throws RemoteException {
			if(mProtocol == null)
			{
				Log.v("VplayerService","WiVu mirorring resume fail");
				return false;
			}
			else{
				for (Connection conn : mProtocol.getConnections()) {
					try {
						conn.resume();
						Log.v("VplayerService","WiVu mirorring resume success");
					} catch (IOException e) {
						e.printStackTrace();
						return false;
					}
				}
			}
			return true;
		}

		public boolean isProtocolEnabled() throws RemoteException{
			if(mProtocol == null)
			{
				Log.v("VplayerService","isTaldeVoEnabled falsemProtocol == null");
				return false;
			}
			else{
				return mProtocol.isEnabled();
			}
		}

		/**
		 * Returns the first non-null peer address among the connections, or an empty string when
		 * the protocol is null, there are no connections, or every address is null.
		 */
		public String getPeerAdress() throws RemoteException{
			com.taldevo.server.protocols.NetworkInfo networkinfo = null;
			if(mProtocol != null)
			{
				for (Connection conn : mProtocol.getConnections()) {
					networkinfo = conn.getNetworkInfo();
					String strAddr = networkinfo.peerAddress;
					Log.v("VplayerService","startWiWu: strAddr "+strAddr);
					if(strAddr != null)
					{
						return strAddr;
					}
				}
			}else{
				Log.v("VplayerService","isWiVu mProtocol == null");
			}
			return "";
		}

		/**
		 * Needs mWifiManager and mNotifiManger from onCreate. It posts under id 1, the same id
		 * that refreshStatusBar replaces and setIdleState cancels, so only one mirroring
		 * notification exists at a time.
		 */
		public void addStatusbar() throws RemoteException
		{
			mWifiInfo = mWifiManager.getConnectionInfo();
			Log.e("VplayerService", "mWifiInfo begin: "+mWifiInfo.getSSID());
			mRemoteView = new RemoteViews(getPackageName(), R.layout.statusbar);
			mRemoteView.setImageViewResource(R.id.vplayer, R.drawable.vplayer);
			mRemoteView.setTextViewText(R.id.accessname, mWifiInfo.getSSID());

			Intent actClick = new Intent();
			// The action must match the one registered for mBtnBrocastreceiver in onCreate,
			// spelling included, or button taps reach no receiver.
			actClick.setAction("com.huawei.anroid.vplayer.btnclick");

			PendingIntent pending = PendingIntent.getBroadcast(VplayerService.this, 0, actClick, 0);
			mRemoteView.setOnClickPendingIntent(R.id.btnWiWu, pending);

			mNotifStatus = new Notification();
			mNotifStatus.contentView = mRemoteView;
			// The ongoing flag keeps the notification in place until setIdleState cancels it.
			mNotifStatus.flags |= Notification.FLAG_ONGOING_EVENT; 		
			mNotifStatus.icon = R.drawable.vplayer;
			mNotifStatus.contentIntent = PendingIntent.getActivity(VplayerService.this, 0,
					new Intent("com.huawei.android.vplayer.viewer").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), 0);

			mNotifiManger.notify(1, mNotifStatus);
			// A freshly built bar counts as not paused, so the next button press suspends.
			isBreakCopyScreen = false;
		}
		/**
		 * The button text names the action the next press will take. Passing true shows "resume"
		 * and marks mirroring as broken; passing false shows "pause". Callers update the label
		 * before suspending or resuming and call again with the opposite value when that call
		 * returns false.
		 */
		public void refreshStatusBar(boolean isPause) throws RemoteException
		{
			// A process that has not built the status bar yet, as one started while mirroring, builds it first
			if (mRemoteView == null) {
				addStatusbar();
			}
			mWifiInfo = mWifiManager.getConnectionInfo();
			mRemoteView.setTextViewText(R.id.accessname, mWifiInfo.getSSID());
			if(isPause){
				isBreakCopyScreen = true;
				mRemoteView.setTextViewText(R.id.btnWiWu, getResources().getText(R.string.resume));
			}
			else{
				isBreakCopyScreen = false;
				mRemoteView.setTextViewText(R.id.btnWiWu, getResources().getText(R.string.pause));
			}
			mNotifStatus.contentView = mRemoteView;
			mNotifiManger.notify(1, mNotifStatus);
		}
		/**
		 * Cancels only the posted notification. mRemoteView and mNotifStatus are kept, so a later
		 * refreshStatusBar reposts the same views.
		 */
		public void setIdleState() throws RemoteException
		{
			mNotifiManger.cancel(1);
		}
	}

	/**
	 * Maps a connection status onto mState, the persistent flag and the notification. It returns
	 * without any change if ConnectivityManager or the Wi-Fi NetworkInfo is unavailable. A null
	 * info or a disconnected Wi-Fi counts as status 2. For example, status 1 gives mState 1 and
	 * the property "true". Status 4 changes only mState. Any other status changes nothing.
	 */
	private void setWivuState(com.taldevo.server.protocols.NetworkInfo info)
	{
		Log.e("VplayerService", "setWivuState"+info);
		mConnManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		if (mConnManager == null)
		{
			return;
		}
		else
		{
			mNetworkInfo = mConnManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			if (mNetworkInfo == null)
			{
				return;
			}
			else if (info == null || !mNetworkInfo.isConnected())
			{
				Log.e("VplayerService", "info == null setWivuState -"+"STATUS_DISCONNECTED");
				mState = 2; // disconnected
				setIsCopyScreen(false);
				Log.e("VplayerService","stopForeground begin");
				try {
					if (myservice != null) {
						myservice.setIdleState();
					}
				} catch (RemoteException e3) {
					e3.printStackTrace();
				}
				Log.e("VplayerService","stopForeground end");
				return;
			}

			// Status 2 here repeats the disconnected handling above: it clears the property and
			// cancels the notification.
			switch (info.status) {
			case 1: // connected
			{
				Log.e("VplayerService", "setWivuState"+"STATUS_CONNECTED"+info.peerAddress);
				mState = 1;

				setIsCopyScreen(true);
			}
			break;
			case 2: // disconnected
			{
				Log.e("VplayerService", "setWivuState"+"STATUS_DISCONNECTED");
				mState = 2;

				setIsCopyScreen(false);
				Log.e("VplayerService","stopForeground begin");
				try {
					if (myservice != null) {
						myservice.setIdleState();
					}
				} catch (RemoteException e3) {
					e3.printStackTrace();
				}
				Log.e("VplayerService","stopForeground end");
			}
			break;
			// A pause leaves the property "true" and the notification posted, so the receivers
			// still treat mirroring as active.
			case 4: // paused
			{
				Log.e("VplayerService", "ssetWivuState"+"STATUS_PAUSED");
				mState = 4;
			}
			break;
			default:
			break;
			}
			return;
		}
	}

	/**
	 * On every connectivity change, re-evaluates the state from the last connection's info. With
	 * no connections, the info is null and the state falls back to disconnected.
	 */
	private class ConnectivityBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(mProtocol != null)
			{
				com.taldevo.server.protocols.NetworkInfo networkinfo = null;
				for (Connection conn : mProtocol.getConnections()) {
					networkinfo = conn.getNetworkInfo();
				}
				Log.e("VplayerService", "ConnectivityBroadcastReceiver");
				setWivuState(networkinfo);
			}
		}
	};

	// The mirroring state is kept in a persistent system property
	private boolean setIsCopyScreen(boolean iscopyscreen)
	{
		// The return value only echoes the argument. The property written here is what
		// getIsCopyScreen, and through it the phone and Wi-Fi receivers, read back.
		Log.e("VplayerService","setIsCopyScrenn iscopyscreen"+iscopyscreen);
		if (iscopyscreen) {
			SystemProperties.set("persist.sys.wivu", "true");
		}
		else{
			SystemProperties.set("persist.sys.wivu", "false");
		}
		return iscopyscreen;
	}

	private boolean getIsCopyScreen()
	{
		// A missing property reads as false, so before any connection has been reported the
		// receivers treat mirroring as off.
		boolean iscopyscreen = SystemProperties.getBoolean("persist.sys.wivu",false);
		Log.e("VplayerService", "iscopyscreen: "+iscopyscreen);
		return iscopyscreen;
	}

	@Override
	public void onCreate() {
		Log.e("VplayerService", "onCreate");
		super.onCreate();

		mWifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		mNotifiManger = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// Routes each status report through setWivuState. On status 2 it also detaches itself from
		// mCurrentConnection and clears that field. This relies on mCurrentConnection being the
		// connection that fired, as set by onNewConnection or setConnListener.
		mOnConnectionChangedListener = new Connection.OnConnectionChangedListener() {
			@Override
			public void onConnectionParametersChanged(com.taldevo.server.protocols.NetworkInfo info)
			{
				Log.e("VplayerService", "onConnectionParametersChanged");
				setWivuState(info);

				if(info.status == 2)
				{
					Log.e("VplayerService", String.format("444onConnectionParametersChanged(STATUS_DISCONNECTED) - disconnected, removing listener %s", this));
					try {
						if(myservice != null)
						{
							myservice.setIdleState();
						}
					} catch (RemoteException e2) {
						e2.printStackTrace();
					}
					mCurrentConnection.removeOnConnectionChangedListener(this);
					mCurrentConnection = null;
				}
			}

			@Override
			public void onAudioParametersChanged(AudioFormat audioFormat) {
			}

			@Override
			public void onVideoParametersChanged(VideoFormat videoFormat) {
			}
		};

		// Records each new connection as current and attaches the change listener, so its later
		// status changes reach setWivuState.
		mOnNewConnectionListener = new Protocol.OnNewConnectionListener() {
			public boolean onNewConnection(Connection conn) {
				mCurrentConnection = conn;
				com.taldevo.server.protocols.NetworkInfo networkinfo = conn.getNetworkInfo();
				String strAddr = networkinfo.peerAddress;
				Log.e("VplayerService", "WiVu mirorring started " + strAddr);
				Log.e("VplayerService", String.format("OnNewConnectionListener onNewConnection- connected, attaching listener %s", mOnConnectionChangedListener));
				conn.addOnConnectionChangedListener(mOnConnectionChangedListener);
				return true;
			}
		};
		
		IntentFilter btnFilter = new IntentFilter();
		btnFilter.addAction("com.huawei.anroid.vplayer.btnclick");
		// The button, DLNA and settings receivers accept only senders holding CONTROL_PERMISSION.
		// The phone, Wi-Fi and connectivity receivers are registered without a permission.
		registerReceiver(mBtnBrocastreceiver, btnFilter, CONTROL_PERMISSION, null);
		
		IntentFilter phoneFilter = new IntentFilter();
		phoneFilter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
		phoneFilter.addAction(Intent.ACTION_NEW_OUTGOING_CALL);
		registerReceiver(mPhoneBrocastreceiver, phoneFilter);
		
		IntentFilter dlnaFilter = new IntentFilter();
		dlnaFilter.addAction("com.huawei.android.dlna.start");
		dlnaFilter.addAction("com.huawei.android.dlna.stop");
		registerReceiver(mDlnaBrocastreceiver, dlnaFilter, CONTROL_PERMISSION, null);
		
		IntentFilter wifiFilter = new IntentFilter();
		wifiFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		registerReceiver(mWifiBrocastreceiver, wifiFilter);
		
		IntentFilter wivuIntentFilter = new IntentFilter();
		wivuIntentFilter.addAction("com.android.settings.wifi.STOP_KAOPING");
		wivuIntentFilter.addAction("com.android.settings.wifi.route");
		registerReceiver(wivuServiceBrocastReceiver, wivuIntentFilter, CONTROL_PERMISSION, null);

		IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		mConnectivityBroadcastReceiver = new ConnectivityBroadcastReceiver();
		registerReceiver(mConnectivityBroadcastReceiver, filter);

		// Rebuilds the notification only when the protocol is already enabled and the static
		// mState still says connected. On a fresh process mState is -1, so this happens only after
		// a restart within the same process.
		try {
			if(myservice.isProtocolEnabled())
			{
				if(mState == 1)
					myservice.addStatusbar();
			}

		} catch (RemoteException e2) {
			e2.printStackTrace();
		}
	}

	@Override
	public void onDestroy() {
		Log.e("VplayerService", "onDestroy");
		super.onDestroy();
		// Each receiver registered in onCreate is unregistered here; the connectivity one is
		// guarded because it is created separately.
		unregisterReceiver(mPhoneBrocastreceiver);
		unregisterReceiver(mBtnBrocastreceiver);
		unregisterReceiver(mDlnaBrocastreceiver);
		unregisterReceiver(mWifiBrocastreceiver);
		unregisterReceiver(wivuServiceBrocastReceiver);

		// Only the connection recorded as current is detached; other connections keep whatever
		// listeners they have.
		if (mCurrentConnection != null) {
			Log.e("VplayerService", String.format("onPause - was connected removing listener %s", mOnConnectionChangedListener));
			mCurrentConnection.removeOnConnectionChangedListener(mOnConnectionChangedListener);
		}

		if(mConnectivityBroadcastReceiver != null){
			unregisterReceiver(mConnectivityBroadcastReceiver);
		}

		// Asks the platform to start this service again right after it is destroyed.
		Intent intent = new Intent();
		intent.setClass(VplayerService.this,VplayerService.class);
		startService(intent);

		try {
			if(myservice != null)
			{
				// Runs on the old binder after the listener has been removed. It attaches the
				// listener again, resets the new-connection listener and re-evaluates the state.
				myservice.setConnListener();
			}
		} catch (RemoteException e1) {
			e1.printStackTrace();
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		Log.v("VplayerService", "onBind");
		return myservice;
	}

	@Override
	public void onRebind(Intent intent) {
		Log.v("VplayerService", "onRebind");
		super.onRebind(intent);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		Log.v("VplayerService", "onUnbind");
		return super.onUnbind(intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.v("VplayerService", "onStartCommand");
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Toggles mirroring from the notification button. The label changes first and is restored if
	 * the protocol call fails. For example, with isBreakCopyScreen false: refreshStatusBar(true)
	 * shows "resume", suspendWiVu runs, and a false result calls refreshStatusBar(false) to put
	 * "pause" back. A RemoteException skips the rollback and falls through to the success log.
	 */
	private BroadcastReceiver mBtnBrocastreceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("com.huawei.anroid.vplayer.btnclick")) {

				if(!isBreakCopyScreen)
				{
					try {
						myservice.refreshStatusBar(true);

						if(!myservice.suspendWiVu()){
							Log.e("VplayerService", "WiVu mirorring STOP fail");

							myservice.refreshStatusBar(false);
							return;
						}
					} catch (RemoteException e) {
						e.printStackTrace();
					}
					Log.e("VplayerService", "WiVu mirorring STOP ok");
				}
				else{
					try {
						myservice.refreshStatusBar(false);

						if(!myservice.resumeWiVu()){
							Log.e("VplayerService", "WiVu mirorring START fail");

							myservice.refreshStatusBar(true);
							return;
						}
					} catch (RemoteException e) {
						e.printStackTrace();
					}
					Log.e("VplayerService", "WiVu mirorring START ok");
				}
				Log.e("VplayerService", "WiVu mirorring STOP/START");
			}
		}
	};

	private BroadcastReceiver mPhoneBrocastreceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            AudioManager am = null;
            TelephonyManager telManager = null;
            boolean isRightRingerMode = false;

            // Acts only while Wi-Fi is connected, the persistent flag says mirroring, and the SIM
            // is ready; otherwise calls are ignored.
            mConnManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            mNetworkInfo = mConnManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if ((mNetworkInfo.isConnected()) && (true == getIsCopyScreen())) {
                am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

                Log.e("VplayerService", "telManager.getSimState():" + telManager.getSimState());
                if (TelephonyManager.SIM_STATE_READY == telManager.getSimState()) {

                    if (action.equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED)) {
                        // Any of the three standard ringer modes passes. Another value returns
                        // without pausing or resuming.
                        if (am.getRingerMode() == AudioManager.RINGER_MODE_SILENT
                                || am.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE
                                || am.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
                            isRightRingerMode = true;
                        }
                        if (!isRightRingerMode) {
                        	Log.e("VplayerService","isRightRingerMode is not right"+isRightRingerMode);
                            return;
                        }

                        // Ringing suspends and idle resumes. An off-hook state matches neither
                        // branch, so an answered call stays paused until the phone returns to
                        // idle.
                        if (telManager.getCallState() == TelephonyManager.CALL_STATE_RINGING) {
                            try {
                            	myservice.refreshStatusBar(true);

                                if(!myservice.suspendWiVu()){
                                	Log.e("VplayerService", "incoming call ringing,pause fail");

                                	myservice.refreshStatusBar(false);
                                	return;
                                }
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                            Log.e("VplayerService", "incoming call ringing,pause ok");
                        } else if (telManager.getCallState() == TelephonyManager.CALL_STATE_IDLE) {
                            try {
                            	myservice.refreshStatusBar(false);

                                if(!myservice.resumeWiVu()){
                                	Log.e("VplayerService", "incoming call ringing,resume fail");
                                	myservice.refreshStatusBar(true);
                                	return;
                                }
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                            Log.e("VplayerService", "hangup call ,resume ok");
                        }
                    } else {
                    	Log.e("VplayerService", "Intent.ACTION_NEW_OUTGOING_CALL");
                        try {
                        	myservice.refreshStatusBar(true);

                            if(!myservice.suspendWiVu()){
                            	Log.e("VplayerService", "incoming call ringing,pause kaoping fail");
                            	myservice.refreshStatusBar(false);
                            	return;
                            }
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                        Log.e("VplayerService", "incoming call ringing,pause ok");
                    }
                }
            }
        }
    };

    private BroadcastReceiver mDlnaBrocastreceiver = new BroadcastReceiver(){
        // A stop action reattaches listeners, restarts mirroring and shows the bar once the
        // protocol reports enabled. Any other action, which the filter limits to the start action,
        // stops mirroring. Each step returns on failure, so isDlna changes only on full success.
        public void onReceive(Context context, Intent intent){
            String action = intent.getAction();
            Log.e("VplayerService","receiver actoin="+action);
            if(action.equals("com.huawei.android.dlna.stop")){
            	Log.e("VplayerService","DLNA_STOP");
                try{
                    myservice.setConnListener();
                    if(true != myservice.startWiVu()){
                    	Log.e("VplayerService","DLNA_STOP Vplayer fails to start WiWu");
                        return ;
                    }
                    if(true != myservice.isProtocolEnabled()){
                    	Log.e("VplayerService","DLNA_STOP Vplayer fails to enable screen");
                        return ;
                    }
                    myservice.addStatusbar();
                    isDlna = false;
                }catch (RemoteException e) {
                    e.printStackTrace();
                }
                Log.e("VplayerService","DLNA_STOP startWiWu ok");
            }else{
            	Log.e("VplayerService","DLNA_START");
                try{
                    if (true != myservice.stopWiVu()){
                    	Log.e("VplayerService","DLNA_START ,stopWiWu fail");
                        return ;
                    }
                    isDlna = true;
                }catch (RemoteException e) {
                    e.printStackTrace();
                }
                Log.e("VplayerService","DLNA_START ,stopWiWu ok");
            }

        }
    };

    /* 
	 * <pre>function:connect with other peer wifi </pre>
	 * 
	 */
 private BroadcastReceiver mWifiBrocastreceiver = new BroadcastReceiver() {
     @Override
     public void onReceive(final Context context, Intent intent) {
         // Each missing system object ends handling early, so later steps can assume mWifiManager,
         // mWifiInfo and mNetworkInfo are set.
         String action = intent.getAction();
         if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
             Log.v("VplayerService", "NETWORK_STATE_CHANGED_ACTION");
             mWifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
      		if (mWifiManager == null) {
      			return;
      		}
			mWifiInfo = mWifiManager.getConnectionInfo();
			if (mWifiInfo == null) {
				return;
			}

			mConnManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			if (mConnManager == null) {
				return;
			}

			mNetworkInfo = mConnManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			if (mNetworkInfo == null) {
				return;
			}

			try{
				// Wi-Fi dropped while mirroring: the protocol is stopped, both names are cleared,
				// and a scan is requested. If stopWiVu fails, the method returns before the names
				// are cleared or the scan is sent.
				if((!mNetworkInfo.isConnected()) && (true == getIsCopyScreen())){
					Log.v("VplayerService","mWifiNetworkInfo.isConnected(): " + mNetworkInfo.isConnected());
					try {
						if(!myservice.stopWiVu()){
							Log.v("VplayerService","NETWORK_STATE_CHANGED_ACTION !stopWiVu()");
							return;
						}
					} catch (RemoteException e) {
						e.printStackTrace();
					}

					vplayername = "";
					routename = "";
					Intent intent1 = new Intent("com.android.settings.wifi.START_SCAN");
					context.sendBroadcast(intent1);
					Log.v("VplayerService","Send broadcast: " + intent1);
					return;
				}
		  	}catch (NullPointerException e) {
		  		Log.e("VplayerService","NullPointerException :"+e);
				e.printStackTrace();
			}

			Log.v("VplayerService","mWifiInfo.getSSID(): " + mWifiInfo.getSSID() + "routename: " + routename);
			// A route attempt starts only when Wi-Fi is connected, mirroring is off, the SSID
			// equals routename and no route thread is running. Setting isFirst before the thread
			// starts keeps further network events from launching a second one.
			if(mNetworkInfo.isConnected() 
					&& (mWifiInfo.getSSID() != null) && mNetworkInfo.isConnected() && (false == getIsCopyScreen()) 
					&& (mWifiInfo.getSSID().equals(routename)) && (!isFirst)) 
			{
				Log.v("VplayerService","begin route vplayer: ");
				isFirst = true;
				Thread thread = new Thread(){
					@Override
					public void run(){
						try {

							//connect wivu
							sleep(6000);

							myservice.openProtocol();
							myservice.setConnListener();
							boolean isSuccess = false;
							int i;
							// Up to 10 attempts. Success needs the protocol enabled and mState at
							// 1, which only the listener path sets. Each failed attempt waits 2000
							// + 8000 + 1000 ms = 11 s, so the fail broadcast comes about 116 s
							// after the event, counting the first 6 s. A break leaves i below 10,
							// which skips the fail broadcast.
							for(i = 0;i < 10 ; i++){
								sleep(2000);
								myservice.startWiVu();
								sleep(8000);
								isSuccess = myservice.isProtocolEnabled();
								if(isSuccess && mState == 1){
									Log.e("VplayerService","ROUTE_SUCCESS");

									myservice.addStatusbar();
									Intent intent1 = new Intent("com.andoird.vplayer.rouate.success");
									sendBroadcast(intent1);
									Log.v("VplayerService","Send broadcast: " + intent1);
									break;
								}else{
									// Disabling between attempts makes the next startWiVu start
									// from an off protocol.
									myservice.stopWiVu();
								}
								sleep(1000);
							}
							if(i == 10){
								Intent intent2 = new Intent("com.andoird.vplayer.rouate.fail");
								sendBroadcast(intent2);
								Log.v("VplayerService","Send broadcast: " + intent2);
							}
						}catch (Exception e) {
							e.printStackTrace();
						}finally{
							// Cleared even when the thread throws, so a later matching Wi-Fi event
							// can start a new attempt.
							isFirst = false;
						}
					}};
					thread.start();
			}
         }
	 }
 };

 /**
  * Static guard shared with the route thread. It is true from the moment a route attempt starts
  * until its thread finishes.
  */
 static boolean isFirst = false;

    /* 
	 * <pre>function:connect wifi notify we to stop wivu </pre>
	 * 
	 */
    private BroadcastReceiver wivuServiceBrocastReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.v("VplayerService","action: " + action);
            // STOP_KAOPING stores the vplayername extra, which is null if the extra is absent. It
            // then stops mirroring and, only when stopWiVu returns true, broadcasts STOP_WiVu
            // carrying that name.
            if(action.equals("com.android.settings.wifi.STOP_KAOPING")){
            	Bundle bundle = intent.getExtras();
        		if(bundle != null){
        			vplayername = bundle.getString("vplayername");
        			Log.e("VplayerService","wivuServiceReceiver"+vplayername);
        		}
        		
            	try{	
                    if (true == myservice.stopWiVu()){ 
                    Intent intent1 = new Intent("com.android.vplayer.STOP_WiVu");
                    intent1.putExtra("vplayername",vplayername);
                    Log.e("VplayerService","vplayername: "+vplayername);
                    context.sendBroadcast(intent1);
                    Log.v("VplayerService","Send broadcast: " + intent1);
                    }
                }catch (NullPointerException e) {
                    e.printStackTrace();
                } catch(Exception e) {
         	    e.printStackTrace();
                }
                
            }else{
            	// The other registered action, route, sets the SSID the Wi-Fi receiver waits for.
            	Bundle bundle = intent.getExtras();
        		if(bundle != null){
        			String vname = bundle.getString("routename");
        			// Drops the first and last characters of the extra, so a value of "'Lab'"
        			// gives routename Lab.
        			routename = vname.substring(1,vname.length()-1);
        			Log.e("VplayerService","wivuServiceReceiver: "+routename);
        		}
            }
        }
    };
}
