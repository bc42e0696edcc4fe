package com.qualcomm.OfficeRenderer.ips;

/**
 * Run mode of the engine: 0 idle, 1 running, otherwise the result IPS.exec wrote. Set by the Java
 * side and by the native engine's callbacks, so it is read and written across threads.
 */
public class IPSRunMode {

	private volatile int mode = 0;

	public int get() {
		return mode;
	}

	public void set(int mode) {
		this.mode = mode;
	}
}
