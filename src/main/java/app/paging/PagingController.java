/*
 * Holds the inputs of a paging session and hands out batches of devices from a shared queue. reset
 * clears the URLs, params and headers, cancels polls and the running load, and arms started. The
 * next discover starts one load using whatever the lists then hold. It returns an Observable that
 * drains the queue.
 */
package app.paging;

import android.content.Context;

import app.devices.Device;
import io.reactivex.Observable;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.disposables.CompositeDisposable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ArrayBlockingQueue;

import org.calnolin.cloudlibrary.paging.QueryParam;

public final class PagingController {

    public final PageLoader loader;
    public final int queueSize;
    // Set by reset(); the next discover() call starts a new load.
    public boolean started;
    public final int maxSize;
    public final CompositeDisposable disposable = new CompositeDisposable();
    public final ArrayList<String> urls = new ArrayList<>();
    public final ArrayList<QueryParam> offsets = new ArrayList<>();
    public final HashMap<String, String> headers = new HashMap<>();
    public ArrayBlockingQueue queue;

    public boolean recreate = false;

    public PagingController(Context context, int pageSize, int queueSize) {

        // Each discover subscription emits at most 30 devices before completing.
        maxSize = 30;
        this.queueSize = queueSize;
        queue = new ArrayBlockingQueue<Device>(queueSize);
        loader = new PageLoader(context, pageSize);
    }

    public synchronized void reset() {
        started = true;
        offsets.clear();
        urls.clear();
        headers.clear();

        disposable.clear();

        // Clearing the loader's composite cancels the requests of the load that is running.
        loader.disposables.clear();

        // With recreate set, later loads fill a new empty queue instead of one that still holds
        // devices from before.
        if (recreate) {
            queue.clear();
            queue = new ArrayBlockingQueue<Device>(queueSize);
        }
     }

    public synchronized Observable<Device> discover() {

        // started is false until the first reset, so discover before any reset only polls the
        // queue.
        if (started) {
            loader.load(queue, urls, offsets, headers);
            started = false;
        }

        ObservableOnSubscribe<Device> source = new QueuePoller(this);

        return Observable.create(source).doOnSubscribe(new QueuePoller(this));

    }
}
