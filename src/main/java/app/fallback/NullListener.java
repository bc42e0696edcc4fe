package app.fallback;

public final class NullListener implements f6.b_2 {
    public static final NullListener INSTANCE = new NullListener();

    @Override
    public final void a(f6.a event) {
        // Throwing null raises a NullPointerException, so every call to a fails.
        throw null;
    }
}
