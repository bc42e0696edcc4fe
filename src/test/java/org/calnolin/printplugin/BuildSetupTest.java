package org.calnolin.printplugin;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.print.PageRange;

import org.calnolin.printlibrary.PageRangeUtil;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The build's ground: the app's classes run on Robolectric's Android and its resources resolve. */
@RunWith(RobolectricTestRunner.class)
public class BuildSetupTest {
    @Test
    public void projectCodeAndResourcesRun() {
        assertEquals("1,7-9", PageRangeUtil.pageRangesToString(
                new PageRange[] {new PageRange(0, 0), new PageRange(6, 8)}));

        Context context = RuntimeEnvironment.getApplication();
        // The print library's hand-written R keeps its ids; aapt pins the same ids.
        assertEquals("5x7 in", context.getString(org.calnolin.printlibrary.R.string.calnolin_na_5x7in));
        assertEquals("10.0.0.5 - Hall", context.getString(R.string.calnolin_printer_list_second_line, "10.0.0.5", "Hall"));
    }
}
