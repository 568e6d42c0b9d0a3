package com.cyveto.zenralia.service;

interface IServiceResponse {
	void sensorSuccess(String params);
	void sensorStarted(String params);
	void sensorStopped();
	void event(String json);

	void onControllerData(int id, in byte[] data);
	void onControllerConnect(int id);
	void onControllerDisconnect(int id);
}
