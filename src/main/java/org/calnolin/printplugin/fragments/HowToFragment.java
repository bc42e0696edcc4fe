/*
 * Hosts the tutorial in a ViewPager with tab indicators, and the adapter decides for each position
 * whether to show a tutorial page or the agreement page. The IS_FULL_ACTIVITY argument chooses
 * between a three-position introduction (pages 1 to 3) and a five-position run (pages 0 to 3 plus
 * a final position). For right-to-left locales the pager and each page view are both rotated 180
 * degrees around Y, so page content reads normally while the swipe order is mirrored. Creating
 * page 3 clears the first-time preference, and page 4 becoming visible opens the home screen and
 * finishes the activity.
 */
package org.calnolin.printplugin.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import com.google.android.material.tabs.TabLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Locale;

import org.calnolin.printplugin.Analytics;
import org.calnolin.printplugin.HomeActivity;
import org.calnolin.printplugin.CalnolinApplication;
import org.calnolin.printplugin.PrintServiceUtil2;
import org.calnolin.printplugin.R;

import app.printui.AgreementFragment;

/**
 * Shows the pages of the "How to..." tutorial in a view pager.
 */
public final class HowToFragment extends Fragment {
    private ViewPager viewPager;

    /**
     * Returns whether the default locale is laid out from right to left.
     */
    static boolean isRtl() {
        return (TextUtils.getLayoutDirectionFromLocale(Locale.getDefault())
                == View.LAYOUT_DIRECTION_RTL);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_how_to, container, false);

        viewPager = (ViewPager) view.findViewById(R.id.view_pager);
        TabLayout tabLayout = (TabLayout) view.findViewById(R.id.tab_layout);
        // The true argument makes the tabs refresh when the pager's adapter changes, which lets
        // the adapter be attached further down.
        tabLayout.setupWithViewPager(viewPager, true);

        HowToPagerAdapter pagerAdapter = new HowToPagerAdapter(getFragmentManager());

        // A missing arguments bundle or a missing flag both give the short introduction.
        Bundle args = getArguments();

        // Calculate whether this fragment should display just an introduction or the whole tutorial.
        pagerAdapter.fullActivity = args != null &&
                args.getBoolean("IS_FULL_ACTIVITY", false);

        if (isRtl()) {
            // Mirrors the pager as a whole; each page view gets the same rotation in
            // HowToPageFragment so that its content is flipped back.
            viewPager.setRotationY(180);
        }
        // fullActivity has to be set before this call, because getCount reads it and the pager
        // asks for the count when the adapter is attached.
        viewPager.setAdapter(pagerAdapter);


        return view;
    }

    /**
     * An instance of this class represents a screen detailing a different section of the "How
     * to..." tutorial.
     */
    public static final class HowToPageFragment extends Fragment {

        /**
         * Selects the layout. Pages 0 to 3 inflate a layout, while page 4 inflates nothing and
         * only triggers navigation in setUserVisibleHint.
         */
        private int pageNumber;

        /**
         * Returns a {@link HowToPageFragment} instance that will display the information for the
         * indicated page number.
         */
        public static HowToPageFragment newInstance(int pageNum) {
            HowToPageFragment fragment = new HowToPageFragment();
            Bundle args = new Bundle();
            args.putInt("pageNum", pageNum);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Without arguments the page defaults to 1, which is the second layout.
            pageNumber = getArguments() != null ?
                    getArguments().getInt("pageNum")
                    : 1;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View v = null;

            // In short mode each position is shifted up by one, so position 0 shows page 1 and the
            // first layout is never shown.
            switch (pageNumber) {
                case 0:
                    v = inflater.inflate(R.layout.how_to_first_fragment, container, false);
                    TextView developText = ((TextView) v.findViewById(R.id.develop_text));
                    // Fills the placeholder with the alliance name; the callback below compares
                    // the clicked text with that same string, so the two must stay identical.
                    developText.setText(String.format(getString(R.string.developed_by_calnolin),
                            getString(R.string.calnolin_alliance)));
                    PrintServiceUtil2.linkifyUrls(developText, new PrintServiceUtil2.UrlCallback() {
                        @Override
                        public void onUrlClick(String linkText) {
                            if (getString(R.string.calnolin_alliance).equals(linkText)) {
                                String url = CalnolinApplication.buildUrl(getString(R.string.calnolin_website),
                                        getString(R.string.intro_page_name));
                                Intent browserIntent = new Intent(Intent.ACTION_VIEW).setData(
                                        Uri.parse(url));
                                PrintServiceUtil2.startActivitySafely(browserIntent, getActivity());
                            }
                        }
                    });
                    Analytics.getInstance(getActivity().getApplication()).logScreen(getActivity(), "howToFirstFragment");
                    break;
                case 1:
                    Analytics.getInstance(getActivity().getApplication()).logScreen(getActivity(), "howToSecondFragment");
                    v = inflater.inflate(R.layout.how_to_second_fragment, container, false);
                    break;
                case 2:
                    Analytics.getInstance(getActivity().getApplication()).logScreen(getActivity(), "howToThirdFragment");
                    v = inflater.inflate(R.layout.how_to_third_fragment, container, false);
                    break;
                case 3:
                    Analytics.getInstance(getActivity().getApplication()).logScreen(getActivity(), "howToFourthFragment");
                    // Showing the fourth layout records that the tutorial has been seen, and apply
                    // writes the change in the background. A ViewPager creates neighbouring pages
                    // ahead of time, so this can run before the user actually swipes to this page.
                    PreferenceManager.getDefaultSharedPreferences(getActivity())
                            .edit()
                            .putBoolean(getString(R.string.calnolin_preference_key__first_time), false)
                            .apply();
                    v = inflater.inflate(R.layout.how_to_fourth_fragment, container, false);
                    break;
                // Page 4 ends up here and returns a null view; its only job is the navigation in
                // setUserVisibleHint.
                default:
                    // Do nothing.
                    break;
            }
            if (v != null && isRtl()) {
                v.setRotationY(180);
            }
            return v;
        }

        @Override
        public void setUserVisibleHint(boolean isVisibleToUser) {
            super.setUserVisibleHint(isVisibleToUser);
            // FragmentStatePagerAdapter reports the current page through this hint, so page 4
            // becoming current means the user has swiped past the last tutorial layout. Page 4
            // only exists in full mode when no agreement is pending.
            if (isVisibleToUser && pageNumber == 4) {
                //After showing the tutorial, launch the app home screen.
                startActivity(new Intent(getActivity(), HomeActivity.class));
                getActivity().finish();
            }
        }
    }

    /**
     * Supplies the tutorial pages and, when the EULA still has to be shown, the EULA page.
     */
    public final class HowToPagerAdapter extends FragmentStatePagerAdapter {
        boolean fullActivity;

        public HowToPagerAdapter(FragmentManager supportFragmentManager) {
            super(supportFragmentManager);
        }

        @Override
        public int getCount() {
            // Full mode has pages 0 to 3 plus a fifth position that is either the agreement or
            // page 4; short mode has three positions.
            return fullActivity ? 5 : 3;
        }

        @Override
        public Fragment getItem(int position) {
            final CalnolinApplication application = (CalnolinApplication) getActivity().getApplication();
            Fragment fragment;
            // Position 4 only occurs in full mode. If the EULA is still pending it shows
            // AgreementFragment, which receives the home intent to open next and the RTL flag for
            // its own rotation; otherwise it becomes page 4.
            if (position == 4 && application.shouldShowEula()) {
                Bundle args = new Bundle();
                args.putParcelable("next_intent_key",
                        new Intent(getActivity(), HomeActivity.class));
                args.putBoolean("rotate_view", isRtl());
                fragment = new AgreementFragment();
                fragment.setArguments(args);
            } else {
                // Example: in short mode, position 2 maps to page 3, so the last introduction page
                // also clears the first-time preference.
                fragment = fullActivity
                        ? HowToPageFragment.newInstance(position)
                        : HowToPageFragment.newInstance(position + 1);
            }
            return fragment;
        }
    }
}
