/*
 * Fits RxJava's flatMap: the list of stored services is turned into a stream.
 */
package mapping;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.functions.Function;

import java.util.List;

import records.SessionInfo;

/**
 * Emits the stored services one by one.
 */
public final class AccountListMapper implements Function<List<SessionInfo>, ObservableSource<SessionInfo>> {
    @Override
    public ObservableSource<SessionInfo> apply(List<SessionInfo> sessions) {
        // An empty list gives a stream that completes without items.
        return Observable.fromIterable(sessions);
    }
}
