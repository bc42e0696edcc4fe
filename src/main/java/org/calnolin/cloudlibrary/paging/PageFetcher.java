package org.calnolin.cloudlibrary.paging;

import a.a.d.e;
import a.a.d.f;
import a.a.d.h;
import a.a.e.e.c.g;
import a.a.e.e.c.j;
import a.a.g_2;
import a.a.i;
import a.a.l;
import a.a.m;
import a.a.n;
import a.a.p;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;
import org.calnolin.cloudlibrary.model.printer.CloudPrinterInfo;
import org.calnolin.cloudlibrary.model.printer.PrinterPage;
import org.calnolin.cloudlibrary.network.JsonRequest;

/**
 * Fetches paginated data from cloud discovery services.
 */
public final class PageFetcher {

    final PageLoader loader;

    /**
     * Holds resulting items from fetched pages.
     */
    BlockingQueue<CloudPrinterInfo> queue;

    /**
     * Maximum number of items emitted by a single observation.
     */
    final int maxItems;

    a.a.b.a_2 subscriptions;

    private boolean active;
    private List<String> urls = new ArrayList<>();
    private final List<QueryParam> params = new ArrayList<>();
    private Map<String, String> headers = new HashMap<>();
    private Context context;
    private boolean configured = false;

    /**
     * Size of BlockingQueue that holds results.
     */
    private final int queueCapacity;

    /**
     * Creates PageFetcher.
     * @param context Context of Application
     * @param pageSize Number of items to fetch in a single page
     * @param queueCapacity Capacity of BlockingQueue
     */
    public PageFetcher(Context context, int pageSize, int queueCapacity) {
        this.context = context;
        // Fixed at 30 whatever the constructor arguments, so each observeItems subscription emits
        // at most 30 items.
        this.maxItems = 30;
        this.queueCapacity = queueCapacity;

        // Bounded: once it holds queueCapacity items, the loading subscriber blocks in put until a
        // drain removes some.
        queue = new ArrayBlockingQueue<>(queueCapacity);
        loader = new PageLoader(context, pageSize);
    }

    /**
     * Configures PageFetcher to load paged items from Cloud Service.
     * @param serviceUris URIs of Cloud Services
     * @param headers Bearer tokens keyed by request URL
     * @param parameters Query parameters added to every request
     */
    public final synchronized void configure(@NonNull List<String> serviceUris,
        @NonNull Map<String, String> headers, @NonNull List<QueryParam> parameters) {
        // Appends rather than replaces, so calling configure twice without reset repeats URLs and
        // params. subscriptions is created only here, and every drain from observeItems is added
        // to it.
        subscriptions = new a.a.b.a_2();
        configured = true;

        urls.addAll(serviceUris);
        this.headers.putAll(headers);
        this.params.addAll(parameters);
    }

    /**
     * Configures PageFetcher to prepare it for a new search.
     * <pre>
     *     1. Clears list of URLs
     *     2. Clears list of query parameters added to every request
     *     3. Clears map of bearer tokens
     *     4. Disposes any running subscriptions
     *     5. Creates a new BlockingQueue with maximum capacity of queueCapacity if configured.
     * </pre>
     */
    public final synchronized void reset() {
        // Marks that the next observeItems call must start a new load.
        active = true;

        params.clear();
        urls.clear();
        headers.clear();
        if(subscriptions != null) {
            subscriptions.c();
        }

        // Disposes the running load, whose subscription was added to loader.disposables.
        loader.disposables.c();
        loader.stopped = true;

        // A fresh queue is needed, not only a cleared one: a load still running holds the old
        // queue and keeps putting into it, so its items never reach later drains. Clearing first
        // frees a put blocked on a full old queue.
        if (configured) {
            queue.clear();
            queue = new ArrayBlockingQueue<>(queueCapacity);
        }
    }

    /**
     * Returns an {@link l} that emits {@link CloudPrinterInfo} items from cloud service.
     */
    public final synchronized l<CloudPrinterInfo> observeItems() {

        // active is set only by reset, so one load starts per reset; every other call only drains
        // the current queue.
        if (active) {
            final PageLoader loader = this.loader;
            final BlockingQueue<CloudPrinterInfo> queue = this.queue;
            final List<String> urls = this.urls;
            final List<QueryParam> params = this.params;
            final Map<String, String> headers = this.headers;

            loader.stopped = false;
            loader.finished = false;

            // reset clears the shared headers map in place; this copy keeps the running load's
            // tokens.
            final HashMap<String, String> headersCopy = new HashMap<String, String>(headers);
            // Built once here, so later changes to urls or params do not reach this load.
            final List<String> requestUrls = PageLoader.addQueryParams(urls, params);
            // One offset per URL, starting at 0; -1 marks a URL as done.
            final ArrayList<Integer> offsets = new ArrayList<>(Collections.nCopies(requestUrls.size(), 0));

            // Loads one page for each URL.
            // Repeatedly loads pages from all URLs.
            // This loop stops when no URL has a full page left to request.
            l.a(new n<CloudPrinterInfo>() {
                @Override
                public void a(final m<CloudPrinterInfo> emitter) {
                    final a.a.b.a_2 composite = new a.a.b.a_2();

                    while(true) {
                        final List itemSources = new ArrayList<>();
                        for (int i = 0; i < requestUrls.size(); i++) {
                            // A URL is requested again only while all its pages were full. With
                            // pageSize 20, offsets 0, 20 and 40 are requested; a page of 7 leaves
                            // 47, and 47 % 20 is 7, so it stops. A done URL (-1) is skipped
                            // explicitly. pageSize must be positive.
                            if(offsets.get(i) >= 0 && offsets.get(i) % loader.pageSize == 0) {
                                String url = requestUrls.get(i);
                                int offset = offsets.get(i);
                                int limit = loader.pageSize;
                                Uri.Builder builder = Uri.parse(url).buildUpon();
                                builder.appendQueryParameter("offset", Integer.toString(offset));
                                builder.appendQueryParameter("limit", Integer.toString(limit));
                                String pageUrl = builder.build().toString();
                                JsonRequest request = new JsonRequest(loader.context, pageUrl);
                                Map<String, String> requestHeaders = new HashMap<>();
                                // The token is looked up by the URL it was stored under, before
                                // offset and limit were added.
                                if (headersCopy.get(url) != null) {
                                    requestHeaders.put("Authorize", "Bearer " + headersCopy.get(url));
                                }
                                request.headers = requestHeaders;
                                final int index = i;
                                i itemSource = request.execute().m_().a(new f() {
                                    @Override
                                    public Object a(Object response) throws JSONException {
                                        PrinterPage page = new PrinterPage(new JSONObject((String) response));
                                        int pageSize = page.size();
                                        // If page size is zero, stop requesting new pages
                                        if(pageSize == 0) {
                                            offsets.set(index, -1);
                                        } else {
                                            // Advances by the count actually received, so the
                                            // offset stays a multiple of pageSize only after full
                                            // pages.
                                            offsets.set(index, offsets.get(index) + pageSize);

                                        }
                                        return page;
                                    }
                                });
                                // If there is an error, stop requesting new pages
                                e onError = new e() {
                                    @Override
                                    public void a(Object error) {
                                        offsets.set(index, -1);
                                    }
                                };
                                i guardedSource = a.a.f.a_2.a(new g(itemSource, a.a.e.b.a_2.a(),
                                    a.a.e.b.a_2.a(), a.a.e.b.b.a(onError, "onError is null"),
                                    a.a.e.b.a_2.c, a.a.e.b.a_2.c, a.a.e.b.a_2.c));
                                // Completes the page source instead of failing
                                h predicate = a.a.e.b.a_2.b();
                                a.a.e.b.b.a(predicate, "predicate is null");
                                itemSources.add(a.a.f.a_2.a(new a.a.e.e.c.f(guardedSource, predicate)));
                            }
                        }
                        // With every URL done the outer stream completes; this is the only normal
                        // exit from the loop.
                        if(itemSources.size() == 0) {
                            emitter.l_();
                            return;
                        }
                        // Stops building rounds once the downstream has been disposed.
                        if(emitter.b()) {
                            break;
                        }

                        emitter.a(new a.a.d.d() {
                            @Override
                            public void a() {
                                composite.c();
                            }
                        });
                        // Merges all page sources and flattens each page into its items
                        g_2 pages = g_2.a(itemSources);
                        a.a.e.b.b.a(pages, "source is null");
                        a.a.e.b.b.a(Integer.MAX_VALUE, "maxConcurrency");
                        g_2 mergedPages = a.a.f.a_2.a(new a.a.e.e.b.e(pages, j.a(), g_2.a()));
                        f toItems = new f() {
                            @Override
                            public Object a(Object page) {
                                return g_2.a((PrinterPage) page);
                            }
                        };
                        int maxConcurrency = g_2.a();
                        int bufferSize = g_2.a();
                        a.a.e.b.b.a(toItems, "mapper is null");
                        a.a.e.b.b.a(maxConcurrency, "maxConcurrency");
                        a.a.e.b.b.a(bufferSize, "bufferSize");
                        g_2 items;
                        if (mergedPages instanceof a.a.e.c.g) {
                            Object page = ((a.a.e.c.g) mergedPages).call();
                            items = page == null ? a.a.f.a_2.a(a.a.e.e.b.c.b)
                                : a.a.f.a_2.a(new a.a.e.e.b.g.a_2(page, toItems));
                        } else {
                            items = a.a.f.a_2.a(new a.a.e.e.b.d(mergedPages, toItems, maxConcurrency, bufferSize));
                        }
                        a.a.f.a_2.a(new a.a.e.e.d.j(items))
                            .a(new p() {
                                @Override
                                public void h_() {

                                }

                                @Override
                                public void a(a.a.b.b disposable) {
                                    // Each round's subscriptions collect in composite, which the
                                    // callback registered above disposes.
                                    composite.a(disposable);
                                }

                                @Override
                                public void a_(Object item) {
                                    emitter.a((CloudPrinterInfo) item);
                                }

                                @Override
                                public void a(Throwable e) {

                                }
                            });
                    }
                }
            })
            .b(a.a.g.a_2.a())
            .a(new p() {
                @Override
                public void h_() {
                    // Lets the drain loop end once the queue runs empty.
                    loader.finished = true;
                }

                @Override
                public void a(a.a.b.b disposable) {
                    // Kept so reset can dispose this load.
                    loader.disposables.a(disposable);
                }

                @Override
                public void a_(Object item) {
                    try {
                        // Blocks while the queue is full, pausing the load until a drain takes
                        // items. If interrupted, that item is dropped.
                        queue.put((CloudPrinterInfo) item);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                        Thread.currentThread().interrupt();
                    }
                }

                @Override
                public void a(Throwable e) {
                    e.printStackTrace();
                    loader.finished = true;
                }
            });
            // Later calls before the next reset only drain.
            active = false;
        }

        return l.a(new n<CloudPrinterInfo>() {
            @Override
            public void a(m<CloudPrinterInfo> emitter) {
                // Gets items from queue until loading has finished and the queue is empty.
                // Don't return more than maxItems items.
                for (int count = 0; count < maxItems; ) {
                    CloudPrinterInfo printerInfo;
                    try {
                        // The 10 ms timeout bounds how long a disposal or the finished flag goes
                        // unnoticed.
                        printerInfo = queue.poll(10L, TimeUnit.MILLISECONDS);
                    } catch (InterruptedException e) {
                        // The error is delivered only while the emitter is not yet disposed.
                        if(!emitter.b()) {
                            emitter.a(e);
                        }
                        printerInfo = null;
                    }

                    if(printerInfo != null) {
                        emitter.a(printerInfo);
                        count++;
                    } else if(emitter.b() || loader.finished) {
                        break;
                    }
                }
                emitter.l_();
            }
        })
        .a(new e() {
            @Override
            public void a(Object o) {
                a.a.b.b disposable = (a.a.b.b) o;
                // Each drain subscription joins subscriptions, so reset disposes drains too.
                subscriptions.a(disposable);
            }
        });
    }
}
