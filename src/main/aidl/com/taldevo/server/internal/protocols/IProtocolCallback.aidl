package com.taldevo.server.internal.protocols;

interface IProtocolCallback {
	boolean onNewConnection(IBinder connection);
}
