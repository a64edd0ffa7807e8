package com.taldevo.server.internal.protocols;

import com.taldevo.server.protocols.VideoFormat;

interface IProtocol {
	String getId();
	void setPreferredVideoFormat(in VideoFormat format);
	void setEnabled(boolean allow);
	boolean isEnabled();
	List<IBinder> getConnections();
	IBinder getProtocolExtensions();
	void registerProtocolCallback(IBinder callback);
}
