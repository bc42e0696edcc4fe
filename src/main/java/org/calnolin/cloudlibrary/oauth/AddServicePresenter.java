/*
 * Validates a new service's name and URL, checks that neither is already stored, loads the
 * services offered at the URL, and asks the view to run OAuth for the single match. Once the view
 * returns the OAuth result, it stores the account and its tokens. addService and
 * handleAuthResponse share the selected holder. addService clears it and sets it only when exactly
 * one service is found, and handleAuthResponse throws while it is null, so the view must call
 * handleAuthResponse only after performOAuth. Outcomes reach the view as ErrorType codes or as an
 * OAuthConfig.
 */
package org.calnolin.cloudlibrary.oauth;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.a.a.p;

import io.reactivex.Completable;
import io.reactivex.Flowable;
import io.reactivex.MaybeObserver;
import io.reactivex.Scheduler;
import io.reactivex.Single;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Predicate;
import io.reactivex.internal.functions.ObjectHelper;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import java.util.Arrays;
import java.util.List;

import org.calnolin.cloudlibrary.auth.common.AuthResponse;
import org.calnolin.cloudlibrary.auth.common.oauth.OAuthConfig;
import org.calnolin.cloudlibrary.auth.common.oauth.OAuthResponse;
import org.calnolin.cloudlibrary.auth.common.openid.OpenIdResponse;
import org.calnolin.cloudlibrary.contract.AddServiceContract;
import org.calnolin.cloudlibrary.contract.AddServiceContract.Presenter.ErrorType;
import org.calnolin.cloudlibrary.model.service.CloudService;
import org.calnolin.cloudlibrary.model.service.OAuthInfo;
import org.calnolin.cloudlibrary.parse.exception.ServiceParseException;
import org.calnolin.cloudlibrary.repository.CloudRepository;
import org.calnolin.cloudlibrary.repository.CloudRepository.AccountExistsCheck;
import org.calnolin.cloudlibrary.repository.CloudRepository.SaveAccountAction;
import org.calnolin.cloudlibrary.repository.CloudRepository.SaveCredentialsAction;
import org.calnolin.cloudlibrary.repository.CloudRepository.ServiceExistsCheck;

import timber.log.Timber;

public final class AddServicePresenter
        implements AddServiceContract.Presenter {

    @NonNull final CloudRepository repository;
    @NonNull final AddServiceContract.View view;
    @NonNull final Scheduler scheduler;
    /**
     * Service chosen by the latest successful addService, together with the name the user gave it.
     * It is null at start, after reset, and while a new addService is still running.
     */
    @Nullable ServiceHolder selected;
    @NonNull CompositeDisposable disposables = new CompositeDisposable();

    /**
     * Only stores its collaborators; no work starts until addService is called.
     */
    public AddServicePresenter(
            @NonNull AddServiceContract.View addServiceView,
            @NonNull CloudRepository cloudRepository,
            @NonNull Scheduler ioScheduler) {

        view = addServiceView;
        repository = cloudRepository;
        scheduler = ioScheduler;
    }

    /**
     * Forgets the selection, so handleAuthResponse throws until addService finds a service again.
     * Queries already running are not stopped and may set it again.
     */
    @Override
    public final void reset() {

        selected = null;
    }

    /**
     * Checks the URL before the name, so a call with both empty reports only EMPTY_URL. With both
     * filled in, the method starts the asynchronous checks and returns at once.
     */
    @Override
    public final void addService(@NonNull final String serviceUniqueId, @NonNull final String cloudServiceUrl) {

        if (cloudServiceUrl.length() == 0) {
            view.showError(ErrorType.EMPTY_URL);
        } else if (serviceUniqueId.length() == 0) {
            view.showError(ErrorType.EMPTY_NAME);
        } else {
            // Cleared before the checks so that, until this attempt finds exactly one service,
            // handleAuthResponse throws instead of saving an earlier choice.
            selected = null;

            // Each check emits true when the name or the URL is already in use
            Single[] uniquenessChecks = new Single[2];
            uniquenessChecks[0] = Single.a(new AccountExistsCheck(repository, serviceUniqueId)).b(Schedulers.a()).a(scheduler).a(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean exists) {
                        if (exists) {
                            view.showError(ErrorType.NAME_ALREADY_EXISTS);
                        }
                    }
                });
            uniquenessChecks[1] = Single.a(new ServiceExistsCheck(repository, cloudServiceUrl)).b(Schedulers.a()).a(scheduler).a(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean exists) {
                        if (exists) {
                            view.showError(ErrorType.URL_ALREADY_EXISTS);
                        }
                    }
                });

            Flowable checks = Flowable.a(Arrays.asList(uniquenessChecks));

            ObjectHelper.requireNonNull(checks, "sources is null");
            Flowable mergedChecks = RxJavaPlugins.onAssembly(
                    new a.a.e.e.b.e(checks, a.a.e.e.e.d.a_2.INSTANCE, Flowable.a()));
            // Negates each check result: false (not in use) tests true, true (already taken) tests
            // false.
            Predicate<Boolean> isUnique = new Predicate<Boolean>() {
                @Override
                public boolean test(Boolean exists) {
                    return !exists;
                }
            };
            ObjectHelper.requireNonNull(isUnique, "predicate is null");
            Single allUnique = RxJavaPlugins.onAssembly(new a.a.e.e.b.b(mergedChecks, isUnique));
            // The mapper turns the combined uniqueness result into the service query. A false
            // result yields an empty Maybe, so onSuccess does not run and only the check consumers
            // above report the conflict.
            ServiceFilterMapper mapper = new ServiceFilterMapper(this, cloudServiceUrl);
            ObjectHelper.requireNonNull(mapper, "mapper is null");
            RxJavaPlugins.onAssembly(new a.a.e.e.e.c(allUnique, mapper)).a(new MaybeObserver<List<CloudService>>() {
                @Override
                public void onSubscribe(Disposable d) {
                    disposables.a(d);
                }

                @Override
                public void onSuccess(List<CloudService> services) {
                    // Zero matches and several matches both count as unsupported. Only exactly one
                    // authenticated service can be used, because the OAuth config is built from
                    // one service's endpoints.
                    if (services.size() == 0) {
                        view.showError(ErrorType.SERVICE_NOT_SUPPORTED);
                    } else if (services.size() > 1) {
                        view.showError(ErrorType.SERVICE_NOT_SUPPORTED);
                    } else {
                        // Stored before performOAuth so that handleAuthResponse can find both the
                        // service and its name when the view returns the result.
                        selected = new ServiceHolder(services.get(0), serviceUniqueId);
                        OAuthInfo oauth = selected.service.getAuthentication(OAuthInfo.class);
                        // Authorization URL, token URL and scope come from the service's OAuth
                        // description; flowType keeps whatever value the builder gave it.
                        OAuthConfig.Builder builder =
                                new OAuthConfig.Builder(oauth.authorizationUrl);
                        builder.config.tokenUrl = oauth.tokenUrl;
                        builder.config.scope = oauth.scope;
                        // flow type 2 is the authorization code flow, which needs a token URL
                        if (builder.config.flowType == 2 && builder.config.tokenUrl == null) {
                            throw new IllegalStateException("Token URL need to be set for Auth code flow");
                        }
                        OAuthConfig config = builder.config;

                        view.performOAuth(config);
                    }
                }

                @Override
                public void onError(Throwable throwable) {
                    // Failures map to ErrorType codes in the order tested. Only a throwable
                    // matching none of the four types is also logged.
                    if (throwable instanceof com.a.a.h) {
                        view.showError(ErrorType.NETWORK_ERROR);
                    } else if (throwable instanceof p) {
                        view.showError(ErrorType.SERVER_ERROR);
                    } else if (throwable instanceof com.a.a.q) {
                        view.showError(ErrorType.SERVER_TIMEOUT);
                    } else if (throwable instanceof ServiceParseException) {
                        view.showError(ErrorType.SERVICE_PARSE_ERROR);
                    } else {
                        view.showError(ErrorType.UNKNOWN_ERROR);
                        Timber.w(throwable, "Unknown Exception Raised");
                    }
                }

                // Reached when the mapper returned an empty Maybe because a name or URL was taken;
                // the check consumers have already shown that error.
                @Override
                public void onComplete() {
                }
            });
        }
    }

    /**
     * Requires a prior addService that found a service. OpenId responses and any other
     * AuthResponse type throw UnsupportedOperationException.
     */
    @Override
    public final void handleAuthResponse(@NonNull AuthResponse authResponse) {
        if (selected == null) {
            throw new IllegalStateException("Don't call this unless view asked you to perform an OAuth");
        } else if (authResponse instanceof OAuthResponse) {
            OAuthResponse oauthResponse = ((OAuthResponse) authResponse);
            OAuthInfo oauth = selected.service.getAuthentication(OAuthInfo.class);

            // The tokens go onto the selected service before the status check below, so that check
            // sees the tokens from this response.
            oauth.setAccessToken(oauthResponse.accessToken);
            oauth.setRefreshToken(oauthResponse.refreshToken);

            String uniqueId = selected.uniqueId;
            CloudService service = selected.service;
            OAuthInfo serviceOauth = service.getAuthentication(OAuthInfo.class);
            // If the service is still not AUTHENTICATED after taking the tokens, the method throws
            // IllegalArgumentException and neither save task is built.
            if (serviceOauth.getStatus() != OAuthInfo.Status.AUTHENTICATED) {
                throw new IllegalArgumentException("Service must provide an OAuth with Status as AUTHENTICATED");
            }
            // Two separate tasks save the account under the chosen name and the tokens under the
            // service id. They are combined into one Completable, and nothing from it is reported
            // to the view.
            Completable[] saveTasks = new Completable[2];
            saveTasks[0] = Completable.a(new SaveAccountAction(repository, service, uniqueId));
            saveTasks[1] = Completable.a(new SaveCredentialsAction(repository, service.getId(),
                    serviceOauth.accessToken, serviceOauth.refreshToken));
            List<Completable> sources = Arrays.asList(saveTasks);
            ObjectHelper.requireNonNull(sources, "sources is null");
            RxJavaPlugins.onAssembly(new a.a.e.e.a.a_2(sources))
                    .b(Schedulers.a()).a(scheduler).a();
        } else if (authResponse instanceof OpenIdResponse) {
            throw new UnsupportedOperationException("OpenId response not supported.");
        } else {
            throw new UnsupportedOperationException("This type of AuthResponse not supported.");
        }
    }

    /**
     * Pairs the chosen service with the user's name for it, so both survive from addService to
     * handleAuthResponse.
     */
    private final class ServiceHolder {

        @NonNull CloudService service;
        @NonNull String uniqueId;

        ServiceHolder(
                @NonNull final CloudService oauthCloudService,
                @NonNull final String serviceUniqueId) {

            service = oauthCloudService;
            uniqueId = serviceUniqueId;
        }
    }
}
