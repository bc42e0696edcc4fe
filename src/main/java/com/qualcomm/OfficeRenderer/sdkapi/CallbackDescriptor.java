/*
 * Carries one renderer event: type holds a CALLBACK_ constant, and the other public fields hold
 * that event's details, such as page number, output file, sheet or error. toString turns the event
 * into a one-line label; it reads pageNumber and outputFileName only for a completed page, and
 * errorString only for a fatal error.
 */
package com.qualcomm.OfficeRenderer.sdkapi;

public class CallbackDescriptor {

	public static final int  CALLBACK_SCAN_START = 1;
	public static final int  CALLBACK_SCAN_PAGE_COMPLETE = 2;
	public static final int  CALLBACK_SCAN_DONE = 3;
	public static final int  CALLBACK_DOC_START = 4;
	public static final int  CALLBACK_DOC_PAGE_COMPLETE = 5;
	public static final int  CALLBACK_DOC_DONE = 6;
	public static final int  CALLBACK_FATAL_ERROR = 7;
	public static final int  CALLBACK_CANCELED = 8;
	public static final int  CALLBACK_WARNING = 9;
	
	public int type;
	public int pageNumber;
	public String outputFileName;
	public String sheetName;
	public String errorString;
	public byte[] pageData;
	public String details1;
	public String details2;
	
	public int errorNumber;
	
	@Override
	public String toString() {
		
		StringBuilder sb = new StringBuilder("Callback type: ");
		
		// Kept for any type outside 1 to 9, including the default 0 of a new instance.
		String cb_type = "Oops! unknown callback";
		switch(type) {
			case CALLBACK_SCAN_START :
				cb_type = "scan_start";
				break;
			case CALLBACK_SCAN_PAGE_COMPLETE :
				cb_type = "scan_page_complete";
				break;
			case CALLBACK_SCAN_DONE :
				cb_type = "scan_done";
				break;
			case CALLBACK_DOC_START :
				cb_type = "doc_start";
				break;
			case CALLBACK_DOC_PAGE_COMPLETE :
				// A null file name prints as (nofile), e.g. "doc_page_complete: #3: (nofile)".
				cb_type = "doc_page_complete: #" + pageNumber + ": " + (outputFileName == null ? "(nofile)" : outputFileName);
				break;
			case CALLBACK_DOC_DONE :
				cb_type = "doc_done";
				break;
			case CALLBACK_FATAL_ERROR :
				cb_type = "fatal_error: " + errorString;
				break;
			case CALLBACK_CANCELED :
				cb_type = "canceled";
				break;
			case CALLBACK_WARNING :
				cb_type = "warning";
				break;
		}
		
		sb.append(cb_type);
		
		return sb.toString();
	}
}
