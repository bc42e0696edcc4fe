package network;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.concurrent.Callable;

/**
 * Resolves a host name for a caller that waits with a time limit. The address found is also put
 * into holder[0]. Mode 1 takes the first IPv4 address, any other mode the first address.
 */
public final class HostResolveCallable implements Callable<String> {
    public final InetAddress[] holder;
    public final int mode;
    public final String host;

    public HostResolveCallable(InetAddress[] holder, int mode, String host) {
        this.holder = holder;
        this.mode = mode;
        this.host = host;
    }

    @Override
    public String call() throws Exception {
        for (InetAddress address : InetAddress.getAllByName(host)) {
            if (mode != 1 || address instanceof Inet4Address) {
                holder[0] = address;
                return address.getHostAddress();
            }
        }
        return null;
    }
}
