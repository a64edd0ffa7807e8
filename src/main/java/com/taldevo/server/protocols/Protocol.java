package com.taldevo.server.protocols;

import android.os.IBinder;
import android.os.RemoteException;

import com.taldevo.server.internal.protocols.ConnectionCache;
import com.taldevo.server.internal.protocols.IProtocol;
import com.taldevo.server.internal.protocols.IProtocolCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * Protocol is the central access point to various Plug-in functionality.
 *
 * Use {@link ProtocolManager#getProtocols()} to receive list of available protocols.
 *
 * Each protocol has list of connections {@link Connection}.
 */
public class Protocol {

	/**
	 * Remote protocol. Every call through it turns RemoteException into IllegalStateException.
	 */
	private IProtocol mProtocol;
	private OnNewConnectionListener mOnNewConnectionListener;
	/**
	 * Stored here, but no method of this class reads it.
	 */
	private IBinder mExtensions;

	@SuppressWarnings("unused")
	private Protocol() {
	}

	public Protocol(final IProtocol protocol) {
		this(protocol, null);
	}

	/**
	 * Registers the new-connection callback at construction. If registration fails, the object is
	 * never returned.
	 */
	public Protocol(final IProtocol protocol, IBinder extensions) {
		mProtocol = protocol;
		mExtensions = extensions;
		try {
			mProtocol.registerProtocolCallback(mProtocolCallback.asBinder());
		} catch (RemoteException ex) {
			throw new IllegalStateException(ex);
		}
	}

	/**
	 * Get protocol id.
	 *
	 * @return id
	 */
	public String getId() {
		try {
			return mProtocol.getId();
		} catch (RemoteException ex) {
			throw new IllegalStateException(ex);
		}
	}

	/**
	 * Specify the preferred video format.
	 *
	 * @param preferredFormat Preferred feed parameters.
	 */
	public void setPreferredVideoFormat(final VideoFormat preferredFormat) {
		// Null is rejected locally before any remote call is made.
		if (preferredFormat == null) {
			throw new IllegalArgumentException("preferredVideoFormat is null");
		}
		try {
			mProtocol.setPreferredVideoFormat(preferredFormat);
		} catch (RemoteException ex) {
			throw new IllegalStateException(ex);
		}
	}

	/**
	 * Enable and disable protocol.
	 *
	 * @param allow indicate server availability
	 */
	public void setEnabled(boolean allow) {
		try {
			mProtocol.setEnabled(allow);
		} catch (RemoteException ex) {
			throw new IllegalStateException(ex);
		}
	}

	/**
	 * Check if protocol is enabled/disabled.
	 *
	 * @return protocol availability
	 */
	public boolean isEnabled() {
		try {
			return mProtocol.isEnabled();
		} catch (RemoteException ex) {
			throw new IllegalStateException(ex);
		}
	}

	/**
	 * Get list of all active connections.
	 *
	 * @return list of active connections.
	 */
	public List<Connection> getConnections() {
		List<IBinder> connections;
		try {
			connections = mProtocol.getConnections();
		} catch (RemoteException ex) {
			throw new IllegalStateException(ex);
		}
		// Each binder goes through the connection cache rather than always constructing a new
		// Connection. A fresh Connection would register another change listener remotely.
		List<Connection> ret = new ArrayList<>(connections.size());
		for (IBinder binder : connections) {
			Connection connection = getConnection(binder);
			ret.add(connection);
		}
		return ret;
	}


	/**
	 * Interface definition for a callback to be invoked when a new connection has reached the
	 * <code>Protocol</code>.
	 *
	 * @see Protocol#setOnNewConnectionListener(com.taldevo.server.protocols.Protocol.OnNewConnectionListener)
	 */
	public static interface OnNewConnectionListener {

		/**
		 * Called when a new connecion has connected.
		 *
		 * @param connection Connection instance.
		 * @return true to accept the connection. Otherwise, false.
		 */
		public boolean onNewConnection(final Connection connection);
	}

	/**
	 * Set new connection listener.
	 *
	 * @param listener new connection listener
	 */
	public void setOnNewConnectionListener(final OnNewConnectionListener listener) {
		// Replaces any previous listener. Passing null makes every new connection be accepted.
		mOnNewConnectionListener = listener;
	}

	private Connection getConnection(IBinder binder) {
		return ConnectionCache.createAndAddIfNotCached(binder);
	}

	IProtocol getService() {
		return mProtocol;
	}

	/**
	 * Remote callback deciding acceptance. With no listener set it returns true, so connections
	 * are accepted by default.
	 */
	private IProtocolCallback mProtocolCallback = new IProtocolCallback.Stub() {
		@Override
		public boolean onNewConnection(IBinder binder) {
			boolean ret = true;
			if (mOnNewConnectionListener != null) {
				// A Connection wrapper is obtained only when a listener exists to receive it.
				Connection connection = getConnection(binder);
				ret = mOnNewConnectionListener.onNewConnection(connection);
			}
			return ret;
		}
	};

}
