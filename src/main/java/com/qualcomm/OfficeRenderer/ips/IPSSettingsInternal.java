/*
 * Copies each user-facing rendering option from a public settings object into this package-private
 * subclass, and summarises the path and mode fields as text. copy overwrites primitive fields and
 * the input stream unconditionally. String fields are only taken when the source value is
 * non-null, so a null path, range or sheet name keeps the current value, which starts as an empty
 * string.
 */
package com.qualcomm.OfficeRenderer.ips;

import com.qualcomm.OfficeRenderer.sdkapi.IPSSettings;

class IPSSettingsInternal extends IPSSettings{

	public IPSSettingsInternal(){
	}
	

	/**
	 * A null source is rejected with a NullPointerException before any field is touched, so a
	 * failed call leaves this object unchanged.
	 */
	public void copy(IPSSettings ips)
	{
		String tmp;
		
		if ( ips == null){
			throw new NullPointerException("User-supplied IPS settings are null");
		}

		// primary
		this.inputStream		= ips.inputStream;
		this.outputFileFormat 	= ips.outputFileFormat;
		this.isFilePerPage    	= ips.isFilePerPage;
		this.useDraftMode		= ips.useDraftMode;

		// path related 
		tmp = ips.inputFilePath;
		if (tmp != null)
		this.inputFilePath      = tmp;

		tmp = ips.outputFileDirectory;
		if (tmp != null)
		this.outputFileDirectory = tmp;

		tmp = ips.resourcesDirectory;
		if (tmp != null)
		this.resourcesDirectory=tmp;

		// page settings
		this.colorMode       = ips.colorMode ;
		this.pageOrientation = ips.pageOrientation;
		this.nupNumber   = ips.nupNumber;
		this.nupOrder    = ips.nupOrder;
		this.nupBorder   = ips.nupBorder;
		this.nupOrientation = ips.nupOrientation;
		this.ignorePrintArea = ips.ignorePrintArea;
		// other settings		
		this.fitPagesHigh  = ips.fitPagesHigh;
		this.fitPagesWide  = ips.fitPagesWide;
		this.resolution    = ips.resolution;
		this.doScanMode    = ips.doScanMode;

		tmp = ips.pageRange;
		if (tmp != null)
		this.pageRange = tmp;
		
		tmp = ips.excelSheetName;
		if (tmp != null)
		this.excelSheetName = tmp;

		this.memoryAllocation = ips.memoryAllocation;
		selectAllSheets = ips.selectAllSheets;
		this.enableCustomFonts = ips.enableCustomFonts;
	}
	
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder("Settings: ");
		sb.append("resourceDirectory: " + this.resourcesDirectory + ";");
		sb.append("outputFileDirectory: " + this.outputFileDirectory + ";");
		sb.append("inputFilePath: " + this.inputFilePath + ";");
		sb.append("useDraftMode: " + (this.useDraftMode  ? "true":"false") + ";" );
		// Skipped when no stream is set, so a file-based configuration prints without a stream
		// entry.
		if (inputStream != null){
		sb.append("iiputStream: " + inputStream.toString() + ";");
		}
		return sb.toString();
	}
}
