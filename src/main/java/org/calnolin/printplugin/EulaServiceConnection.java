/*
 * Ignores both connection callbacks, so binding through it keeps the print service bound without
 * using its binder.
 */
package org.calnolin.printplugin;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

public final class EulaServiceConnection implements ServiceConnection {

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {}

    @Override
    public void onServiceDisconnected(ComponentName name) {}
}
