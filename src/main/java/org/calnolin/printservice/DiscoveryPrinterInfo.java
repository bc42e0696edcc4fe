/*
 * Holds the plain and secure addresses found for one discovered printer and builds the list of
 * addresses to try for it, secure first, deriving the missing one when only one is known.
 */
package org.calnolin.printservice;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;

import org.calnolin.common.PrintServiceUtil;

/**
 * Describe a printer that was found during discovery
 */
public class DiscoveryPrinterInfo {
    @NonNull public final String uuid;
    @Nullable public Uri uri;
    @Nullable public Uri secureUri;

    public DiscoveryPrinterInfo(@NonNull String uuid) {
        this.uuid = uuid;
        uri = null;
        secureUri = null;
    }

    /**
     * Uri values are immutable, so the copy shares them with the original.
     */
    public DiscoveryPrinterInfo(@NonNull DiscoveryPrinterInfo other) {
        this(other.uuid);

        this.secureUri = other.secureUri;
        this.uri = other.uri;
    }

    @NonNull public String getUuid() {
        return uuid;
    }

    @Nullable public Uri getUri() {
        return uri;
    }

    @Nullable public Uri getSecureUri() {
        return secureUri;
    }

    /**
     * Safe {@link #getUri()} & {@link #getSecureUri()} Uri compose list method.
     * If only one of them is known, the other one is derived from it.
     */
    public ArrayList<Uri> getUriCheckList() {
        ArrayList<Uri> check = new ArrayList<>();

        if (secureUri != null) {
            check.add(secureUri);
        }

        if (uri != null) {
            check.add(uri);
        }

        // Exactly one address is known, so the other is built from its host with a fixed port, 443
        // for ipps and 631 for ipp; with none the list stays empty, and with both nothing is
        // derived.
        if (check.size() == 1) {
            if (secureUri == null && uri != null) {
                String ip = PrintServiceUtil.getIp(uri.getAuthority());

                Uri tlsUri = new Uri.Builder()
                        .scheme("ipps")
                        .encodedAuthority(ip + ":443")
                        .path(uri.getPath())
                        .build();
                check.add(tlsUri);

            } else if (uri == null && secureUri != null) {
                String ip = PrintServiceUtil.getIp(secureUri.getAuthority());

                Uri nonsslUri = new Uri.Builder()
                        .scheme("ipp")
                        .encodedAuthority(ip + ":631")
                        .path(secureUri.getPath())
                        .build();
                check.add(nonsslUri);
            }
        }

        // A new list is built on each call, so callers may change it without touching this object.
        return check;
    }

}
