package components;

import callback.ValueProvider;

import com.google.firebase.FirebaseCommonRegistrar;
import com.google.firebase.components.ComponentRegistrar;

/**
 * get() always returns the registrar given to the constructor, with no copy and no lazy creation.
 */
public final class RegistrarProvider implements ValueProvider {
    public final ComponentRegistrar registrar;

    public RegistrarProvider(FirebaseCommonRegistrar registrar) {
        this.registrar = registrar;
    }

    @Override
    public final Object get() {
        return this.registrar;
    }
}
