package app.network;

import a2.k_2;

public final class RequestCanceller implements e7.b_2 {
    public final k_2 request;

    public RequestCanceller(k_2 request) {
        this.request = request;
    }

    @Override
    public final void cancel() {
        // Cancelling only calls r on the wrapped request.
        this.request.r();
    }
}
