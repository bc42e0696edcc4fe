package org.calnolin.cloudlibrary.repository;

import android.support.annotation.NonNull;

import org.calnolin.cloudlibrary.network.credentials.Credentials;

/**
 * A structure to wrap Cloud Account data used by {@link CloudRepository}
 * @param <A> Specific credentials type associated to Cloud account
 */
public final class CloudAccount<A extends Credentials> {

    @NonNull
    public String id;

    @NonNull
    public String type;

    @NonNull
    public A credentials;

    @NonNull
    public String accessToken;

    /**
     * Package-private: only code in this package, such as CloudRepository.AccountLookup, can create
     * accounts.
     */
    CloudAccount(@NonNull String id, @NonNull String type, @NonNull A credentials,
        @NonNull String accessToken) {
        this.id = id;
        this.type = type;
        this.credentials = credentials;
        this.accessToken = accessToken;
    }
}
