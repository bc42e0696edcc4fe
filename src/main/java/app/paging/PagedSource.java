/*
 * Fetches pages from several URLs in repeated passes and emits every device to one emitter. Each
 * pass builds a request for each URL that may still have pages and flattens each page into
 * devices. PageMapper updates the shared offsets list as pages arrive, and the next pass reads it
 * to choose URLs and offsets. The stream completes when a pass finds no URL left to request.
 */
package app.paging;

import android.net.Uri;

import app.devices.Device;
import app.network.RequestConfig;
import app.network.StringFetcher;
import io.reactivex.Flowable;
import io.reactivex.Maybe;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Single;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Cancellable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class PagedSource implements ObservableOnSubscribe<Device>{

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
    public void subscribe(ObservableEmitter<Device> s) {
        CompositeDisposable cd;
        List<Maybe<Iterable<Device>>> requests;


        while (true) {

            requests = new ArrayList<>();
            // A new composite each pass: setting the next pass's cancellable disposes this one.
            cd = new CompositeDisposable();

            for (int i = 0; i < urls.size(); i++) {

                // Only URLs whose offset is still a multiple of the page size have more pages; a done
                // URL (-1) has none.
                if (offsets.get(i) < 0 || offsets.get(i) % loader.pageSize != 0) {
                    // With page size 20, offsets 0, 20 and 40 are requested again. 35 (a short
                    // last page) and -1 (an empty page or an error) are skipped.
                    continue;
                }

                // The stored URL keeps its own query parameters and gains offset and limit. For
                // example, the third page of size 20 asks for offset 40 and limit 20.
                String url = Uri.parse(urls.get(i))
                        .buildUpon()
                        .appendQueryParameter("offset", Integer.toString(offsets.get(i)))
                        .appendQueryParameter("limit", Integer.toString(loader.pageSize))
                        .build()
                        .toString();
                RequestConfig config = new RequestConfig(loader.context, url);
                HashMap<String, String> params = new HashMap<>();
                // The token is looked up by the URL it was stored under, before offset and limit
                // were added.
                if (headers.get(urls.get(i)) != null) {
                    params.put("Authorize", "Bearer " + headers.get(urls.get(i)));
                }
                config.headers = params;
                Maybe<String> maybe = Single.create(new StringFetcher(config)).toMaybe();
                // One PageMapper maps the page and a second marks the URL done on failure.
                // onErrorComplete then lets a failed request end empty, so the other URLs in the
                // pass still run.
                requests.add(maybe.map(new PageMapper(this, i)).doOnError(new PageMapper(this, i)).onErrorComplete());
            }
            // No request means every URL is finished, so the outer stream completes here.
            if (requests.size() == 0) {
                if (!s.isDisposed()) {
                    s.onComplete();
                }
                return;
            }
            if (s.isDisposed()) {
                break;
            }

            Cancellable cancelled = new DisposableHandle(cd);
            s.setCancellable(cancelled);


            Flowable<Maybe<Iterable<Device>>> sources = Flowable.fromIterable(requests);
            // A concurrency of 1 subscribes to the requests one after another in URL order, so
            // pages arrive grouped by URL.
            Flowable<Iterable<Device>> merged = sources.flatMap(Maybe::toFlowable, 1);
            Flowable<Device> flattened = merged.flatMapIterable(page -> page);

            Observable<Device> merge = Observable.fromPublisher(flattened);

            merge.subscribe(new NullSafeSink(cd, s));

        }


    }
}
