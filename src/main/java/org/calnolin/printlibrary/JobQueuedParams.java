/*
 * Carries the page count, file extension and finishing option codes that go with a queued print
 * job, each read and written through plain getters and setters. The deprecated PDF creator and
 * producer members keep the older call shapes compiling without storing anything.
 */
package org.calnolin.printlibrary;

import java.util.List;

/**
 * holds additional information which is needed to print a job
 */
public final class JobQueuedParams {

    public int pageCount;
    public String fileExtension;
    public List<Integer> finishingOptions;

    public JobQueuedParams(int pageCount, String fileExtension, List<Integer> finishingOptions) {
        this.pageCount = pageCount;
        this.fileExtension = fileExtension;
        this.finishingOptions = finishingOptions;
    }

    @Deprecated
    public JobQueuedParams(int pageCount,
                           String fileExtension,
                           String pdfCreator,
                           String pdfProducer,
                           List<Integer> finishingOptions) {
        // Discards pdfCreator and pdfProducer and delegates to the three-argument constructor.
        this(pageCount, fileExtension, finishingOptions);
    }

    public String getFileExtension() {
        return fileExtension;
    }

    /**
     * Returns the list as stored, so a caller changing it changes this object.
     */
    public List<Integer> getFinishingOptions() {return finishingOptions;}

    /**
     * Always returns an empty string, whatever was passed to the constructor.
     */
    @Deprecated
    public String getPdfCreator()
    { return ""; }

    @Deprecated
    public String getPdfProducer()
    { return ""; }

    public int getPageCount() {
        return pageCount;
    }

    public void setFileExtension(String fileExtension) {
        this.fileExtension = fileExtension;
    }

    public void setFinishingOptions(List<Integer> finishingOptions) {
        this.finishingOptions = finishingOptions;
    }

    public void setPageCount(int pageCount) {
        this.pageCount = pageCount;
    }

    /**
     * Does nothing; the argument is discarded.
     */
    @Deprecated
    public void setPdfCreator(String pdfCreator) {
    }

    @Deprecated
    public void setPdfProducer(String pdfProducer) {
    }
}
