/*
 * Renders pages of a PDF file through Android's PdfRenderer into caller-supplied byte buffers, one
 * horizontal stripe at a time. PDFDocInit opens the file and returns its page count.
 * PDFPageAttributes measures a page for the two size getters. PDFOpenPageForRendering must run
 * before PDFRenderPageStripe, which draws from the page it opened. The object holds at most one
 * document and one rendering page; opening either closes the one held before.
 */
package org.calnolin.jni;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;

@TargetApi(value = 21)
class WPrintGooglePDFRenderer {

	private final String LOG_TAG = "WPrintGooglePDFRenderer";
	private PdfRenderer mPDFRenderer;
	private PdfRenderer.Page mPage;
	/**
	 * Size of the page last measured by PDFPageAttributes; if that call fails, the previous values
	 * remain.
	 */
	private double mCurrentPageHeight, mCurrentPageWidth;

	WPrintGooglePDFRenderer()
	{
	}

	int PDFDocInit(String filename)
	{
		Log.i(LOG_TAG, "PDFDocInit: " + filename);

		// Stays 0 unless the page count is read, so 0 signals any failure to open.
		int status = 0;
		// Closing first releases any earlier document and page before a new renderer replaces
		// them.
		PDFDocClose();

		File file = new File(filename);
		ParcelFileDescriptor parcelFileDescriptor;

		try
		{
			parcelFileDescriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
		}
		catch (FileNotFoundException e)
		{
			return status;
		}

		try
		{
			mPDFRenderer = new PdfRenderer(parcelFileDescriptor);
			status = mPDFRenderer.getPageCount();
		}
		catch (Exception exp)
		{
			exp.printStackTrace();
			// The descriptor is closed here only if the renderer was never built; once built, the
			// renderer owns it and PDFDocClose releases it.
			if (mPDFRenderer == null) {
				try {
					parcelFileDescriptor.close();
				} catch (IOException closeExp) {
					closeExp.printStackTrace();
				}
			}
		}

		return status;
	}

	void PDFDocClose() {
		PDFClosePage();

		if (mPDFRenderer != null) {
			mPDFRenderer.close();
			mPDFRenderer = null;
		}
	}

	void PDFPageAttributes(int pageNum) {
		// This local shadows the field, so measuring opens and closes its own page without
		// touching the one held for rendering.
		PdfRenderer.Page mPage;
		try {
			// Callers pass 1-based page numbers while PdfRenderer counts pages from 0.
			mPage = mPDFRenderer.openPage(pageNum - 1);
			// PdfRenderer reports page size in points, unscaled.
			mCurrentPageHeight = mPage.getHeight();
			mCurrentPageWidth = mPage.getWidth();
			mPage.close();
		}
		catch (Exception exp)
		{
			Log.e(LOG_TAG, "Error opening page", exp);
		}
	}

	double GetPDFPageAttributesWidth() {
		return mCurrentPageWidth;
	}

	double GetPDFPageAttributesHeight() {
		return mCurrentPageHeight;
	}


	/**
	 * Any page already held is closed first; the new one stays open until PDFClosePage or
	 * PDFDocClose.
	 */
	void PDFOpenPageForRendering(int pageNum)
	{
		PDFClosePage();
		mPage = mPDFRenderer.openPage(pageNum - 1);
	}

	void PDFRenderPageStripe(int x, int y, int width, int height, double scale, ByteBuffer buffer)
	{
		Log.i(LOG_TAG, "PDFRenderPageStripe x=" + x + " y=" + y + " width=" + width + " height=" + height);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

		Bitmap baseBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

		Matrix matrix = new Matrix();
		Rect destRect = new Rect();

		// Scaling first and then shifting up by y puts row y of the scaled page at the top of the
		// bitmap. For example, with scale 2, y 100 and height 50, the stripe holds rows 100 to 149
		// of the page drawn at double size.
		matrix.setScale((float)scale, (float)scale);
		matrix.postTranslate(0, -y);

		destRect.set(0, 0, width, height);

		mPage.render(bitmap, destRect, matrix, PdfRenderer.Page.RENDER_MODE_FOR_PRINT);

		// A white base means areas the page leaves transparent come out white once the render is
		// drawn over it.
		baseBitmap.eraseColor(0xffffffff);

		Canvas canvas = new Canvas();
		canvas.setBitmap(baseBitmap);

		bitmap.setPremultiplied(false);
		canvas.drawBitmap(bitmap, new Matrix(), null);
		// Each ARGB_8888 pixel takes 4 bytes, so the buffer needs at least width*height*4 bytes
		// remaining.
		baseBitmap.copyPixelsToBuffer(buffer);
	}

	/**
	 * Safe to call repeatedly; clearing the field keeps later calls from closing the same page
	 * twice.
	 */
	void PDFClosePage() {
		if (mPage != null) {
			mPage.close();
			mPage = null;
		}
	}

}
