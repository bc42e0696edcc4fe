/*
 * Adapts a Volley request to RxJava's Cancellable, so disposing the subscription cancels the
 * request.
 */
package app.network;

import com.android.volley.Request;

import io.reactivex.functions.Cancellable;

public final class RequestCanceller implements Cancellable {
    public final Request<?> request;

    public RequestCanceller(Request<?> request) {
        this.request = request;
    }

    @Override
    public final void cancel() {
        // Cancelling only cancels the wrapped request.
        this.request.cancel();
    }
}
