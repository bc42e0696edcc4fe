/*
 * Implements each analytics call by passing the same arguments straight to a wrapped
 * implementation and returning its result unchanged. Callers holding this object therefore see
 * exactly the delegate's behaviour. The delegate is fixed at construction and stays publicly
 * readable.
 */
package app.bridge.service;

import android.os.Bundle;

import java.util.List;
import java.util.Map;

import analytics.AnalyticsApi;

public final class ForwardingService extends BaseService {
    /**
     * Receives every call; being final, one wrapper always forwards to the same object.
     */
    public final AnalyticsApi delegate;

    /**
     * A null delegate is accepted here and only fails, with NullPointerException, when a method is
     * first called.
     */
    public ForwardingService(AnalyticsApi delegate) {
        this.delegate = delegate;
    }

    @Override
    public final void beginTracking(String tag) {
        delegate.beginTracking(tag);
    }

    @Override
    public final long generateId() {
        return delegate.generateId();
    }

    @Override
    public final void clearEntry(String id, String key, Bundle b) {
        delegate.clearEntry(id, key, b);
    }

    @Override
    public final List<Bundle> getEntries(String key, String id) {
        return delegate.getEntries(key, id);
    }

    @Override
    public final Map<String, Object> getValues(String userKey, String param, boolean flag) {
        return delegate.getValues(userKey, param, flag);
    }

    @Override
    public final String getCurrentName() {
        return delegate.getCurrentName();
    }

    @Override
    public final String getCurrentClass() {
        return delegate.getCurrentClass();
    }

    @Override
    public final void endTracking(String tag) {
        delegate.endTracking(tag);
    }

    @Override
    public final String getAppInstanceId() {
        return delegate.getAppInstanceId();
    }

    @Override
    public final int getMaxEntries(String key) {
        return delegate.getMaxEntries(key);
    }

    @Override
    public final String getAppId() {
        return delegate.getAppId();
    }

    @Override
    public final void setEntry(Bundle bundle) {
        delegate.setEntry(bundle);
    }

    @Override
    public final void logEvent(String item, String tag, Bundle request) {
        delegate.logEvent(item, tag, request);
    }
}
