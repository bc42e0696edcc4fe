package app.cloud.session;

import reactive.SingleOnSubscribe;
import single.EmittingSingle;

public final class LoadFlagAction implements SingleOnSubscribe<Boolean> {
    public final CloudRepository repository;
    public final String key;

    public LoadFlagAction(CloudRepository repository, String key) {
        this.repository = repository;
        this.key = key;
    }

    @Override
    public final void subscribe(EmittingSingle.Emitter emitter) {
        // Emits whether customServiceDao holds an entry for key.
        Boolean exists = this.repository.database.customServiceDao().contains(this.key);
        emitter.onSuccess(exists);
    }
}
