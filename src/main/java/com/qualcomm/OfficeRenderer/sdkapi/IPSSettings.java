package com.qualcomm.OfficeRenderer.sdkapi;

/**
 * Provides parameters for an IPS operation
 */
public class IPSSettings {
	
	/**
	 * Values for nupOrder, from 0 to 3.
	 */
	public static final int NUPORDER_RIGHTDOWN =0;  
	public static final int NUPORDER_DOWNRIGHT =1 ; 
	public static final int NUPORDER_LEFTDOWN =2; 
	public static final int NUPORDER_DOWNLEFT = 3; 


	/**
	 * Values for nupOrientation. The field defaults to 0, which is best fit.
	 */
	public static final int NUPORIENTATION_BESTFIT =0;
	public static final int NUPORIENTATION_PORTRAIT =1;
	public static final int NUPORIENTATION_LANDSCAPE =2;
	
	public static int nUpOrientation = 0;

	// primary parameters
	/**
	 * The output file format
	 * @see IPSSettings.IPSOutputFileFormat for options
	 */
	public int  outputFileFormat = 0;
	
	/**
	 * true <=> separate output file for each page false <=> all pages in one
	 * output file
	 */
	public boolean isFilePerPage = false;
	/**
	 * true <=> generate draft document false <=> generate
	 * production document
	 */
	public boolean useDraftMode = true;

	/**
	 * Paths default to empty strings, not null. The copy code keeps these defaults whenever the
	 * source holds null.
	 */
	public String inputFilePath = "";
    public String outputFileDirectory ="";
    public String resourcesDirectory = "";
	/**
	 * The palette
	 * @see IPSColorMode for options
	 */
	public int colorMode = IPSColorMode.RGB;
	/**
	 * The orientation
	 * @see IPSOrientation 
	 */
    public int pageOrientation = IPSOrientation.Skip;
	

	/**
	 * The copy code never copies this field, so a copied object always has its default value of 0.
	 */
	@Deprecated
	public int nup = 0;
	/**
	 * The number of pages per sheet.
	 */
	public int nupNumber = 0;
	public int nupOrientation = 0;
	/** Page order, one of the NUPORDER_ constants */
	public int nupOrder = 0;
	public boolean nupBorder = false;
	/**
	 * true <=> ignore print area false <=> set print area
	 */
	public boolean ignorePrintArea = false;
	/**
	 * The zoom setting.
	 * <li>Set width and height scaling for printed pages
	 */
	public int fitPagesHigh = 0;
	/**
	 * The zoom setting.
	 * <li>Set width and height scaling for printed pages
	 */
	public int fitPagesWide = 0;
	/**
	 * The resolution in DPI
	 */
    public int resolution = 300;
    public int doScanMode = DOScanMode.Never;
	/**
	 * The pages to print
	 */

	public String pageRange = "";
    public String excelSheetName = "";
    /**
     * Default value of 256. The unit is not defined in this class.
     */
    public int memoryAllocation = 256;
    public boolean selectAllSheets = false;
    public boolean enableCustomFonts = false;
	/**
	 * The input stream if not using a file
	 */
    public IInputStream inputStream;

    
    /** member types **/
    public class IPSColorMode { 
		public static final int Mono = 0;
		public static final int RGB = 1;
	}


	/**
	 * Paper size
	 */
	public class IPSPaperSize {
		
		public static final int A4 = 0;
		public static final int A5 = 1;
		public static final int A3 = 2;
		public static final int B4 = 3;
		public static final int B5 = 4;
		public static final int Statement = 5;
		public static final int Letter = 6;
		public static final int Legal = 7;
		public static final int SuperB = 8;
	}


	/**
	 * Orientation for printing
	 */
	public class IPSOrientation {
		
		public static final int Portrait = 0;
		public static final int Landscape = 1;
		public static final int Skip = 2;
	}

	
	/**
	 * File format out
	 *
	 */
	public class IPSOutputFileFormat{
		public static final int PNG = 0;
		public static final int TIFF = 1;
		public static final int PDF = 2;
		public static final int PS = 3;
		public static final int RAW = 4;
		public static final int NULL = 5;
	}
	
	/**
	 * doScanMode defaults to Never rather than NotSet.
	 */
	public class DOScanMode {
		
		public static final int NotSet = 0;
		public static final int Never = 1; 
		public static final int AsNeed = 2;
		public static final int Always = 3;
	}

	public IPSSettings() 
	{
	}
	
	/**
	 * Only the paths, the draft flag and the stream are listed; page and layout settings are
	 * omitted.
	 */
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder("Settings: ");
		sb.append("resourceDirectory: " + this.resourcesDirectory + ";");
		sb.append("outputFileDirectory: " + this.outputFileDirectory + ";");
		sb.append("inputFilePath: " + this.inputFilePath + ";");
		sb.append("useDraftMode: " + (this.useDraftMode  ? "true":"false") + ";" );
		if (inputStream != null){
			sb.append("iiputStream: " + inputStream.toString() + ";");
		}
		return sb.toString();
	}
	

	/**
	 * Copy constructor
	 */
    public IPSSettings(IPSSettings ips)
    {
    	String tmp;
    	
    	if ( ips == null)
    		throw new NullPointerException("User-supplied IPS settings are null");

    	// primary
    	inputStream		= ips.inputStream;
    	outputFileFormat 	= ips.outputFileFormat;
    	isFilePerPage    	= ips.isFilePerPage;
    	useDraftMode		= ips.useDraftMode;

    	// path related 
    	tmp = ips.inputFilePath;
    	if (tmp != null)
    	inputFilePath      = tmp;

    	tmp = ips.outputFileDirectory;
    	if (tmp != null)
    	outputFileDirectory = tmp;

    	tmp = ips.resourcesDirectory;
    	if (tmp != null)
    	resourcesDirectory=tmp;

    	// page settings
    	colorMode       = ips.colorMode ;
    	pageOrientation = ips.pageOrientation;
    	nupNumber   = ips.nupNumber;
    	nupOrientation = ips.nupOrientation;
    	nupOrder    = ips.nupOrder;
    	nupBorder   = ips.nupBorder;
    	ignorePrintArea = ips.ignorePrintArea;
    	// other settings		
    	fitPagesHigh  = ips.fitPagesHigh;
    	fitPagesWide  = ips.fitPagesWide;
    	resolution    = ips.resolution;
    	doScanMode    = ips.doScanMode;

    	tmp = ips.pageRange;
    	if (tmp != null)
    	pageRange = tmp;
    	
    	tmp = ips.excelSheetName;
    	if (tmp != null)
    	excelSheetName = tmp;

    	memoryAllocation = ips.memoryAllocation;
    	selectAllSheets = ips.selectAllSheets;
    	enableCustomFonts = ips.enableCustomFonts;
    }

}
