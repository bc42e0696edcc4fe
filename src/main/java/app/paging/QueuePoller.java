/*
 * Drains devices from the controller's queue into one subscriber. It records each subscription in
 * the controller so reset can dispose it.
 */
package app.paging;

import app.devices.Device;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.util.concurrent.TimeUnit;

public final class QueuePoller implements Consumer<Disposable>, ObservableOnSubscribe<Device>{
    public final PagingController controller;

    public QueuePoller(PagingController controller) {
        this.controller = controller;
    }

    @Override
    public void subscribe(ObservableEmitter<Device> s) {
        int limit = 0;

        poller:
        while (limit < controller.maxSize) {
            Device next = null;
            try {
                next = (Device) controller.queue.poll(10, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                if (!s.isDisposed()) {
                    s.onError(e);
                }
            }

            if (next != null) {
                if (!s.isDisposed()) {
                    s.onNext(next);
                }

                limit++;
            } else if (s.isDisposed() || controller.loader.done) {
                break poller;
            }
        }

        // With maxSize 30 and 50 queued devices, the subscriber gets 30 and completes. The other
        // 20 stay for a later subscription.
        if (!s.isDisposed()) {
            s.onComplete();
        }
    }

    @Override
    public void accept(Disposable disposable) {
        controller.disposable.add(disposable);
    }
}
