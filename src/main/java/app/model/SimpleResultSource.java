/*
 * Implements ResultSource by returning fields fixed at construction; the timestamp and sentinel
 * are stored alongside, but neither getter reads them.
 */
package app.model;

import n0.r_2;

public final class SimpleResultSource implements ResultSource {
    public final long timestamp;
    public final Sentinel sentinel;
    public final r_2 result;
    public final ResultDetail detail;

    /**
     * No argument is checked, so a null result or detail is returned as given.
     */
    public SimpleResultSource(long timestamp, Sentinel sentinel, r_2 result, ResultDetail detail) {
        this.timestamp = timestamp;
        this.sentinel = sentinel;
        this.result = result;
        this.detail = detail;
    }

    @Override
    public final r_2 getResult() {
        return result;
    }

    @Override
    public final ResultDetail getDetail() {
        return detail;
    }
}
