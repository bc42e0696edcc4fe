package app.paging;

import app.devices.Device;
import disposables.Disposable;
import disposal.Resources;
import functions.Consumer;
import observables.Observable;
import rx.Source;

import java.util.concurrent.TimeUnit;

/**
 * Drains up to maxSize devices from the controller's queue for each subscription, then completes.
 */
public final class QueuePoller implements Consumer<Disposable>, Source<Device>{
    public final PagingController controller;

    public QueuePoller(PagingController controller) {
        this.controller = controller;
    }

    @Override
    public void subscribe(Observable.Emitter<Device> s) {
        int limit = 0;

        poller:
        while (limit < controller.maxSize) {
            Device next = null;
            try {
                // A short timed poll lets the loop notice disposal or loader completion while the
                // queue stays empty.
                next = (Device) controller.queue.poll(10, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                if (!s.isDisposed()) {
                    s.onError(e);
                }
            }

            if (next != null) {
                if (!s.isDisposed()) {
                    s.downstream.onNext(next);
                }

                // Counted even when the device was dropped because the subscriber had disposed.
                limit++;
            } else if (s.isDisposed() || controller.loader.done) {
                break poller;
            }
        }

        if (!s.isDisposed()) {
            try {
                s.downstream.finish();
            } finally {
                Resources.release(s);
            }
        }
    }

    @Override
    public void accept(Disposable disposable) {
        controller.disposable.add(disposable);
    }
}
