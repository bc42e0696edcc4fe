/*
 * Maps one stored account record, plus the session captured at construction, into a StoredAccount.
 * The record's name and value become an AuthResult, cast through the lookup's modelClass, and the
 * session supplies the id, name and token.
 */
package app.cloud.session;

import accounts.Account;
import auth.token.AuthResult;
import io.reactivex.functions.Function;
import records.AccountRecord;
import records.SessionInfo;

public final class AccountMapper implements Function {
    public final AccountLookup classFactory;
    public final SessionInfo sessionInfo;

    public AccountMapper(AccountLookup classFactory, SessionInfo sessionInfo) {
        this.classFactory = classFactory;
        this.sessionInfo = sessionInfo;
    }

    @Override
    public final Object apply(Object record) {
        AccountRecord rec = (AccountRecord) record;
        Account account = (Account) classFactory.modelClass.cast(new AuthResult(rec.name, rec.value));
        return new StoredAccount<>(sessionInfo.accountId, sessionInfo.accountName, account, sessionInfo.token);
    }
}
