package com.taldevo.server.internal.protocols;

import android.os.IBinder;

import com.taldevo.server.protocols.Connection;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * One Connection wrapper per remote connection binder, so that each remote connection gets a
 * single change-listener registration. Wrappers are held weakly, as ProtocolManager holds its
 * protocols.
 */
public class ConnectionCache {

	private static final Map<IBinder, WeakReference<Connection>> sConnections = new WeakHashMap<>();

	public static Connection createAndAddIfNotCached(IBinder binder) {
		synchronized (sConnections) {
			WeakReference<Connection> reference = sConnections.get(binder);
			Connection connection = reference == null ? null : reference.get();
			if (connection == null) {
				connection = new Connection(IConnection.Stub.asInterface(binder));
				sConnections.put(binder, new WeakReference<>(connection));
			}
			return connection;
		}
	}
}
