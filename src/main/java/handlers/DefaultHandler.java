package handlers;

import io.reactivex.functions.Consumer;

import timber.log.Timber;

/**
 * The app-wide RxJava error handler (RxJavaPlugins): an error that no subscriber can take any
 * more, e.g. one raised after a screen was closed and its subscription disposed, is logged
 * instead of ending the process.
 */
public final class DefaultHandler implements Consumer<Throwable> {
    @Override
    public void accept(Throwable error) {
        Timber.w(error, "Undeliverable RxJava error");
    }
}
