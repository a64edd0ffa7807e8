package standin;

import android.os.IBinder;

import com.taldevo.server.internal.protocols.IConnection;
import com.taldevo.server.internal.protocols.IOnConnectionChangedListener;
import com.taldevo.server.internal.protocols.IProtocol;
import com.taldevo.server.internal.protocols.IProtocolCallback;
import com.taldevo.server.internal.protocols.IProtocolManager;
import com.taldevo.server.internal.protocols.IWiVu;
import com.taldevo.server.protocols.NetworkInfo;
import com.taldevo.server.protocols.VideoFormat;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the phone's mirroring system service, the server behind IProtocolManager, which
 * only the phone's system image has. It offers one protocol, com.taldevo.protocols.wivu, and plays
 * the player box at boxAddress: while the protocol is enabled the box connects once, through the
 * registered IProtocolCallback. It keeps the enabled flag, the preferred format and the
 * connections with their status (1 connected, 2 disconnected, 4 paused), and tells each
 * connection's listeners of every status change. It is no mirroring engine: no picture is sent.
 */
public class MirroringService extends IProtocolManager.Stub {
	public static final String ID = "com.taldevo.protocols.wivu";

	public final WiVuProtocol protocol = new WiVuProtocol();
	private final String boxAddress;

	public MirroringService(String boxAddress) {
		this.boxAddress = boxAddress;
	}

	@Override
	public List<IBinder> getAvailableProtocols() {
		List<IBinder> protocols = new ArrayList<>();
		protocols.add(protocol.asBinder());
		return protocols;
	}

	public class WiVuProtocol extends IProtocol.Stub {
		private final IBinder extensions = new IWiVu.Stub() {}.asBinder();
		public final List<BoxConnection> connections = new CopyOnWriteArrayList<>();
		public volatile VideoFormat preferredFormat;
		private volatile boolean enabled;
		private volatile IProtocolCallback callback;

		@Override
		public String getId() {
			return ID;
		}

		@Override
		public void setPreferredVideoFormat(VideoFormat format) {
			preferredFormat = format;
		}

		@Override
		public void setEnabled(boolean allow) throws android.os.RemoteException {
			if (allow == enabled) {
				return;
			}
			enabled = allow;
			if (!allow) {
				for (BoxConnection connection : connections) {
					connection.disconnect();
				}
				return;
			}
			// The box in range connects; the client's callback accepts or refuses it.
			BoxConnection connection = new BoxConnection(boxAddress);
			IProtocolCallback current = callback;
			if (current == null || current.onNewConnection(connection.asBinder())) {
				connections.add(connection);
				connection.setStatus(1);
			}
		}

		@Override
		public boolean isEnabled() {
			return enabled;
		}

		@Override
		public List<IBinder> getConnections() {
			List<IBinder> binders = new ArrayList<>();
			for (BoxConnection connection : connections) {
				binders.add(connection.asBinder());
			}
			return binders;
		}

		@Override
		public IBinder getProtocolExtensions() {
			return extensions;
		}

		@Override
		public void registerProtocolCallback(IBinder binder) {
			callback = IProtocolCallback.Stub.asInterface(binder);
		}

		public class BoxConnection extends IConnection.Stub {
			private final List<IOnConnectionChangedListener> listeners = new CopyOnWriteArrayList<>();
			private final String peerAddress;
			public volatile int status;

			BoxConnection(String peerAddress) {
				this.peerAddress = peerAddress;
			}

			@Override
			public void addOnConnectionChangedListener(IBinder listener) {
				listeners.add(IOnConnectionChangedListener.Stub.asInterface(listener));
			}

			@Override
			public NetworkInfo getNetworkInfo() {
				NetworkInfo info = new NetworkInfo();
				info.peerAddress = peerAddress;
				info.status = status;
				return info;
			}

			@Override
			public synchronized int suspend() throws android.os.RemoteException {
				return status == 1 ? setStatus(4) : 0;
			}

			@Override
			public synchronized int resume() throws android.os.RemoteException {
				return status == 4 ? setStatus(1) : 0;
			}

			@Override
			public synchronized int disconnect() throws android.os.RemoteException {
				if (!connections.remove(this)) {
					return 0;
				}
				return setStatus(2);
			}

			private int setStatus(int newStatus) throws android.os.RemoteException {
				status = newStatus;
				for (IOnConnectionChangedListener listener : listeners) {
					listener.onConnectionParametersChanged(getNetworkInfo());
				}
				return 1;
			}
		}
	}
}
