/*
 * Immutable holder pairing a stored account payload with the session's account id, account name
 * and token, as built by AccountMapper.
 */
package app.cloud.session;

import accounts.Account;

public final class StoredAccount<A extends Account> {
    public final String accountId;
    public final String accountName;
    public final A payload;
    public final String token;

    public StoredAccount(String accountId, String accountName, A payload, String token) {
        this.accountId = accountId;
        this.accountName = accountName;
        this.payload = payload;
        this.token = token;
    }
}
