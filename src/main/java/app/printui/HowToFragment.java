/*
 * Shows a swipeable walkthrough. The outer fragment inflates a ViewPager with a TabLayout and
 * attaches a HowToPagerAdapter whose page count depends on the IS_FULL_ACTIVITY argument. It also
 * registers a page listener that logs each page to Analytics and acts on certain positions.
 * HowToPageFragment inflates one of four page layouts, chosen by its pageNum argument. Under a
 * right-to-left locale both the pager and each page are rotated 180 degrees on Y, so the swipe
 * order is mirrored while the page content, flipped twice, reads normally.
 */
package app.printui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.d0_2;
import androidx.fragment.app.w_2;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.Locale;

import components.DispatchingCallback;
import app.preferences.PreferencesHelper;
import app.ui2.Callback;
import org.calnolin.printplugin.Analytics;
import org.calnolin.printplugin.HomeActivity;
import org.calnolin.printplugin.CalnolinApplication;
import org.calnolin.printplugin.PrintStatistics;

public class HowToFragment extends Fragment {
    /**
     * Used as the case label for the first page in HowToPageFragment's layout switch.
     */
    public static final int INITIAL_PAGE = 0;

    public final DispatchingCallback listenerHelper = new DispatchingCallback(13, this);

    public Callback callback;

    public ViewPager pager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(org.calnolin.printplugin.R.layout.fragment_how_to, container,
                false);

        pager = layout.findViewById(org.calnolin.printplugin.R.id.view_pager);
        TabLayout tabLayout = layout.findViewById(org.calnolin.printplugin.R.id.tab_layout);
        tabLayout.setupWithViewPager(pager, false);

        HowToPagerAdapter pagerAdapter = new HowToPagerAdapter(G);

        Bundle arguments = this.u;
        // A missing arguments bundle or a missing key both give false, which selects the short
        // three-page flow.
        boolean isFullActivity = arguments != null && arguments.getBoolean("IS_FULL_ACTIVITY", false);
        // Set before setAdapter below, so the adapter's b() already sees the right flag when it
        // reports the page count.
        pagerAdapter.isFullActivity = isFullActivity;

        Locale locale = Locale.getDefault();
        if (TextUtils.getLayoutDirectionFromLocale(locale) == View.LAYOUT_DIRECTION_RTL) {
            // Mirrors the whole pager so swiping runs right to left; each page undoes the flip for
            // its own content.
            pager.setRotationY(180);
        }

        pager.setAdapter(pagerAdapter);

        if (l() != null) {
            // Position 0 is on screen from the start, so its screen is logged here as well as in
            // the listener's case 0.
            Analytics.getInstanceFromApplication(l().getApplication()).logScreen(l(), "screen_howToFirst");
        }
        ViewPager.l_2 pageListener = new ViewPager.l_2() {
            @Override
            public void b(int position) {
                if (l() != null) {
                    CalnolinApplication application = (CalnolinApplication) l().getApplication();
                    // Position 4 only exists in the five-page flow. If setup is not yet complete
                    // there, HomeActivity is started and the current activity is finished.
                    if (position == 4 && !application.isSetupComplete()) {
                        startActivity(new Intent(l(), HomeActivity.class));
                        l().finish();
                    } else if (!isFullActivity && position == 2 && l() != null) {
                        callback = (Callback) l();
                        callback.onLastHowToPageSelected();
                    }

                    // Only positions 0 to 3 have a case, so reaching position 4 logs no screen.
                    switch (position) {
                        case 0:
                            Analytics.getInstanceFromApplication(l().getApplication()).logScreen(l(), "screen_howToFirst");
                            break;
                        case 1:
                            Analytics.getInstanceFromApplication(l().getApplication()).logScreen(l(), "screen_howToSecond");
                            break;
                        case 2:
                            Analytics.getInstanceFromApplication(l().getApplication()).logScreen(l(), "screen_howToThird");
                            break;
                        case 3:
                            Analytics.getInstanceFromApplication(l().getApplication()).logScreen(l(), "screen_howToFourth");
                            break;
                    }
                }
            }
        };
        // Register the page listener in the pager's listener list
        if (pager.i0 == null) {
            pager.i0 = new ArrayList<>();
        }
        pager.i0.add(pageListener);

        return layout;
    }

    public final class HowToPagerAdapter extends d0_2 {

        public boolean isFullActivity;

        public HowToPagerAdapter(w_2 fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public int b() {
            // With isFullActivity set, the pages are indices 0 to 4; otherwise they are 0 to 2.
            return isFullActivity ? 5 : 3;
        }
    }


    public static class HowToPageFragment extends Fragment {

        public int pageNum;

        @Override
        public void C(Bundle savedInstanceState) {
            super.C(savedInstanceState);
            Bundle args = this.u;
            // Without arguments pageNum falls back to 1, so such a page shows the second layout.
            if (null != args)
                pageNum = args.getInt("pageNum");
            else
                pageNum = 1;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View layout = null;
            // A pageNum outside 0 to 3 matches no case, leaves layout null, and null is returned.
            switch (pageNum) {
                case INITIAL_PAGE:
                    layout = inflater.inflate(org.calnolin.printplugin.R.layout.how_to_first_fragment, container,
                            false);

                    TextView devText = layout.findViewById(org.calnolin.printplugin.R.id.develop_text);
                    // Formats the developer credit by inserting the alliance name into the
                    // developed_by string.
                    devText.setText(String.format(w(org.calnolin.printplugin.R.string.developed_by_calnolin), w(org.calnolin.printplugin.R.string.calnolin_alliance)));

                    PrintStatistics.setupClickableLinks(devText, new PrintStatistics.LinkClickListener() {
                        @Override
                        public void onUrlClicked(String url) {
                            // Only the link whose text equals the alliance name opens the intro
                            // page on the website; clicks on any other link do nothing.
                            if (w(org.calnolin.printplugin.R.string.calnolin_alliance).equals(url)) {
                                String help_website = CalnolinApplication.buildUrl(w(org.calnolin.printplugin.R.string.calnolin_website), w(org.calnolin.printplugin.R.string.intro_page_name));
                                Intent siteIntent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(help_website));
                                PrintStatistics.startWebsiteIntent(l(), siteIntent, w(org.calnolin.printplugin.R.string.intro_page_name));
                            }
                        }
                    });

                    break;
                case 1:
                    layout = inflater.inflate(org.calnolin.printplugin.R.layout.how_to_second_fragment, container,
                            false);
                    break;
                case 2:
                    layout = inflater.inflate(org.calnolin.printplugin.R.layout.how_to_third_fragment, container,
                            false);
                    break;
                case 3:
                    // The first-time flag is cleared when this page's view is created. A ViewPager
                    // can create a page before it is shown, so this may happen before the user
                    // actually sees the fourth page.
                    PreferencesHelper.get(l()).edit().putBoolean(w(org.calnolin.printplugin.R.string.calnolin_preference_key__first_time), false).apply();
                    layout = inflater.inflate(org.calnolin.printplugin.R.layout.how_to_fourth_fragment, container,
                            false);
                    break;
            }

            if (layout != null) {
                Locale locale = Locale.getDefault();
                if (TextUtils.getLayoutDirectionFromLocale(locale) == View.LAYOUT_DIRECTION_RTL) {
                    // Cancels the pager's 180-degree rotation for this page's content, so the text
                    // is not shown mirrored.
                    layout.setRotationY(180);
                }
            }
            return layout;
        }
    }

}
