/*
 * Explains why Wi-Fi Direct printing needs permissions, and when the enable button is pressed it
 * requests the first thing that is missing. On Android 13 and later that is the nearby Wi-Fi
 * devices permission; below 13 it is fine and coarse location, then the device location setting.
 * onCreateView chooses the explanation from the same checks that onClick uses.
 * onRequestPermissionsResult turns a grant into P2P being enabled and the activity finishing. The
 * disable button and permanent refusals report 104 to the listener inherited from
 * CallbackFragment.
 */
package app.printui;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.NEARBY_WIFI_DEVICES;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import org.calnolin.printplugin.PrintServiceUtils;

public class WifiDirectPermissionsFragment extends CallbackFragment implements View.OnClickListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(org.calnolin.printplugin.R.layout.fragment_wifi_direct_permissions, container, false);
        TextView title = v.findViewById(org.calnolin.printplugin.R.id.title_calnolin_permission);
        title.setText(org.calnolin.printplugin.R.string.wifi_direct_printing);

        TextView topView = v.findViewById(org.calnolin.printplugin.R.id.content);
        topView.setText(org.calnolin.printplugin.R.string.wifi_direct_printing_description);

        TextView contentView = v.findViewById(org.calnolin.printplugin.R.id.content_details);
        // On 13 and later the nearby-devices text is always shown. Below that, with fine location
        // denied, the text depends on whether location is also off and whether the release is
        // Android 12 or later. With fine location granted, only a disabled location changes the
        // text, and if both are fine the layout text stays.
        if (PrintServiceUtils.isAndroidTiramisuOrLater()) {
            contentView.setText(getString(org.calnolin.printplugin.R.string.wifi_direct_printing_require_app_near_by_wifi_permissions_android_13));
        } else if (PrintServiceUtils.isFineLocationDeniedOnQ(getContext())) {
            if (PrintServiceUtils.isLocationDisabledOnQ(getContext())) {
                if (PrintServiceUtils.isAndroidSOrLater()) {
                    contentView.setText(getString(org.calnolin.printplugin.R.string.wifi_direct_printing_require_app_location_device_location_permissions_android_12));
                } else {
                    contentView.setText(getString(org.calnolin.printplugin.R.string.wifi_direct_printing_require_app_location_device_location_permissions));
                }
            }
            else {
                if (PrintServiceUtils.isAndroidSOrLater()) {
                    contentView.setText(getString(org.calnolin.printplugin.R.string.wifi_direct_printing_require_location_permission_android_12));
                } else {
                    contentView.setText(getString(org.calnolin.printplugin.R.string.wifi_direct_printing_require_location_permission));
                }
            }
        } else {
            if (PrintServiceUtils.isLocationDisabledOnQ(getContext())) {
                contentView.setText(getString(org.calnolin.printplugin.R.string.wifi_direct_printing_require_device_location_permission));
            }
        }

        // The links in the text are set up with a null listener.
        PrintServiceUtils.setupClickableLinks(contentView, null);

        v.findViewById(org.calnolin.printplugin.R.id.btn_enable).setOnClickListener(this);
        v.findViewById(org.calnolin.printplugin.R.id.btn_disable).setOnClickListener(this);
        return v;
    }

    @Override
    public void onClick(View view) {
        // Only the first missing item is requested, and the result handler moves on from there;
        // when nothing is missing, the activity finishes straight away.
        if (view.getId() == org.calnolin.printplugin.R.id.btn_enable) {
            if (PrintServiceUtils.isAndroidTiramisuOrLater()) {
                if (PrintServiceUtils.isNearbyWifiPermissionDenied(getContext())) {
                    String[] perms = new String[]{NEARBY_WIFI_DEVICES};
                    requestPermissions(perms, 106);
                } else if (getActivity() != null) {
                    getActivity().finish();
                }
            } else if (PrintServiceUtils.isFineLocationDeniedOnQ(getContext())) {
                String[] perms = new String[]{ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION};
                requestPermissions(perms, 102);
            } else if (PrintServiceUtils.isLocationDisabledOnQ(getContext())) {
                // 103 asks for the device location setting; this fragment does not handle its
                // result.
                PrintServiceUtils.requestLocation(getActivity(), 103);
            } else if (getActivity() != null) {
                getActivity().finish();
            }
        } else if (view.getId() == org.calnolin.printplugin.R.id.btn_disable) {
            // The disable button reports 104 without changing the P2P setting here.
            if (listener != null) {
                listener.onResult(104);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A grant enables P2P and closes the screen. On 13 and later, a denial that still allows a
        // rationale requests again. Any other denial disables P2P and reports 104.
        if (requestCode == 106) {
            if (grantResults.length <= 0) {
                return;
            }
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                PrintServiceUtils.setP2pEnabled(getContext(), true);
                Activity activity = getActivity();
                if (activity != null) {
                    activity.finish();
                }
                return;
            }

            if (PrintServiceUtils.isAndroidTiramisuOrLater()) {
                boolean userDeniedForever = true;
                // While the fragment is not added, the rationale check is skipped and the denial
                // counts as permanent.
                if (isAdded()) {
                    userDeniedForever = !shouldShowRequestPermissionRationale(NEARBY_WIFI_DEVICES);
                }
                if (!userDeniedForever) {
                    String[] perms = new String[]{NEARBY_WIFI_DEVICES};
                    requestPermissions(perms, 106);
                    return;
                }
            }

            PrintServiceUtils.setP2pEnabled(getContext(), false);
            if (listener != null) {
                listener.onResult(104);
            }
        } else if (requestCode == 102) {
            if (grantResults.length <= 0) {
                return;
            }

            // A grant enables P2P first, then asks for the location setting if it is off; the
            // activity finishes only when location is already on.
            if (grantResults[0] ==PackageManager.PERMISSION_GRANTED) {
                PrintServiceUtils.setP2pEnabled(getContext(), true);
                if (PrintServiceUtils.isLocationDisabledOnQ(getActivity())) {
                    PrintServiceUtils.requestLocation(getActivity(), 103);
                } else if (getActivity() != null) {
                    getActivity().finish();
                }
            } else {
                boolean userDeniedForever = true;
                if (isAdded()) {
                    userDeniedForever = !shouldShowRequestPermissionRationale(ACCESS_FINE_LOCATION);
                }
                // A permanent denial while coarse location is granted gets one repeat request the
                // first time, and the rationale is recorded as shown. After that, or when coarse
                // is also denied, never-ask is stored and 104 is reported.
                if (userDeniedForever) {
                    int denied = ActivityCompat.checkSelfPermission(requireActivity(), ACCESS_COARSE_LOCATION);
                    if (denied == PackageManager.PERMISSION_GRANTED) {
                        if (!PrintServiceUtils.isLocationRationaleShown(requireActivity())) {
                            PrintServiceUtils.incrementWfdToggleOnCount(requireActivity());
                            PrintServiceUtils.setLocationRationaleShown(requireActivity());
                            if (!PrintServiceUtils.areLocationMessagesEnabled(requireActivity())) {
                                PrintServiceUtils.setLocationMessageAcknowledged(requireActivity());
                            }

                            String[] perms = new String[]{ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION};
                            requestPermissions(perms, 102);
                        } else {
                            PrintServiceUtils.setLocationPermissionNeverAsk(requireActivity());
                            if (this.listener != null) {
                                this.listener.onResult(104);
                            }
                        }
                    } else {
                        PrintServiceUtils.setLocationPermissionNeverAsk(requireActivity());
                        if (this.listener != null) {
                            this.listener.onResult(104);
                        }
                    }
                } else {
                    // A denial that still allows a rationale only records this and reports
                    // nothing, so the screen stays open for another tap.
                    PrintServiceUtils.setLocationRationaleShown(requireActivity());
                }
            }
        }
    }

}
