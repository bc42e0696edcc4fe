/*
 * Shows the Wi-Fi Direct information screen. Creating its view turns P2P off through
 * PrintServiceUtils.setP2pEnabled, and the OK button finishes the host activity.
 */
package app.printui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.calnolin.printplugin.PrintServiceUtils;

/**
 * Shows the info that the user needs to configure Wi-Fi Direct settings.
 */
public class WifiDirectTurnOnFragment extends CallbackFragment {

    public static final int DEFAULT_VALUE = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(org.calnolin.printplugin.R.layout.fragment_wifi_direct_turn_on_info, container, false);
        TextView title = v.findViewById(org.calnolin.printplugin.R.id.title_calnolin_permission);
        title.setText(org.calnolin.printplugin.R.string.wifi_direct_printing);

        // This runs each time the view is created, before the user presses anything, so P2P is off
        // whenever this screen is first shown.
        PrintServiceUtils.setP2pEnabled(getContext(), false);

        v.findViewById(org.calnolin.printplugin.R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getActivity returns null once the fragment is detached, and then the click is
                // ignored.
                if (getActivity() != null) {
                    getActivity().finish();
                }
            }
        });
        return v;
    }
}
