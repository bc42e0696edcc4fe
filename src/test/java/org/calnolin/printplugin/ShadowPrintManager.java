package org.calnolin.printplugin;

import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintJobId;
import android.print.PrintJobInfo;
import android.print.PrintManager;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

/**
 * The print framework's part for the tests. Robolectric has no print spooler (its PrintManager has
 * no print service and returns null), so print() keeps each job for the test, which lays it out,
 * writes and finishes it as the spooler would; the answer is a PrintJob with its own id.
 */
@Implements(PrintManager.class)
public class ShadowPrintManager {
    /** The jobs handed to print(); a test clears them first (Robolectric runs no resetter here). */
    public static final List<Job> jobs = new CopyOnWriteArrayList<>();

    @RealObject
    private PrintManager realManager;

    @Implementation
    protected PrintJob print(String printJobName, PrintDocumentAdapter documentAdapter, PrintAttributes attributes) {
        PrintJobInfo info = new PrintJobInfo();
        info.setId(new PrintJobId());
        info.setLabel(printJobName);
        info.setAttributes(attributes);
        info.setState(PrintJobInfo.STATE_CREATED);
        jobs.add(new Job(printJobName, documentAdapter, attributes, info.getId()));
        return ReflectionHelpers.callConstructor(PrintJob.class,
                from(PrintJobInfo.class, info), from(PrintManager.class, realManager));
    }

    /** A job handed to print(), driven by the test as the spooler drives it. */
    public static final class Job {
        public final String name;
        public final PrintDocumentAdapter adapter;
        public final PrintAttributes attributes;
        public final PrintJobId id;
        private boolean started;

        Job(String name, PrintDocumentAdapter adapter, PrintAttributes attributes, PrintJobId id) {
            this.name = name;
            this.adapter = adapter;
            this.attributes = attributes;
            this.id = id;
        }

        /** The document's info once the adapter has laid it out for the given attributes. */
        public PrintDocumentInfo layout(PrintAttributes newAttributes) {
            if (!started) {
                started = true;
                adapter.onStart();
            }
            PrintDocumentInfo[] info = new PrintDocumentInfo[1];
            adapter.onLayout(attributes, newAttributes, new CancellationSignal(),
                    new PrintDocumentAdapter.LayoutResultCallback() {
                        @Override
                        public void onLayoutFinished(PrintDocumentInfo documentInfo, boolean changed) {
                            info[0] = documentInfo;
                        }

                        @Override
                        public void onLayoutFailed(CharSequence error) {
                            throw new AssertionError("layout failed: " + error);
                        }
                    }, new Bundle());
            AppHost.idle();
            return info[0];
        }

        /** Writes all pages into the file; the pages the adapter reports written. */
        public PageRange[] write(File out) throws IOException, InterruptedException {
            PageRange[][] written = new PageRange[1][];
            try (ParcelFileDescriptor destination = ParcelFileDescriptor.open(out,
                    ParcelFileDescriptor.MODE_WRITE_ONLY | ParcelFileDescriptor.MODE_CREATE
                            | ParcelFileDescriptor.MODE_TRUNCATE)) {
                adapter.onWrite(new PageRange[] {PageRange.ALL_PAGES}, destination, new CancellationSignal(),
                        new PrintDocumentAdapter.WriteResultCallback() {
                            @Override
                            public void onWriteFinished(PageRange[] pages) {
                                written[0] = pages;
                            }

                            @Override
                            public void onWriteFailed(CharSequence error) {
                                throw new AssertionError("write failed: " + error);
                            }
                        });
                // The adapter may write in the background and answer on the main thread.
                AppHost.await("write", 20000, () -> written[0] != null);
            }
            return written[0];
        }

        public void finish() {
            adapter.onFinish();
            AppHost.idle();
        }
    }
}
