package com.qualcomm.OfficeRenderer.sdkapi;

/** 
 * interface for callback notification 
 */
public interface RenderListener {

	/** 
	 * Call back method to notify the app when SDK finished rendering 
	 * */
	public void onFinished(String inputFilePath, String outputPath, int state, String status);
}
