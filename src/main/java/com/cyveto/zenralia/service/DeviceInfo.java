package com.cyveto.zenralia.service;

/**
 * A controller known to the service: connect is 1 while connected, keycode the last key data.
 */
public class DeviceInfo {
	public int id;
	public String name;
	public int connect;
	public int keycode;

	public DeviceInfo(int id, String name, int connect) {
		this.id = id;
		this.name = name;
		this.connect = connect;
	}
}
