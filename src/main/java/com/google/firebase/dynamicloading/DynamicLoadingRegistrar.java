/*
 * Supplies Firebase with a two-element component list. The first element is built for a6.c_2 from
 * Context.class and a.class, a setting of 1 and a b_2(0) object; the second pairs "fire-dyn-mod"
 * with its version string.
 */
package com.google.firebase.dynamicloading;

import a6.a;
import a6.b_2;

import android.content.Context;

import com.google.firebase.components.ComponentRegistrar;

import components.c_2;
import components.l_2;

import java.util.Arrays;
import java.util.List;

import n6.f_2;

public class DynamicLoadingRegistrar implements ComponentRegistrar {
    @Override
    public final List<c_2<?>> getComponents() {
        c_2<?>[] components = new c_2<?>[2];
        c_2.a builder = c_2.a(a6.c_2.class);
        builder.a(new l_2(1, 0, Context.class));
        builder.a(new l_2(1, 0, a.class));
        builder.c(1);
        builder.e = new b_2(0);
        components[0] = builder.b();
        components[1] = f_2.a("fire-dyn-mod", "16.0.0-beta03");
        return Arrays.asList(components);
    }
}
