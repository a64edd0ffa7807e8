package com.huawei.android.vplayer;

interface IVplayerService {
	void setConnListener();
	boolean openProtocol();
	boolean startWiVu();
	boolean stopWiVu();
	boolean suspendWiVu();
	boolean resumeWiVu();
	boolean isProtocolEnabled();
	String getPeerAdress();
	void addStatusbar();
	void refreshStatusBar(boolean isPause);
	void setIdleState();
}
