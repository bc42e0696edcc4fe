/*
 * Keeps one CloudRepository per process, holding the application Context and its AppDatabase.
 * loadAccount fetches a JSON service list over the network and turns each listed entry into a
 * CloudService. The nested classes are callbacks that the rest of the library builds with this
 * repository. Each one reads or writes account and credential rows through the database DAOs, then
 * reports to the emitter it is handed. The database calls run synchronously on whatever thread
 * invokes the callback.
 */
package org.calnolin.cloudlibrary.repository;

import a.a.b_2;
import a.a.d.f;
import a.a.d_2;
import a.a.e.c.c;
import a.a.e.e.e.e;
import a.a.l;
import a.a.r;
import a.a.s;
import a.a.u;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.List;

import net.openid.appauth.g;
import net.openid.appauth.h;
import net.openid.appauth.q;

import org.calnolin.cloudlibrary.R;
import org.calnolin.cloudlibrary.auth.OAuthHelper;
import org.calnolin.cloudlibrary.auth.OAuthHelper$1;
import org.calnolin.cloudlibrary.auth.OAuthHelper$2;
import org.calnolin.cloudlibrary.model.service.CloudService;
import org.calnolin.cloudlibrary.model.service.OAuthInfo;
import org.calnolin.cloudlibrary.model.service.ServiceConfig;
import org.calnolin.cloudlibrary.model.service.ServiceEntry;
import org.calnolin.cloudlibrary.model.service.ServiceList;
import org.calnolin.cloudlibrary.network.JsonRequest;
import org.calnolin.cloudlibrary.network.credentials.Credentials;
import org.calnolin.cloudlibrary.network.credentials.TokenRefreshException;
import org.calnolin.cloudlibrary.network.credentials.stored.StoredCredentials;
import org.calnolin.cloudlibrary.storage.AccountRecord;
import org.calnolin.cloudlibrary.storage.AccountRow;
import org.calnolin.cloudlibrary.storage.AppDatabase;

/**
 * Represents a repository that wraps access to persisted data and allows access to that data to be
 * decoupled from its source.
 */
public final class CloudRepository {

    /**
     * Created on the first getInstance call and reused after that. A later call with another
     * Context gets the same instance and ignores that Context.
     */
    private static CloudRepository instance;

    final Context context;
    public final AppDatabase database;

    private CloudRepository(Context context) {
        this.context = context;
        this.database = AppDatabase.getInstance(context);
    }

    public static CloudRepository getInstance(@NonNull Context context) {
        if (instance == null) {
            // Stores the application context rather than the caller's, so that a short-lived
            // context such as an activity is not held by the static instance.
            instance = new CloudRepository(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Requests the service list, wraps each listed service and sets its OAuth client ID.
     */
    public final l<CloudService> loadAccount(@NonNull String accountId) {
        OAuthHelper helper = new OAuthHelper(context);
        // The accountId string is used directly as the URL of the JSON request.
        r request = new JsonRequest(helper.context, accountId).execute();
        OAuthHelper$2 parser = new OAuthHelper$2(helper, accountId);
        a.a.e.b.b.a(parser, "mapper is null");
        r response = a.a.f.a_2.a(new e(request, parser)).a(new OAuthHelper$1(helper));
        f toServices = new f() {
            @Override
            public final Object a(Object result) {
                return l.a(((ServiceList) result).services);
            }
        };
        // The stream is built in three steps: each parsed ServiceList expands into its services,
        // each ServiceEntry is wrapped in a ServiceConfig, and each ServiceConfig becomes a
        // CloudService.
        return (response instanceof c ? ((c) response).a() : a.a.f.a_2.a(new a.a.e.e.e.i(response)))
            .a(toServices)
            .b(new f() {
                @Override
                public final Object a(Object entry) {
                    ServiceEntry serviceEntry = (ServiceEntry) entry;
                    return new ServiceConfig(serviceEntry);
                }
            })
            .b(new f() {
                @Override
                public final Object a(Object config) {
                    ServiceConfig serviceConfig = (ServiceConfig) config;
                    CloudService service = new CloudService(serviceConfig);
                    // Overwrites the OAuth client ID of every service with the app's resource
                    // string, whatever the service list supplied.
                    service.getAuth(OAuthInfo.class).clientId =
                        context.getResources().getString(R.string.client_id_printeron_custom_service);
                    return service;
                }
            });
    }

    /**
     * Turns an AccountRecord into a CloudAccount by loading the credential row stored under the
     * same id. The id, type and access token come from the record, and the credentials come from
     * the row.
     */
    public static final class AccountLookup implements f {
      final CloudRepository repository;
      
      final Class type;
      
      public AccountLookup(CloudRepository repository, Class type) {
        this.repository = repository;
        this.type = type;
      }
      
      public Object a(Object result) {
        final AccountRecord record = (AccountRecord) result;
        return repository.database.credentialDao().findById(record.id).a(new f() {
              public Object a(Object value) {
                AccountRow row = (AccountRow) value;
                // Class.cast throws ClassCastException when type is not StoredCredentials or one
                // of its supertypes.
                Credentials credentials = (Credentials) type.cast(new StoredCredentials(row.type, row.credentials));
                return new CloudAccount<>(record.id, record.type, credentials, record.accessToken);
              }
            });
      }
    }

    /**
     * Emits whether the account DAO reports a service with this id. The query runs on the calling
     * thread.
     */
    public static final class ServiceExistsCheck implements u<Boolean> {
      final CloudRepository repository;
      
      final String id;
      
      public ServiceExistsCheck(CloudRepository repository, String id) {
        this.repository = repository;
        this.id = id;
      }
      
      public void a(s<Boolean> emitter) {
        boolean exists = repository.database.accountDao().hasService(id);
        emitter.a(Boolean.valueOf(exists));
      }
    }

    public static final class DeleteAccountAction implements d_2 {
      final CloudRepository repository;
      
      final String id;
      
      public DeleteAccountAction(CloudRepository repository, String id) {
        this.repository = repository;
        this.id = id;
      }
      
      /**
       * Deletes the account row first and then the credential row with the same id, and calls j_
       * only after both deletes return.
       */
      public void a(b_2 emitter) {
        repository.database.accountDao().delete(id);
        repository.database.credentialDao().delete(id);
        emitter.j_();
      }
    }

    /**
     * Casts the query result to a raw List and passes it to l.a, which gives one element per
     * stored account.
     */
    public static final class AccountListMapper implements f {
      final CloudRepository repository;
      
      public AccountListMapper(CloudRepository repository) {
        this.repository = repository;
      }
      
      public Object a(Object results) {
        return l.a((List) results);
      }
    }

    public static final class SaveCredentialsAction implements d_2 {
      final CloudRepository repository;
      
      final String id;
      
      final String type;
      
      final String credentials;
      
      public SaveCredentialsAction(CloudRepository repository, String id, String type, String credentials) {
        this.repository = repository;
        this.id = id;
        this.type = type;
        this.credentials = credentials;
      }
      
      public void a(b_2 emitter) {
        // Fetches AppDatabase afresh instead of using repository.database. The row keeps id, type and
        // credentials as given; AccountLookup reads them back by id.
        AppDatabase appDatabase = AppDatabase.getInstance(repository.context);
        AccountRow accountRow = new AccountRow(id, type, credentials);
        appDatabase.credentialDao().insert(accountRow);
        emitter.j_();
      }
    }

    /**
     * Exchanges the stored refresh token for new tokens at the token endpoint in authInfo, using
     * the app's client ID string.
     */
    public static final class TokenExchangeAction implements d_2 {
      final CloudRepository repository;
      
      final OAuthInfo authInfo;
      
      final CloudService account;
      
      public TokenExchangeAction(CloudRepository repository, OAuthInfo authInfo, CloudService account) {
        this.repository = repository;
        this.authInfo = authInfo;
        this.account = account;
      }
      
      public void a(final b_2 emitter) {
        g service = new g(repository.context);
        h configuration = new h(Uri.parse(authInfo.authorizationEndpoint), Uri.parse(authInfo.tokenEndpoint));
        q.a_2 builder = new q.a_2(configuration, repository.context.getResources().getString(R.string.client_id_printeron_custom_service));
        String refreshToken = authInfo.refreshToken;
        // A refresh token that is present is checked by o.a with a "cannot be empty" message. A
        // null token skips the check and is still assigned to the builder.
        if (refreshToken != null)
          net.openid.appauth.o.a(refreshToken, "refresh token cannot be empty if defined"); 
        builder.e = refreshToken;
        service.a(builder.a(), new g.b() {
              public void a(@Nullable net.openid.appauth.r response) {
                if (response != null) {
                  // Both response.c and response.f must be non-null. Otherwise nothing is written
                  // and TokenRefreshException is reported, so the stored tokens stay as they were.
                  if (response.c != null && response.f != null) {
                    // The database is updated before authInfo, keyed by the service id, so the
                    // persisted tokens and the in-memory tokens hold the same pair once j_ is
                    // called.
                    repository.database.credentialDao().updateTokens(account.getId(), response.c, response.f);
                    authInfo.setAccessToken(response.c);
                    authInfo.setRefreshToken(response.f);
                    emitter.j_();
                  } else {
                    emitter.a(new TokenRefreshException());
                  } 
                } else {
                  emitter.a(new TokenRefreshException());
                } 
              }
            });
      }
    }

    /**
     * Stores a new account record made from the service id, the access token in its config entry
     * and the display name given by the caller.
     */
    public static final class SaveAccountAction implements d_2 {
      final CloudRepository repository;
      
      final CloudService account;
      
      final String name;
      
      public SaveAccountAction(CloudRepository repository, CloudService account, String name) {
        this.repository = repository;
        this.account = account;
        this.name = name;
      }
      
      public void a(b_2 emitter) {
        repository.database.accountDao().insert(new AccountRecord(account.getId(), account.config.entry.accessToken, name));
        emitter.j_();
      }
    }

    /**
     * Same pattern as ServiceExistsCheck, except that it asks the account DAO about an account
     * with this id.
     */
    public static final class AccountExistsCheck implements u<Boolean> {
      final CloudRepository repository;
      
      final String id;
      
      public AccountExistsCheck(CloudRepository repository, String id) {
        this.repository = repository;
        this.id = id;
      }
      
      public void a(s<Boolean> emitter) {
        boolean exists = repository.database.accountDao().hasAccount(id);
        emitter.a(Boolean.valueOf(exists));
      }
    }
}
