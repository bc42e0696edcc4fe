package app.fallback;

public final class NullListener implements com.google.firebase.events.EventHandler {
    public static final NullListener INSTANCE = new NullListener();

    @Override
    public final void handle(com.google.firebase.events.Event event) {
        // Throwing null raises a NullPointerException, so every call to handle fails.
        throw null;
    }
}
