/*
 * Runs one Volley string request per subscription and delivers the response body to an RxJava
 * SingleEmitter. subscribe picks a request type from the config, sets its retry policy and adds it
 * to a process-wide queue that is built on first use. It then blocks the subscribing thread on a
 * RequestFuture until a response or error arrives.
 */
package app.network;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.Volley;

import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;

import java.util.concurrent.ExecutionException;

public final class StringFetcher implements SingleOnSubscribe<String> {
    /**
     * The request queue shared by every fetch, made on the first one.
     */
    public static RequestQueue queue;
    public final RequestConfig config;

    public StringFetcher(RequestConfig config) {
        this.config = config;
    }

    @Override
    public final void subscribe(SingleEmitter<String> emitter) {
        RequestFuture<String> listener;
        RequestConfig config = this.config;

        Request<String> request;

        // The same future serves as both success and error listener, so either outcome completes
        // it.
        listener = RequestFuture.newFuture();

        if (config.method == 0) {
            request = new HeaderRequest(config, config.url, listener, listener);
        } else {
            request = new BodyRequest(config, config.url, listener, listener);
        }

        // Uses the config's timeout with zero retries, so one timed-out attempt ends in an error.
        request.setRetryPolicy(new DefaultRetryPolicy(config.timeoutMs, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // The queue is made once under the class lock.
        Context context = config.context;
        RequestQueue queue;
        synchronized (StringFetcher.class) {
            if (StringFetcher.queue == null) {
                // Uses the application context, so the queue does not hold the caller's context.
                StringFetcher.queue = Volley.newRequestQueue(context.getApplicationContext());
            }
            queue = StringFetcher.queue;
        }
        queue.add(request);
        // The canceller is attached before the blocking wait begins.
        RequestCanceller canceller = new RequestCanceller(request);
        emitter.setCancellable(canceller);
        try {
            // get() has no timeout of its own; the wait ends when Volley delivers a response or an
            // error such as a timeout.
            emitter.onSuccess(listener.get());
        } catch (InterruptedException e) {
            // Restores the interrupt flag and reports the error only to a subscriber that is still
            // attached.
            Thread.currentThread().interrupt();
            if (!emitter.isDisposed()) {
                emitter.onError(e);
            }
        } catch (ExecutionException e2) {
            // Unwraps the exception to pass on the error that Volley delivered.
            emitter.onError(e2.getCause());
        }
    }
}
