/*
 * Gives one process-wide entry point to the protocol service and turns its protocol binders into
 * Protocol objects. getInstance looks the service up once under a static lock. getProtocols asks
 * the service for binders, reuses a cached Protocol when its binder matches, and otherwise builds
 * one through createProtocol. getProtocol searches that list by id.
 */
package com.taldevo.server.protocols;

import android.os.IBinder;
import android.os.RemoteException;

import com.taldevo.server.HooksException;
import com.taldevo.server.internal.protocols.IProtocol;
import com.taldevo.server.internal.protocols.IProtocolManager;
import com.taldevo.server.internal.protocols.IWiVu;
import com.taldevo.util.ServiceManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ProtocolManager {

	private IProtocolManager mService;
	private static ProtocolManager sInstance;
	static final Object sInstanceSync = new Object();
	private List<WeakReference<Protocol>> mProtocolsCache;

	private ProtocolManager(IProtocolManager server) {
		mService = server;
		mProtocolsCache = new ArrayList<WeakReference<Protocol>>();
	}

	public static ProtocolManager getInstance() {
		synchronized (sInstanceSync) {
			if (sInstance == null) {
				IBinder b = ServiceManager.getService(IProtocolManager.class.getName());
				if (b == null) {
					// Thrown on every call while the service is absent. sInstance stays null, so
					// the next call retries the lookup.
					throw new HooksException("Unable to get service: " + IProtocolManager.class.getName());
				}
				IProtocolManager service = IProtocolManager.Stub.asInterface(b);
				sInstance = new ProtocolManager(service);
			}
			return sInstance;
		}
	}

	public Protocol getProtocol(String name) {
		List<Protocol> protocols = getProtocols();
		for (Protocol protocol : protocols) {
			// Each getId is a remote call. The first protocol whose id equals name is returned, or
			// null if none matches.
			if (protocol.getId().equals(name)) {
				return protocol;
			}
		}
		return null;
	}

	/**
	 * Get list of available protocols.
	 *
	 * @return list of protocols
	 */
	public synchronized List<Protocol> getProtocols() {
		List<Protocol> protocolList = new ArrayList<>();
		try {
			List<IBinder> protocolBinders = mService.getAvailableProtocols();
			for (IBinder binder : protocolBinders) {
				Protocol protocol = getProtocolFromCache(binder);
				if (protocol == null) {
					protocol = createProtocol(binder);
					// Weak references let an unreferenced Protocol be collected. It is rebuilt on
					// a later call, and that rebuild registers a fresh protocol callback.
					mProtocolsCache.add(new WeakReference<>(protocol));
				}
				protocolList.add(protocol);
			}
		} catch (RemoteException ex) {
			throw new IllegalStateException(ex);
		}
		return protocolList;
	}

	static Protocol createProtocol(IBinder protocolBinder) {
		Protocol protocol = null;
		try {
			IProtocol service = IProtocol.Stub.asInterface(protocolBinder);
			IBinder extensionsBinder = service.getProtocolExtensions();
			// Only an extensions binder whose interface descriptor is the IWiVu class name yields
			// a WiVu. A null binder or any other descriptor gives a plain Protocol.
			if (extensionsBinder != null && extensionsBinder.getInterfaceDescriptor().equals(IWiVu.class.getName())) {
				IWiVu wivu = IWiVu.Stub.asInterface(extensionsBinder);
				protocol = new WiVu(service, wivu);
			}
			if (protocol == null) {
				protocol = new Protocol(service);
			}
		} catch (RemoteException ex) {
			throw new IllegalStateException(ex);
		}

		return protocol;
	}

	private Protocol getProtocolFromCache(IBinder binder) {
		for (WeakReference<Protocol> protocolWeakReference: mProtocolsCache) {
			Protocol protocol = protocolWeakReference.get();
			if (protocol != null) {
				if (protocol.getService().asBinder().equals(binder)) {
					return protocol;
				}
			}
		}
		return null;
	}
}
