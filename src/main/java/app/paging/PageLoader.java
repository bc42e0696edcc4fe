/*
 * Starts one background load. It builds the request URLs, gives each a starting offset of zero,
 * and runs a PagedSource on the io scheduler. A QueueSink puts the resulting devices into the
 * caller's bounded queue. The done flag is cleared here and set by QueueSink when the stream ends.
 * The composite collects the subscription so a caller can cancel the load.
 */
package app.paging;

import android.content.Context;
import android.net.Uri;

import io.reactivex.Observable;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.concurrent.ArrayBlockingQueue;

import org.calnolin.cloudlibrary.paging.QueryParam;

public final class PageLoader {

    public final Context context;
    public final int pageSize;

    public volatile boolean done;

    public final CompositeDisposable disposables = new CompositeDisposable();

    public PageLoader(Context ctx, int pageSize) {

        this.context = ctx;
        this.pageSize = pageSize;

    }

    public void load(final ArrayBlockingQueue receiver, ArrayList<String> urls,
              ArrayList<QueryParam> params, HashMap<String, String> headers) {

        done = false;
        HashMap<String, String> headersRef = new HashMap<>(headers);
        final ArrayList<String> urlRef = new ArrayList<>();

        for (final String url : urls) {
            Uri.Builder b = Uri.parse(url).buildUpon();
            // Every query parameter is appended to every URL in list order. Two URLs and three
            // params give two URLs with three params each.
            for (int i = 0; i < params.size(); i++) {
                Uri.Builder next = b.appendQueryParameter(params.get(i).name, params.get(i).value);
                b = next;
            }

            urlRef.add(b.toString());
        }

        ArrayList<Integer> offsets = new ArrayList<>(Collections.nCopies(urlRef.size(), 0));

        PagedSource source = new PagedSource(this, urlRef, offsets, headersRef);

        Observable.create(source).subscribeOn(Schedulers.io()).subscribe(new QueueSink(this, receiver));

    }
}
