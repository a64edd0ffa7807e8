package com.taldevo.server.internal.protocols;

interface IProtocolManager {
	List<IBinder> getAvailableProtocols();
}
