package app.network;

import android.content.Context;

import a2.j_2;
import a2.k_2;
import a2.m_2;

import b7.s_2;

import java.util.concurrent.ExecutionException;

public final class StringFetcher implements s_2<String> {
    public final RequestConfig config;

    public StringFetcher(RequestConfig config) {
        this.config = config;
    }

    @Override
    public final void b(o7.a.a_2 emitter) {
        j_2 listener;
        RequestConfig config = this.config;

        k_2 request;

        listener = new j_2<String>();

        // Method 0 builds a HeaderRequest, and any other value builds a BodyRequest.
        if (config.method == 0) {
            request = new HeaderRequest(config, config.url, listener, listener);
        } else {
            request = new BodyRequest(config, config.url, listener, listener);
        }

        // The timeout comes from config.timeoutMs, which is always 2500; the second argument is 0.
        request.z = new z1.d_2(config.timeoutMs, 0);

        // Shared holder whose payload caches the request queue
        PhenotypeFlagLoader holder;
        // The holder is made once under the class lock, and kind 0 leaves its payload null until
        // it is set below.
        synchronized (PhenotypeFlagLoader.class) {
            if (PhenotypeFlagLoader.instance == null) {
                PhenotypeFlagLoader.instance = new PhenotypeFlagLoader(0);
            }
            holder = PhenotypeFlagLoader.instance;
        }
        Context context = config.context;
        if (holder.payload == null) {
            holder.payload = m_2.a(context.getApplicationContext());
        }
        z1.k_2 queue = (z1.k_2) holder.payload;
        request.v = queue;
        synchronized (queue.b) {
            queue.b.add(request);
        }
        request.u = queue.a.incrementAndGet();
        request.d("add-to-queue");
        queue.a(request, 0);
        if (!request.w) {
            queue.d.add(request);
        } else {
            queue.c.add(request);
        }
        try {
            // Blocks until the listener completes; an execution failure is passed on as its cause.
            emitter.b((String) listener.get());
        } catch (InterruptedException e) {
        } catch (ExecutionException e2) {
            emitter.a(e2.getCause());
        }
        // The canceller is attached only after the blocking wait has returned.
        e7.b_2 canceller = new RequestCanceller(request);
        f7.c_2.h(emitter, new f7.a(canceller));
    }
}
