package org.calnolin.cloudlibrary.paging;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.VisibleForTesting;

import java.util.ArrayList;
import java.util.List;

/**
 * Handles fetching paginated data from cloud service.
 */
@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
final class PageLoader {

    final Context context;
    final int pageSize;
    final a.a.b.a_2 disposables = new a.a.b.a_2();

    /**
     * Volatile because PageFetcher's drain loop reads it while the loading subscriber sets it,
     * possibly on another thread.
     */
    volatile boolean finished;
    boolean stopped;

    PageLoader(@NonNull Context context, int pageSize) {
        this.context = context;
        this.pageSize = pageSize;
    }

    /**
     * Adds query paramers to urls.
     * @param urls URLs to which parameters should be added
     * @param params Parameters to add to URLs
     * @return List of URLs with query parameters added
     */
    static List<String> addQueryParams(List<String> urls, List<QueryParam> params) {
        List<String> updatedUrls = new ArrayList<>();
        for (String url : urls) {
            Uri.Builder builder = Uri.parse(url).buildUpon();
            for (int i = 0; i < params.size(); i++) {
                builder.appendQueryParameter(params.get(i).name, params.get(i).value);
            }
            updatedUrls.add(builder.toString());
        }
        return updatedUrls;
    }
}
