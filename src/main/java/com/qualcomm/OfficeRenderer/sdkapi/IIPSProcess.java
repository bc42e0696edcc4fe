package com.qualcomm.OfficeRenderer.sdkapi;

/**
 * One rendering job of the IPS engine: settings first, then startJob; events go to the callback
 * handler.
 */
public interface IIPSProcess {

	public void cancelJob();

	public IPSSettings getSettings();

	public void setCallbackHandler(ICallbackHandler handler);

	public void setSettings(IPSSettings settings);

	/** Runs the job and returns its status, 0 on success. */
	public int startJob();
}
