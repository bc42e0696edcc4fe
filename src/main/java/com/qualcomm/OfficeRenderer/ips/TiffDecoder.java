/*
 * Decodes a TIFF file through native code into an Android Bitmap, then writes it as a PNG or as a
 * one-page US Letter PDF. getTIFFBitmap makes the native calls in a fixed order: open, width,
 * height, pixels, then close. Those calls take no handle, so the open image is state held natively
 * between them. Both public methods return 5 when the TIFF cannot be decoded and 0 once the output
 * file is written.
 */
package com.qualcomm.OfficeRenderer.ips;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.pdf.PdfDocument;
import android.os.Build;
import android.print.PrintAttributes;
import android.print.pdf.PrintedPdfDocument;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class TiffDecoder {
	
	private static final String TAG = "TIFFDecoder";
	/**
	 * Gates the class's debug and error log calls; only the library-loading message in the static
	 * block logs unconditionally.
	 */
	private boolean isDebuggable = BuildConfig.DEBUG;
    private static boolean libLoaded;

	static {
	
		// A load failure is printed and swallowed, so the class still initialises and the problem
		// only appears as an UnsatisfiedLinkError at the first native call.
		try {
			Log.d(TAG, "Loading renderer");
			System.loadLibrary("IPS");
		} catch (Throwable e) {
			e.printStackTrace();
		}
		libLoaded = true;

	}
	
	/**
	 * Keeps the source aspect ratio, anchored at the origin: a relatively wider source uses the
	 * full width, otherwise the full height. Example: 1000x2000 (aspect 0.5) into 2550x3300 (about
	 * 0.77) gives 0,0 to 1650,3300.
	 */
	public static Rect calculateDstRect(int srcWidth, int srcHeight, int dstWidth, int dstHeight) {

	    float srcAspect = (float) srcWidth / (float) srcHeight;
	    float dstAspect = (float) dstWidth / (float) dstHeight;

	    if (srcAspect > dstAspect) {
	        return new Rect(0, 0, dstWidth, (int) ((float) dstWidth / srcAspect));
	    } else {
	        return new Rect(0, 0, (int) ((float) dstHeight * srcAspect), dstHeight);
	    }
	}
	
	/**
	 * Free heap head room in whole megabytes: max heap minus memory in use, each truncated before
	 * subtracting.
	 */
	private long getAvailHeapSizeInMB() {
		Runtime runtime = Runtime.getRuntime();
		long allocatedHeapSize = (runtime.totalMemory() - runtime.freeMemory()) / (1024L * 1024L);
		long maxHeapSizeLimit = runtime.maxMemory() / (1024L * 1024L); 
		long heapSizeAvailable = maxHeapSizeLimit - allocatedHeapSize;
		return heapSizeAvailable;
	}
	
	
	private Bitmap getTIFFBitmap(String filePath) {
		
		if (isDebuggable)
			Log.d(TAG, "getTIFFBitmap from: " + filePath );
		
		int rc = nativeTiffOpen(filePath);
		if (rc == -1) {
			if (isDebuggable)
				Log.e(TAG, "nativeTiffOpen returned ERROR for: " + filePath);
			return null;
		}
		
		int width = nativeTiffGetWidth();
		int height = nativeTiffGetHeight();
		
		// createBitmap below reads width*height packed ARGB ints from this array, so it must hold
		// at least that many.
		int[] tiffPixels = nativeTiffGetBytes();
		
		if (isDebuggable)
			Log.d(TAG, "nativeTiffGetWidth: " + width + " , " + "nativeTiffGetHeight: " + height );
		
		if (tiffPixels == null) {
			if (isDebuggable)
				Log.e(TAG, "nativeTiffGetBytes returned ERROR for: " + filePath);
			nativeTiffClose();	
			return null;
		}
		
		Bitmap tiffBM = null;
		try {
			tiffBM = Bitmap.createBitmap(tiffPixels, width, height, Bitmap.Config.ARGB_8888);
		}
		catch (OutOfMemoryError e1) {
			// Fall back to a smaller pixel format
			try {
				// RGB_565 needs two bytes per pixel instead of four and drops alpha; if this also
				// fails, the native image is closed and null is returned.
				tiffBM = Bitmap.createBitmap(tiffPixels, width, height, Bitmap.Config.RGB_565);
			}
			catch (OutOfMemoryError e2) {
				e1.printStackTrace();
				if (isDebuggable)
					Log.e(TAG, "Could NOT create Bitmap for: " + filePath);
				nativeTiffClose();	
				return null;
			}
		}
		
		nativeTiffClose();
		
		return tiffBM;
	}

	
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public int getPDFFromTIFF(Context context, int resolution, String tiffFilePath, String pdfFilePath){
		
		if (isDebuggable)
			Log.d(TAG, "getPDFFromTIFF from: " + tiffFilePath );
		
		// Stays 5 when decoding fails; the page size is fixed at US Letter whatever the image
		// size.
		int rc = 5;
		PrintAttributes.MediaSize mediaSize = PrintAttributes.MediaSize.NA_LETTER;

	    // Create bitmap from the tiff file
		Bitmap tiffBM = getTIFFBitmap(tiffFilePath);
		if (tiffBM != null) {
			
			// Create a new PrintAttributes using the specified PrintAttributes.Builder.
			PrintAttributes attr = new PrintAttributes.Builder()
			                    .setColorMode(PrintAttributes.COLOR_MODE_COLOR)
			                    .setMediaSize(mediaSize)
			                    .setResolution(new PrintAttributes.Resolution("Document Renderer","TIFF", resolution, resolution))
			                    .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
			                    .build();
			PdfDocument pdfDoc = new PrintedPdfDocument(context, attr);		
			
			// 8.5 x 11 inch page at the given resolution
			int printAreaWidth = resolution * 85/10;
			int printAreaHeight = resolution * 11;
			PdfDocument.PageInfo pi = new PdfDocument.PageInfo.Builder(printAreaWidth, printAreaHeight, 1).create();
			PdfDocument.Page pg = pdfDoc.startPage(pi);
			
			// Scale TIFF bitmap to fit the output page size
			Rect srcRect = new Rect(0, 0, tiffBM.getWidth(), tiffBM.getHeight());
	        // The scaled copy is drawn at the page's top-left, so leftover page space lies on the
	        // right or at the bottom.
	        Rect dstRect = calculateDstRect(tiffBM.getWidth(), tiffBM.getHeight(), printAreaWidth, printAreaHeight);
	        Bitmap returnedBitmap = Bitmap.createBitmap(dstRect.width(), dstRect.height(), Bitmap.Config.ARGB_8888);
	        Canvas canvas1 = new Canvas(returnedBitmap);
	        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
	        canvas1.drawBitmap(tiffBM, srcRect, dstRect, paint);
			
	    	// Draw the bitmap on the PDF Page
			pg.getCanvas().drawBitmap(returnedBitmap, 0, 0, null);

			// Recycled only after the page draw has used them, which frees their pixel memory
			// before the PDF is serialised.
			tiffBM.recycle();
			tiffBM = null;
			returnedBitmap.recycle();
			returnedBitmap = null;
			
			// Finish the page
			pdfDoc.finishPage(pg);

			// Create the output file; it may throw FileNotFoundException.
			OutputStream newStream = null;
			try {
				File outputFile = new File(pdfFilePath);
				newStream = new FileOutputStream(outputFile);

				// Write a PrintedPdfDocument to the output stream.
				pdfDoc.writeTo(newStream);	
				
				// On IOException both are closed and the error is rethrown unchecked, so callers
				// get an exception rather than the code 5.
				pdfDoc.close();
				newStream.close();
				if (isDebuggable)
					Log.d(TAG, "PDF file created: " + pdfFilePath);
								
				rc = 0;
			}
			catch (IOException ex) {
				pdfDoc.close();
				if (newStream != null) {
					try {
						newStream.close();
					} catch (IOException ignored) {
					}
				}
				if (isDebuggable)
					Log.d(TAG, "PDF file NOT created: " + pdfFilePath);
				throw new RuntimeException("Error generating file", ex);
			}
		}
            
    	return rc;
	}
	

	/**
	 * Returns 5 when the TIFF cannot be decoded or the PNG cannot be written. Otherwise it returns 0.
	 */
	public int getPNGFromTIFF(String tiffFilePath, String pngFilePath){
			
		if (isDebuggable)
			Log.d(TAG, "getPNGFromTIFF from: " + tiffFilePath );
		
		int rc = 5;
		
		// Create bitmap from the tiff file
		Bitmap tiffBM = getTIFFBitmap(tiffFilePath);	
		
		if (tiffBM != null) {
	    	// Create the output PNG file
			try {
				FileOutputStream out = new FileOutputStream(pngFilePath);
				// PNG is lossless, so Android ignores the quality value of 80.
				tiffBM.compress(Bitmap.CompressFormat.PNG, 80, out);
				out.close();
				if (isDebuggable)
					Log.d(TAG, "PNG file created: " + pngFilePath);
				rc = 0;
			}
			catch (IOException e) {
			    e.printStackTrace();
			    if (isDebuggable)
					Log.e(TAG, "PNG file " + pngFilePath + " NOT created.");
			}
		}
				
	    return rc; 
	}

	private static native int[] nativeTiffGetBytes();

	private static native int  nativeTiffGetHeight();

	private static native int  nativeTiffGetWidth();

	private static native void nativeTiffClose();

	private static native int  nativeTiffOpen(String filePath);
}
