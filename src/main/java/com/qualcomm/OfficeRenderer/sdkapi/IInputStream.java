package com.qualcomm.OfficeRenderer.sdkapi;

/**
 * Input for the engine when it reads a document from memory instead of a file.
 */
public interface IInputStream {

	/** Fills up to len bytes of buffer and returns the number of bytes read. */
	public int read(byte[] buffer, int len);
}
