/*
 * Click handler for the printer list's load-more control. It subscribes the presenter's service
 * list observer to a fresh loadServices call on the presenter's scheduler, then shows 15 more
 * rows.
 */
package org.calnolin.printplugin;

import android.view.View;

final class LoadMoreClickListener
        implements View.OnClickListener {
    private final PrivateCloudPrintersActivity.CloudPrinterAdapter adapter;

    LoadMoreClickListener(PrivateCloudPrintersActivity.CloudPrinterAdapter cloudPrinterAdapter) {
        this.adapter = cloudPrinterAdapter;
    }

    @Override
    public final void onClick(View view) {
        PrivateCloudPrintersActivity.CloudPrinterAdapter cloudPrinterAdapter = this.adapter;
        cloudPrinterAdapter.activity.presenter.serviceRepository.loadServices().b(a.a.g.a_2.a()).a(cloudPrinterAdapter.activity.presenter.scheduler).a(cloudPrinterAdapter.activity.presenter.serviceListObserver);
        // The count is raised right after subscribing, for example from 30 to 45, and
        // notifyDataSetChanged redraws the list with it.
        cloudPrinterAdapter.visibleCount += 15;
        cloudPrinterAdapter.notifyDataSetChanged();
    }
}
