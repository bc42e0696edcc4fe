/*
 * The behaviour depends on kind, and each method casts payload to the type it needs. a() takes one
 * of two paths: kind 3 copies a content-provider query into a key/value map, and any other kind
 * parses a hermetic overrides file into per-namespace flag maps, but only on eng or userdebug
 * builds signed with dev or test keys. b() applies defaultErrorCode attributes and then registers
 * a split-install-error handler. c() through h() expose File fields of a g_2 payload, and
 * shouldLogDebug and notifyListeners read j4_2 and Set payloads. Each method must be paired with a
 * kind whose payload has the matching type, or its cast throws ClassCastException.
 */
package app.network;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.StrictMode;
import android.text.TextUtils;
import android.util.Log;

import c5.k_2;

import com.google.android.gms.internal.measurement.c4_2;
import com.google.android.gms.internal.measurement.k4_2;
import com.google.android.gms.internal.measurement.m4_2;
import com.google.android.gms.internal.measurement.n4_2;
import com.google.android.gms.internal.measurement.o4_2;
import com.google.android.gms.internal.measurement.p4_2;
import com.google.android.gms.internal.measurement.y3_2;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import l3.g3_2;
import l3.j4_2;

import org.xmlpull.v1.XmlPullParserException;

import y1.h_2;

import z5.g_2;

// The payload's type depends on kind.
public final class PhenotypeFlagLoader implements p4_2, k_2, l5.d_2 {
    public static PhenotypeFlagLoader instance;
    /**
     * Selects the branch taken by a() and toString() and, in the one-argument constructor, which
     * empty collection payload gets.
     */
    public final int kind;
    /**
     * Not final, and its runtime type must match the cast in whichever method is called.
     */
    public Object payload;

    public PhenotypeFlagLoader(int kind, Object payload) {
        this.kind = kind;
        this.payload = payload;
    }
    
    @Override
    public final Object a() {
        // Kind 3 reads a query; every other kind takes the default branch, which casts payload to
        // Context.
        switch (this.kind) {
            case 3:
                y3_2 flagSource = (y3_2) payload;
                // The query passes no selection or sort order, and a null cursor gives an empty
                // immutable map.
                Cursor cursor = flagSource.a.query(flagSource.b, y3_2.h, null, null, null);
                if (cursor == null) {
                    return Collections.emptyMap();
                }
                try {
                    int count = cursor.getCount();
                    if (count == 0) {
                        return Collections.emptyMap();
                    }
                    // Up to 256 rows go into a q.b_2 sized to count. Larger results use a HashMap
                    // with load factor 1.0, so count entries fit without a resize: for 300 rows
                    // the capacity is 512 and the resize threshold is 512.
                    Map flags = count <= 256 ? new q.b_2(count) : new HashMap(count, 1.0f);
                    while (cursor.moveToNext()) {
                        // Column 0 is the key and column 1 the value, so a repeated key keeps the
                        // later row's value.
                        flags.put(cursor.getString(0), cursor.getString(1));
                    }
                    return flags;
                } finally {
                    // Closing in finally also covers the early return for zero rows and any
                    // exception thrown while reading.
                    cursor.close();
                }
            default:
                Context context = (Context) this.payload;
                Object unused = k4_2.f;
                String buildType = Build.TYPE;
                String buildTags = Build.TAGS;
                n4_2 result;
                // Overrides are read only when both checks pass. For example, a user build with
                // test-keys takes the else branch and returns m4_2.o.
                if ((buildType.equals("eng") || buildType.equals("userdebug")) && (buildTags.contains("dev-keys") || buildTags.contains("test-keys"))) {
                    // Device-protected storage is available before the user first unlocks the
                    // device, so the file can be reached then too.
                    if (!context.isDeviceProtectedStorage()) {
                        context = context.createDeviceProtectedStorageContext();
                    }
                    // Keeps the policy that was in force before reads were allowed, then also
                    // permits writes because getDir may create the directory; the finally block
                    // restores the kept policy.
                    StrictMode.ThreadPolicy allowThreadDiskReads = StrictMode.allowThreadDiskReads();
                    try {
                        StrictMode.allowThreadDiskWrites();
                        n4_2 overridesFile;
                        File file = null;
                        try {
                            // A RuntimeException from getDir is logged, and the code then treats
                            // the file as missing.
                            file = new File(context.getDir("phenotype_hermetic", 0), "overrides.txt");
                        } catch (RuntimeException e) {
                            Log.e("HermeticFileOverrides", "no data dir", e);
                        }
                        // A missing directory and a missing file both give m4_2.o, and its b()
                        // decides the branch below.
                        if (file == null) {
                            overridesFile = m4_2.o;
                        } else if (file.exists()) {
                            overridesFile = new o4_2(file);
                        } else {
                            overridesFile = m4_2.o;
                        }
                        // When b() is true, a() is cast to the overrides File, which is then read
                        // line by line.
                        if (overridesFile.b()) {
                            c4_2 parsed;
                            File overrides = (File) overridesFile.a();
                            try {
                                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(new FileInputStream(overrides)));
                                try {
                                    HashMap namespaces = new HashMap();
                                    HashMap decodedValues = new HashMap();
                                    while (true) {
                                        String readLine = bufferedReader.readLine();
                                        if (readLine == null) {
                                            break;
                                        }
                                        // A limit of 3 keeps any further spaces inside the value:
                                        // "ns a%20b x y" gives namespace ns, flag "a b" and value
                                        // "x y".
                                        String[] split = readLine.split(" ", 3);
                                        // Lines with fewer than three parts, including a blank
                                        // line (which splits to one empty part), are logged and
                                        // skipped.
                                        if (split.length != 3) {
                                            String prefix = "Invalid: ";
                                            String line = String.valueOf(readLine);
                                            Log.e("HermeticFileOverrides", line.length() != 0 ? prefix.concat(line) : new String(prefix));
                                        } else {
                                            String namespace = new String(split[0]);
                                            String flagName = Uri.decode(new String(split[1]));
                                            // decodedValues caches decoded text by its raw form,
                                            // so a value that repeats is decoded once.
                                            String value = (String) decodedValues.get(split[2]);
                                            if (value == null) {
                                                String rawValue = new String(split[2]);
                                                value = Uri.decode(rawValue);
                                                // Identity check: decode returned the input unchanged
                                                if (value.length() < 1024 || value == rawValue) {
                                                    decodedValues.put(rawValue, value);
                                                }
                                            }
                                            // The first line for a namespace creates its map, and
                                            // a repeated namespace and flag pair keeps the later
                                            // line's value.
                                            if (!namespaces.containsKey(namespace)) {
                                                namespaces.put(namespace, new HashMap());
                                            }
                                            ((Map) namespaces.get(namespace)).put(flagName, value);
                                        }
                                    }
                                    String path = overrides.toString();
                                    Log.i("HermeticFileOverrides", new StringBuilder(String.valueOf(path).length() + 7).append("Parsed ").append(path).toString());
                                    parsed = new c4_2(namespaces);
                                } catch (Throwable th) {
                                    // On failure the reader is closed and any close error is
                                    // dropped, so the original throwable propagates.
                                    try {
                                        bufferedReader.close();
                                    } catch (Throwable closeError) {
                                    }
                                    throw th;
                                }
                                // On success the reader is closed here, and an IOException from
                                // close reaches the handler below.
                                bufferedReader.close();
                            } catch (IOException e2) {
                                throw new RuntimeException(e2);
                            }
                            result = new o4_2(parsed);
                        } else {
                            result = m4_2.o;
                        }
                    } finally {
                        // Restores the kept policy even when parsing throws, so the relaxed disk
                        // rules don't outlast this call.
                        StrictMode.setThreadPolicy(allowThreadDiskReads);
                    }
                } else {
                    result = m4_2.o;
                }
                return result;
        }
    }

    @Override
    public final void b() throws IOException, XmlPullParserException {
        // Every attribute of wrapper.a named defaultErrorCode is converted by b5.a.a and passed to
        // wrapper.b.s; if there are duplicates, the last one is applied last.
        c5.c_2 wrapper = (c5.c_2) this.payload;
        for (int i = 0; i < wrapper.a.getAttributeCount(); i++) {
            if ("defaultErrorCode".equals(wrapper.a.getAttributeName(i))) {
                wrapper.b.s(b5.a.a(wrapper.a.getAttributeValue(i)));
            }
        }
        // After the attribute scan, wrapper.a is called with the split-install-error name and an
        // h_2 built from 9 and this wrapper.
        wrapper.a("split-install-error", new h_2(9, wrapper));
    }

    /**
     * c() through h() each cast payload to g_2 and return, in that order, its fields d, f, e, a, c
     * and b.
     */
    @Override
    public final File c() {
        return ((g_2) this.payload).d;
    }

    @Override
    public final File d() {
        return ((g_2) payload).f;
    }

    @Override
    public final File e() {
        return ((g_2) payload).e;
    }

    @Override
    public final File f() {
        return ((g_2) this.payload).a;
    }

    @Override
    public final File g() {
        return ((g_2) payload).c;
    }

    @Override
    public final File h() {
        return ((g_2) payload).b;
    }

    /**
     * This is true only when the j4_2 payload's p is null or empty and the tag from logger.s() is
     * loggable at level 3, Android's DEBUG level.
     */
    public final boolean shouldLogDebug() {
        if (TextUtils.isEmpty(((j4_2) this.payload).p)) {
            g3_2 logger = ((j4_2) payload).w;
            j4_2.j(logger);
            if (Log.isLoggable(logger.s(), 3)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Synchronized on this loader, so concurrent calls deliver one after another; listeners are
     * called in the Set's iteration order.
     */
    public final synchronized void notifyListeners(z4.c_2 eventInfo) {
        for (x4.a listener : (Set<x4.a>) payload) {
            listener.a(eventInfo);
        }
    }

    @Override
    public final String toString() {
        // Kind 10 prints the wrapped Field, and kind 11 puts the string in angle brackets, so "x"
        // gives "<x>"; any other kind uses Object.toString.
        switch (this.kind) {
            case 10:
                return ((Field) payload).toString();
            case 11:
                return "<" + (String) payload + ">";
            default:
                return super.toString();
        }
    }

    /**
     * Sets kind 5 with a j4_2 payload, the type that shouldLogDebug casts to.
     */
    public PhenotypeFlagLoader(j4_2 metadata) {
        this.kind = 5;
        this.payload = metadata;
    }

    /**
     * Kinds 1, 6 and 7 get an empty ArrayDeque, ArrayList or HashSet; any other kind leaves
     * payload null. Kind 7's Set suits notifyListeners.
     */
    public PhenotypeFlagLoader(int kind) {
        this.kind = kind;
        if (kind == 1) {
            this.payload = new ArrayDeque<>();
        } else if (kind == 6) {
            this.payload = new ArrayList<>();
        } else if (kind == 7) {
            this.payload = new HashSet<>();
        }
    }
}
