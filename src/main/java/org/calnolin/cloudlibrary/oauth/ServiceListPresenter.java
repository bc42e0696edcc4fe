/*
 * Tracks the stored OAuth accounts and the services resolved for them, and drives a view that
 * lists accounts, selects one and removes one. attachView must come first: it loads every stored
 * account into authResults and shows each one. selectService and removeService accept only ids
 * found in authResults. selectService caches the resolved service and sets currentId, and
 * removeService drops both entries after the account is deleted. reset clears this state and the
 * page fetcher.
 */
package org.calnolin.cloudlibrary.oauth;

import io.reactivex.Completable;
import io.reactivex.Maybe;
import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.Scheduler;
import io.reactivex.SingleObserver;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Predicate;
import io.reactivex.internal.functions.Functions;
import io.reactivex.internal.functions.ObjectHelper;
import io.reactivex.internal.fuseable.FuseToObservable;
import io.reactivex.internal.observers.LambdaObserver;
import io.reactivex.internal.operators.maybe.MaybeToObservable;
import io.reactivex.internal.operators.observable.ObservableDoOnEach;
import io.reactivex.internal.operators.observable.ObservableMap;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.calnolin.cloudlibrary.auth.common.oauth.OAuthResponse;
import org.calnolin.cloudlibrary.contract.ServiceListContract;
import org.calnolin.cloudlibrary.contract.ServiceListContract.ServiceListPresenterForViews.ErrorType;
import org.calnolin.cloudlibrary.info.CloudServiceInfo;
import org.calnolin.cloudlibrary.model.printer.CloudPrinterInfo;
import org.calnolin.cloudlibrary.model.service.CloudService;
import org.calnolin.cloudlibrary.model.service.OAuthInfo;
import org.calnolin.cloudlibrary.paging.PageFetcher;
import org.calnolin.cloudlibrary.paging.QueryParam;
import org.calnolin.cloudlibrary.parse.exception.ServiceParseException;
import org.calnolin.cloudlibrary.repository.CloudAccount;
import org.calnolin.cloudlibrary.repository.CloudRepository;
import org.calnolin.cloudlibrary.repository.CloudRepository.AccountListMapper;
import org.calnolin.cloudlibrary.repository.CloudRepository.AccountLookup;
import org.calnolin.cloudlibrary.repository.CloudRepository.DeleteAccountAction;

public final class ServiceListPresenter
        implements ServiceListContract.ServiceListPresenterForViews {

    @NonNull public final CloudRepository oauthRepository;
    @NonNull public final PageFetcher serviceRepository;
    @NonNull public final Scheduler scheduler;

    /**
     * Id of the selected account. It is set only after its service is resolved, and it is null
     * after reset or once that account is removed.
     */
    @Nullable public String currentId;
    @NonNull public List<QueryParam> errors;
    /**
     * Resolved service per account id. selectService fills it lazily, so selecting the same id a
     * second time skips loading.
     */
    @NonNull public Map<String, CloudService> services;
    /**
     * Every stored account by id, filled by attachView. Its keys decide which ids selectService
     * and removeService accept.
     */
    @NonNull public Map<String, CloudAccount<OAuthResponse>> authResults;
    /**
     * Not set by the constructor, so attachView must run before any callback that reaches the
     * view.
     */
    @NonNull public ServiceListContract.View view;
    /**
     * Shared with ServiceObserver, which reaches it through the presenter.
     */
    @NonNull CompositeDisposable disposables;
    
    /**
     * Passes each printer to showPrinter, then ends with onPrinterSearchComplete or
     * onPrinterSearchFailed.
     */
    public Observer<CloudPrinterInfo> serviceListObserver = new Observer<CloudPrinterInfo>() {
        @Override
        public final void onSubscribe(Disposable d) {
            disposables.a(d);
        }

        @Override
        public final void onError(Throwable e) {
            int error = ErrorType.UNKNOWN_ERROR;
            view.onPrinterSearchFailed();
        }

        @Override
        public final void onNext(CloudPrinterInfo cloudPrinterInfo) {
            view.showPrinter(cloudPrinterInfo);
        }

        @Override
        public final void onComplete() {
            view.onPrinterSearchComplete();
        }
    };

    /**
     * Starts with empty maps and lists and no view; attachView has to follow.
     */
    public ServiceListPresenter(
            @NonNull CloudRepository OAuthRepository,
            @NonNull PageFetcher cloudServiceRepository,
            @NonNull Scheduler ioScheduler) {

        disposables = new CompositeDisposable();

        oauthRepository = OAuthRepository;
        serviceRepository = cloudServiceRepository;
        scheduler = ioScheduler;

        services = new HashMap<>();
        authResults = new HashMap<>();
        errors = new ArrayList<>();
    }

    /**
     * After reset, selectService and removeService throw for every id until attachView loads the
     * accounts again, because authResults is emptied.
     */
    public final void reset() {
        disposables.c();
        serviceRepository.reset();
        currentId = null;
        services.clear();
        authResults.clear();
        errors.clear();
    }

    /**
     * Throws at once for an id not in authResults. Otherwise it deletes the stored account, and
     * the Action below then drops the cached service and the account entry.
     */
    public final void removeService(@NonNull final String uniqueId) {
        if (authResults.get(uniqueId) == null) {
            throw new IllegalArgumentException("unique Id doesn't exist");
        } else {
            Completable.a(new DeleteAccountAction(oauthRepository, uniqueId)).b(Schedulers.a()).a(scheduler).a(new Action() {
                @Override
                public void run() {
                    services.remove(uniqueId);
                    authResults.remove(uniqueId);
                    // Only removing the selected account clears currentId; removing any other
                    // account leaves the selection as it is.
                    if (currentId != null && currentId.equals(uniqueId)) {
                        currentId = null;
                    }
                    view.onServiceRemoved();
                }
            });
        }
    }

    /**
     * A cached service makes the selection immediate. Otherwise the method loads the services for
     * the account's access token, keeps those that authenticate with the account's tokens, and
     * exactly one must remain.
     */
    public final void selectService(final String uniqueId) {
        final CloudAccount<OAuthResponse> oAuthAccount = authResults.get(uniqueId);
        if (oAuthAccount == null) {
            throw new IllegalArgumentException("Service corresponding to this uniqueID does not exist.");
        }

        // Cleared on every selection attempt, including the cached path.
        errors.clear();

        if (services.get(uniqueId) != null) {
            currentId = uniqueId;
            view.onServiceSelected();
        } else {
            oauthRepository.loadServices(oAuthAccount.accessToken)
            .a(new Predicate<CloudService>() {
                // Applies the account's tokens and keeps the service only if it authenticates with them
                @Override
                public boolean test(CloudService service) {
                    if (service.hasAuthentication()) {
                        OAuthInfo serviceOauth = service.getAuthentication(OAuthInfo.class);
                        OAuthResponse accountAuth = (OAuthResponse) oAuthAccount.credentials;

                        // The access token is always replaced. A null refresh token in the account
                        // keeps the service's own refresh token.
                        serviceOauth.accessToken = accountAuth.accessToken;
                        if (accountAuth.refreshToken != null) {
                            serviceOauth.refreshToken = accountAuth.refreshToken;
                        }

                        if (serviceOauth.getStatus() == OAuthInfo.Status.AUTHENTICATED) {
                            return true;
                        }
                    }
                    return false;
                }
            })
            .a()
            .b(Schedulers.a())
            .a(scheduler)
            .a(new SingleObserver<List<CloudService>>() {
                @Override
                public void onSubscribe(Disposable d) {
                    disposables.a(d);
                }

                @Override
                public void onSuccess(List<CloudService> services) {
                    // Zero or several matching services both fail the selection. With exactly one,
                    // it is cached under the id and becomes the current service.
                    if (services.size() == 0) {
                        int error = ErrorType.SERVICE_NOT_SUPPORTED;
                        view.onServiceSelectionFailed();
                    } else if (services.size() > 1) {
                        int error = ErrorType.SERVICE_NOT_SUPPORTED;
                        view.onServiceSelectionFailed();
                    } else {
                        // The parameter named services shadows the field, so the field is reached
                        // through ServiceListPresenter.this.
                        ServiceListPresenter.this.services.put(uniqueId, services.get(0));
                        currentId = uniqueId;
                        view.onServiceSelected();
                    }
                }

                @Override
                public void onError(Throwable throwable) {
                    // Whatever the failure type, the view only receives onServiceSelectionFailed.
                    if (throwable instanceof com.a.a.h) {
                        int error = ErrorType.NETWORK_ERROR;
                    } else if (throwable instanceof com.a.a.p) {
                        int error = ErrorType.SERVER_ERROR;
                    } else if (throwable instanceof com.a.a.q) {
                        int error = ErrorType.SERVER_TIMEOUT;
                    } else if (throwable instanceof ServiceParseException) {
                        int error = ErrorType.SERVICE_PARSE_ERROR;
                    } else {
                        int error = ErrorType.UNKNOWN_ERROR;
                    }
                    view.onServiceSelectionFailed();
                }
            });
        }
    }

    /**
     * Replaces the view, then loads all stored accounts. Each account is put into authResults and
     * passed to showAccount, and onAccountsLoaded runs once the stream completes.
     */
    public final void attachView(@NonNull ServiceListContract.View newView) {
        view = newView;
        CloudRepository repository = oauthRepository;
        if (OAuthResponse.class != OAuthResponse.class) {
            throw new UnsupportedOperationException("Only Oauth Supported");
        }
        // Loads the stored OAuth accounts and reports each of them to the view
        Maybe storedAccounts = repository.database.accountDao().loadAll();
        AccountListMapper accountExpander = new AccountListMapper(repository);
        // A fusable Maybe is converted directly; any other Maybe is wrapped in MaybeToObservable.
        // The result is handed to AccountListMapper.
        Observable accounts = (storedAccounts instanceof FuseToObservable
                ? ((FuseToObservable) storedAccounts).fuseToObservable()
                : RxJavaPlugins.onAssembly(new MaybeToObservable(storedAccounts))).a(accountExpander);
        AccountLookup accountMapper = new AccountLookup(repository, OAuthResponse.class);
        ObjectHelper.requireNonNull(accountMapper, "mapper is null");
        // AccountLookup is built with OAuthResponse.class and maps each account before it reaches
        // the consumer below, which reads it as a CloudAccount with OAuthResponse credentials.
        Observable mappedAccounts = RxJavaPlugins.onAssembly(new ObservableMap(accounts, accountMapper))
                .b(Schedulers.a()).a(scheduler).a(new Consumer<Disposable>() {
                    @Override
                    public final void accept(Disposable d) {
                        disposables.a(d);
                    }
                });
        // The only hook added by ObservableDoOnEach that does work; the next, error and
        // after-terminate hooks come from Functions.
        Action onAccountsLoaded = new Action() {
            @Override
            public void run() {
                view.onAccountsLoaded();
            }
        };
        Consumer ignoredNext = Functions.a();
        Consumer ignoredError = Functions.a();
        Action afterTerminate = Functions.c;
        ObjectHelper.requireNonNull(ignoredNext, "onNext is null");
        ObjectHelper.requireNonNull(ignoredError, "onError is null");
        ObjectHelper.requireNonNull(onAccountsLoaded, "onComplete is null");
        ObjectHelper.requireNonNull(afterTerminate, "onAfterTerminate is null");
        // The completion hook runs when the source completes, which is after every account has
        // passed to onAccount, so onAccountsLoaded follows the last showAccount.
        Observable accountEvents = RxJavaPlugins.onAssembly(
                new ObservableDoOnEach(mappedAccounts, ignoredNext, ignoredError, onAccountsLoaded, afterTerminate));
        Consumer<CloudAccount<OAuthResponse>> onAccount = new Consumer<CloudAccount<OAuthResponse>>() {
            @Override
            public void accept(CloudAccount<OAuthResponse> oAuthCloudAccount) {
                // Keyed by account id, so a later account with the same id replaces the earlier
                // entry.
                ServiceListPresenter.this.authResults.put(oAuthCloudAccount.id, oAuthCloudAccount);
                view.showAccount(new CloudServiceInfo(oAuthCloudAccount.type, oAuthCloudAccount.id, oAuthCloudAccount.credentials));
            }
        };
        Consumer onError = Functions.f;
        Action onComplete = Functions.c;
        Consumer onSubscribe = Functions.a();
        ObjectHelper.requireNonNull(onAccount, "onNext is null");
        ObjectHelper.requireNonNull(onError, "onError is null");
        ObjectHelper.requireNonNull(onComplete, "onComplete is null");
        ObjectHelper.requireNonNull(onSubscribe, "onSubscribe is null");
        accountEvents.a(new LambdaObserver(onAccount, onError, onComplete, onSubscribe));
    }
}
