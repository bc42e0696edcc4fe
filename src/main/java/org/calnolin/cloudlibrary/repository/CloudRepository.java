package org.calnolin.cloudlibrary.repository;

import a.a.d.f;
import a.a.e.c.c;
import a.a.e.e.e.e;
import a.a.l;
import a.a.r;

import android.content.Context;
import android.support.annotation.NonNull;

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
import org.calnolin.cloudlibrary.storage.AppDatabase;

/**
 * Represents a repository that wraps access to persisted data and allows access to that data to be
 * decoupled from its source.
 */
public final class CloudRepository {

    private static CloudRepository instance;

    final Context context;
    public final AppDatabase database;

    private CloudRepository(Context context) {
        this.context = context;
        this.database = AppDatabase.getInstance(context);
    }

    public static CloudRepository getInstance(@NonNull Context context) {
        if (instance == null) {
            // The application context is kept; the first caller's context serves for the life of
            // the process, and later context arguments are ignored.
            instance = new CloudRepository(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Requests the service list, wraps each listed service and sets its OAuth client ID.
     */
    public final l<CloudService> loadAccount(@NonNull String accountId) {
        OAuthHelper helper = new OAuthHelper(context);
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
                    // Every service gets the same client ID from resources, overwriting any parsed
                    // one. Each service must carry OAuthInfo auth, or this dereference fails.
                    service.getAuth(OAuthInfo.class).clientId =
                        context.getResources().getString(R.string.client_id_printeron_custom_service);
                    return service;
                }
            });
    }
}
