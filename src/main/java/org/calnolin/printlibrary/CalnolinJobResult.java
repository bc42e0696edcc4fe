/*
 * Holds the outcome of one print job: a failure reason and job id fixed at construction, plus a
 * page count, print format, URI scheme and four elapsed-time values that stay mutable. Instances
 * are made directly, by copying another result, or through Builder, which edits its own working
 * result and hands out a fresh copy on each build. withFormatUriAndCapsTime gives a variant with
 * three fields replaced and leaves the receiver unchanged.
 */
package org.calnolin.printlibrary;

import android.text.TextUtils;

public class CalnolinJobResult
{
    /**
     * Being final, it is set only by a constructor and carried unchanged through every copy; the
     * getter returns it as stored, null included.
     */
    public final String failureReason;

    public int    printedPageCount;
    public String printFormat;
    public final String jobId;

    /**
     * The four elapsed-time fields stay 0 when the two-argument constructor or Builder is used and
     * no setter runs; the code records no unit for them.
     */
    public String uriScheme;
    public long capsElapsedTime;
    public long dataDeliveryElapsedTime;
    public long pdfRenderedElapsedTime;
    public long validateJobElapsedTime;

    public String getFailureReason()
    {
        return failureReason;
    }

    public int getPrintedPageCount()
    {
        return printedPageCount;
    }

    public String getPrintFormat()
    {
        return printFormat;
    }

    public String getJobId() {
        return jobId;
    }

    public String getUriScheme() {
        return uriScheme;
    }

    public long getCapsElapsedTime()
    {
        return capsElapsedTime;
    }

    public long getValidateJobElapsedTime()
    {
        return validateJobElapsedTime;
    }

    public long getPdfRenderedElapsedTime()
    {
        return pdfRenderedElapsedTime;
    }

    public long getDataDeliveryElapsedTime()
    {
        return dataDeliveryElapsedTime;
    }

    /**
     * Leaves page count at 0, print format and URI scheme at null and every elapsed time at 0.
     */
    public CalnolinJobResult(String failureReason, String jobId)
    {
        this.failureReason = failureReason;
        this.printedPageCount = 0;
        this.printFormat = null;
        this.jobId = jobId;
    }

    /**
     * The timing parameters come in the order validate, caps, PDF rendered, data delivery, which
     * is not the order of the fields; swapping two longs still compiles but stores each value in
     * the wrong field.
     */
    public CalnolinJobResult(String failureReason,
                           int printedPageCount,
                           String printFormat,
                           String jobId,
                           String uriScheme,
                           long validateJobElapsedTime,
                           long capsElapsedTime, long pdfRenderedElapsedTime, long dataDeliveryElapsedTime)
    {
        this.failureReason             = failureReason;
        this.printedPageCount          = printedPageCount;
        this.printFormat               = printFormat;
        this.jobId                     = jobId;
        this.uriScheme                 = uriScheme;
        this.capsElapsedTime           = capsElapsedTime;
        this.validateJobElapsedTime    = validateJobElapsedTime;
        this.pdfRenderedElapsedTime    = pdfRenderedElapsedTime;
        this.dataDeliveryElapsedTime   = dataDeliveryElapsedTime;
    }

    /**
     * Returns the receiver itself when format, URI scheme and caps time already match, so callers
     * can compare references to see whether anything changed; otherwise it builds a new result
     * with the other six fields copied. Example: same format and scheme, caps time 120 against a
     * stored 80, gives a new object with caps time 120.
     */
    public final CalnolinJobResult withFormatUriAndCapsTime(final String printFormat,
                                                    String uriScheme,
                                                    long capsElapsedTime)
    {
        // TextUtils.equals treats two nulls as equal, so passing null where null is stored counts
        // as unchanged.
        if (TextUtils.equals(this.printFormat, printFormat) &&
                TextUtils.equals(this.uriScheme, uriScheme) &&
                capsElapsedTime == this.capsElapsedTime)
        {
            return this;
        }
        else
        {
            return new CalnolinJobResult(failureReason, printedPageCount, printFormat, jobId, uriScheme, validateJobElapsedTime, capsElapsedTime, pdfRenderedElapsedTime, dataDeliveryElapsedTime);
        }
    }

    /**
     * Copies every field by going through the nine-argument constructor, in its parameter order.
     */
    public CalnolinJobResult(CalnolinJobResult jobResult) {
        this(
            jobResult.failureReason,
            jobResult.printedPageCount,
            jobResult.printFormat,
            jobResult.jobId,
            jobResult.uriScheme,
            jobResult.validateJobElapsedTime,
            jobResult.capsElapsedTime,
            jobResult.pdfRenderedElapsedTime,
            jobResult.dataDeliveryElapsedTime);
    }

    /**
     * Keeps one working result and edits it in place through chained setters; build copies it, so
     * results already built are not changed by later setter calls. Failure reason and job id are
     * fixed by whichever Builder constructor is used.
     */
    public static class Builder {
        public final CalnolinJobResult result;

        public Builder (String failureReason, String jobId) {
            result = new CalnolinJobResult(failureReason, jobId);
        }

        /**
         * Starts from a result whose failure reason and job id are both null.
         */
        public Builder () {
            this(null, null);
        }

        /**
         * Copies the given result first, so setters on this builder never change the object passed
         * in.
         */
        public Builder (CalnolinJobResult jobResult) {
            result = new CalnolinJobResult(jobResult);
        }

        /**
         * Each call returns a new copy, so two builds give separate objects with equal field
         * values.
         */
        public CalnolinJobResult build() {
            return new CalnolinJobResult(result);
        }

        public Builder setCapsElapsedTime(long capsElapsedTime) {
            result.capsElapsedTime = capsElapsedTime;

            return this;
        }

        public Builder setDataDeliveryElapsedTime(long dataDeliveryElapsedTime) {
            result.dataDeliveryElapsedTime = dataDeliveryElapsedTime;

            return this;
        }

        public Builder setPdfRenderedElapsedTime(long pdfRenderedElapsedTime) {
            result.pdfRenderedElapsedTime = pdfRenderedElapsedTime;

            return this;
        }

        public Builder setPrintFormat(String printFormat) {
            result.printFormat = printFormat;

            return this;
        }

        public Builder setPrintedPageCount(int printedPageCount) {
            result.printedPageCount = printedPageCount;

            return this;
        }

        public Builder setValidateJobElapsedTime(long validateJobElapsedTime) {
            result.validateJobElapsedTime = validateJobElapsedTime;

            return this;
        }
    }
}
