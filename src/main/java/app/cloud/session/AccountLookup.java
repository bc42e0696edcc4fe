/*
 * Turns a stored session into its saved account. apply looks up the access-token rows for the
 * session's account id. It then maps that lookup through an AccountMapper, which carries this
 * lookup's modelClass and the session fields.
 */
package app.cloud.session;

import auth.token.AuthResult;
import io.reactivex.Single;
import io.reactivex.functions.Function;
import records.SessionInfo;

public final class AccountLookup implements Function {
    public final CloudRepository repository;
    public final Class modelClass;

    public AccountLookup(CloudRepository repository) {
        this.repository = repository;
        this.modelClass = AuthResult.class;
    }

    @Override
    public final Object apply(Object session) {
        SessionInfo sessionInfo = (SessionInfo) session;

        Single authResult$app_release = repository.database.accessTokenDao().findByAccountId(sessionInfo.accountId);
        AccountMapper accountMapper = new AccountMapper(this, sessionInfo);
        Function fn = accountMapper;
        return authResult$app_release.map(fn);
    }
}
