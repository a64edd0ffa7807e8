package com.taldevo.server.internal.protocols;

import com.taldevo.server.protocols.NetworkInfo;

interface IConnection {
	void addOnConnectionChangedListener(IBinder listener);
	NetworkInfo getNetworkInfo();
	int suspend();
	int resume();
	int disconnect();
}
