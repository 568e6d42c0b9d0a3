package com.cyveto.zenralia.service;

import com.cyveto.zenralia.service.IServiceResponse;

interface ZenraliaSDKAIDLService {
	void clientResume(String params, IServiceResponse callback);
	void clientPause(String params);

	int getVID();
	int getPID();
	int getMCUVersion();
	int getBLEVersion();
	String getSN();

	boolean startUpgrade(String path);
	float getUpgradeProgress();
	boolean isUpgrading();

	String getSkinList();
	int loadOneSkin(String skinName);

	String getControllerList();
	boolean connectController(int id);
	boolean disconnectController(int id);
	boolean isControllerConnected(int id);

	boolean getHMDJoystickState();
	boolean getHMDLowPowerState();

	void addSocketTarget(int port);
	void removeSocketTarget(int port);
	void socketHeartbeat(int port);
}
