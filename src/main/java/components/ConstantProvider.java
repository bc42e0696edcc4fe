/*
 * Provider whose value depends only on kind: kind 0 yields the immutable empty set, and every
 * other kind yields null.
 */
package components;

import com.google.firebase.inject.Provider;

import java.util.Collections;

public final class ConstantProvider implements Provider {
    public final int kind;

    public ConstantProvider(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object get() {
        switch (this.kind) {
            case 0:
                return Collections.emptySet();
            default:
                return null;
        }
    }
}
