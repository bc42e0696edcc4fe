package app.cloud.session;

import credentials.AuthResult;
import flatmap.SingleFlatMap;
import functions.Function;
import reactive.SingleSource;
import records.SessionInfo;

/**
 * Maps a session to a lookup of its token record by accountId, which is then turned into a
 * StoredAccount.
 */
public final class AccountLookup implements Function {
    public final CloudRepository repository;
    public final Class modelClass;

    public AccountLookup(CloudRepository repository) {
        this.repository = repository;
        // Fixed to AuthResult; AccountMapper casts each new result through this class.
        this.modelClass = AuthResult.class;
    }

    @Override
    public final Object apply(Object session) {
        SessionInfo sessionInfo = (SessionInfo) session;

        SingleSource authResult$app_release = repository.database.accessTokenDao().findByAccountId(sessionInfo.accountId);
        AccountMapper accountMapper = new AccountMapper(this, sessionInfo);
        Function fn = accountMapper;
        // Only the query source is created here; mapping runs when that source succeeds.
        return new SingleFlatMap(authResult$app_release, fn);
    }
}
