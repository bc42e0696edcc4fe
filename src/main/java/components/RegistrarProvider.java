/*
 * Provider that hands back the ComponentRegistrar it was built with, the same instance on every
 * get call.
 */
package components;

import com.google.firebase.components.ComponentRegistrar;
import com.google.firebase.inject.Provider;

public final class RegistrarProvider implements Provider {
    public final ComponentRegistrar registrar;

    public RegistrarProvider(ComponentRegistrar registrar) {
        this.registrar = registrar;
    }

    @Override
    public final Object get() {
        return this.registrar;
    }
}
