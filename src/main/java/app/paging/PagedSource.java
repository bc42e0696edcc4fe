package app.paging;

import android.net.Uri;

import app.devices.Device;
import app.network.RequestConfig;
import app.network.StringFetcher;
import common.Checks;
import disposables.CompositeDisposable;
import disposal.CancelHolder;
import disposal.Resources;
import flowables.Empty;
import flowables.FlatMap;
import flowables.FlatMapSource;
import flowables.FromIterable;
import flowables.ScalarMap;
import functions.Cancellable;
import fusion.MaybeConvertible;
import fusion.ScalarCallable;
import maybes.DoOnError;
import maybes.Identity;
import maybes.MapOperator;
import maybes.Wrap;
import maybes.Wrapper;
import observables.Observable;
import observables.ObservablePublisher;
import rx.Flowable;
import rx.Maybe;
import rx.Source;
import singles.Call;
import specs.Spec;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Emits devices from every URL, one page at a time. offsets holds each URL's next offset, and
 * PageMapper updates it as pages arrive.
 */
public final class PagedSource implements Source<Device>{

    public final PageLoader loader;
    public final List<String> urls;
    public final List<Integer> offsets;
    public final Map<String, String> headers;

    public PagedSource(PageLoader loader, ArrayList<String> urls,
                ArrayList<Integer> offsets, HashMap<String, String> headers){

        this.loader = loader;
        this.urls = urls;
        this.offsets = offsets;
        this.headers = headers;

    }


    @Override
    public void subscribe(Observable.Emitter<Device> s) {
        CompositeDisposable cd = new CompositeDisposable();
        List<Wrapper> requests;


        // Each pass requests the next page of every URL still open, and the loop stops once none
        // is left.
        while (true) {

            requests = new ArrayList<>();

            for (int i = 0; i < urls.size(); i++) {

                // Only URLs whose offset is still a multiple of the page size have more pages.
                if (offsets.get(i) % loader.pageSize != 0) {
                    continue;
                }

                // With offset 20 and pageSize 10, this appends offset=20&limit=10 after the query
                // parameters already on the URL.
                String url = Uri.parse(urls.get(i))
                        .buildUpon()
                        .appendQueryParameter("offset", Integer.toString(offsets.get(i)))
                        .appendQueryParameter("limit", Integer.toString(loader.pageSize))
                        .build()
                        .toString();
                RequestConfig config = new RequestConfig(loader.context, url);
                HashMap<String, String> params = new HashMap<>();
                // The token is looked up by the paged URL built above, including its offset and
                // limit.
                if (headers.get(url) != null) {
                    params.put("Authorize", "Bearer " + headers.get(url));
                }
                config.headers = params;
                Call call = new Call<>(new StringFetcher(config));
                Maybe maybe;
                if ((Object) call instanceof MaybeConvertible) {
                    maybe = ((MaybeConvertible) (Object) call).asMaybe();
                } else {
                    maybe = new Wrap<>(call);
                }
                // Both PageMapper instances share index i, so success, empty page and failure all
                // write the same offsets slot.
                requests.add(new Wrapper(new DoOnError<>(new MapOperator<>(maybe, new PageMapper(this, i)), new PageMapper(this, i))));
            }
            // No URL has pages left: complete the emitter once and release it, unless it is
            // already disposed.
            if (requests.size() == 0) {
                if (!s.isDisposed()) {
                    try {
                        s.downstream.finish();
                    } finally {
                        Resources.release(s);
                    }
                }
                return;
            }
            // A disposed emitter leaves without completing.
            if (s.isDisposed()) {
                break;
            }

            // With the composite registered as the emitter's cancellable, disposing the emitter
            // also disposes this pass's requests.
            Cancellable cancelled = new DisposableHandle(cd);
            Resources.setCancellable(s, new CancelHolder(cancelled));


            FromIterable<Wrapper> sources = new FromIterable<>(requests);
            Checks.verifyPositive(Integer.MAX_VALUE, "maxConcurrency");
            // Concurrency 1 runs the page requests one after another, in URL order.
            FlatMap merged = new FlatMap<>(sources,
                    Identity.INSTANCE,
                    1);
            Spec mapper = new Spec();
            int bufferSize = Flowable.bufferSize;
            Checks.verifyPositive(bufferSize, "maxConcurrency");
            Checks.verifyPositive(bufferSize, "bufferSize");
            Flowable flattened;
            if ((Object) merged instanceof ScalarCallable) {
                Object value = ((ScalarCallable) (Object) merged).call();
                if (value == null) {
                    flattened = Empty.INSTANCE;
                } else {
                    flattened = new ScalarMap.Mapped<>(mapper, value);
                }
            } else {
                flattened = new FlatMapSource<>(merged, mapper, bufferSize, bufferSize);
            }

            ObservablePublisher merge = new ObservablePublisher<>(flattened);

            // The next pass reads offsets in whatever state PageMapper has left them.
            merge.subscribe(new NullSafeSink(cd, s));

        }


    }
}
