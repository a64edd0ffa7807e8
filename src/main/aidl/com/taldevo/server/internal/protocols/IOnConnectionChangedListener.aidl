package com.taldevo.server.internal.protocols;

import com.taldevo.server.protocols.AudioFormat;
import com.taldevo.server.protocols.NetworkInfo;
import com.taldevo.server.protocols.VideoFormat;

interface IOnConnectionChangedListener {
	void onConnectionParametersChanged(in NetworkInfo info);
	void onVideoParametersChanged(in VideoFormat format);
	void onAudioParametersChanged(in AudioFormat format);
}
