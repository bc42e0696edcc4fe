package app.paging;

import app.devices.Device;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

/**
 * Bridges the background page stream into the bounded queue that QueuePoller drains. Its onComplete
 * and onError mark the loader done so polling can stop.
 */
public final class QueueSink implements Observer<Device> {

    public final PageLoader loader;
    public final BlockingQueue queue;

    public QueueSink(PageLoader loader, ArrayBlockingQueue queue) {
        this.loader = loader;
        this.queue = queue;
    }

    @Override
    public void onComplete() {
        loader.done = true;
    }

    @Override
    public void onError(Throwable error) {
        error.printStackTrace();
        loader.done = true;
    }

    @Override
    public void onSubscribe(Disposable d) {
        loader.disposables.add(d);
    }

    @Override
    public void onNext(Device item) {
        try {
            // put blocks while the queue is full, so loading stalls until a poller takes devices
            // out.
            queue.put(item);
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
        }
    }
}
