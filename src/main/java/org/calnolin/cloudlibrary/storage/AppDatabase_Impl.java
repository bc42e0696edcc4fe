/*
 * Concrete subclass of AppDatabase that implements its two DAO accessors and a set of overridden
 * hooks. e builds a callback that checks the AccessToken and CustomServiceModel tables of a given
 * database against expected column lists, then passes that callback, with the context and
 * configuration.b, to configuration.c to produce the returned object. d, i, h and f return fixed
 * values: a tracker over the two tables and empty converter and migration collections. Each DAO is
 * created at most once per instance and then reused.
 */
package org.calnolin.cloudlibrary.storage;

import android.content.Context;

import androidx.room.InvalidationTracker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import dao.AccessTokenDao;
import dao.AccessTokenDao_Impl;
import dao.CustomServiceDao;
import dao.CustomServiceDao_Impl;

@SuppressWarnings({"unchecked", "deprecation"})
public final class AppDatabase_Impl extends AppDatabase {
    // Volatile so that a thread reading it outside the lock in accessTokenDao sees a fully
    // constructed object, not a partly built one.
    public volatile AccessTokenDao_Impl _accessTokenDao;

    // Follows the same caching rule as _accessTokenDao, used by customServiceDao.
    public volatile CustomServiceDao_Impl _customServiceDao;

    @Override
    public final o1.c_2 e(k1.b_2 configuration) {
        final k1.k_2 _openCallback = new k1.k_2(configuration, new k1.k_2.a() {
            @Override
            public final k1.k_2.b_2 a(p1.c_2 _db) {
                final HashMap<String, m1.c_2.a> _columnsAccessToken = new HashMap<String, m1.c_2.a>(3);
                _columnsAccessToken.put("uniqueID", new m1.c_2.a("uniqueID", "TEXT", true, 1, null, 1));
                _columnsAccessToken.put("access_token", new m1.c_2.a("access_token", "TEXT", true, 0, null, 1));
                // refresh_token is the only column whose third argument is false; every other
                // column here and below passes true.
                _columnsAccessToken.put("refresh_token", new m1.c_2.a("refresh_token", "TEXT", false, 0, null, 1));
                final HashSet _foreignKeysAccessToken = new HashSet(0);
                final HashSet _indicesAccessToken = new HashSet(0);
                final m1.c_2 _infoAccessToken = new m1.c_2("AccessToken", _columnsAccessToken, _foreignKeysAccessToken, _indicesAccessToken);
                final m1.c_2 _existingAccessToken = m1.c_2.a(_db, "AccessToken");
                // A mismatch returns false at once, so CustomServiceModel is not checked; the
                // message quotes both descriptions so the differing columns can be seen.
                if (! _infoAccessToken.equals(_existingAccessToken)) {
                    return new k1.k_2.b_2("AccessToken(org.calnolin.cloudlibrary.storage.AccessToken).\n"
                            + " Expected:\n" + _infoAccessToken + "\n"
                            + " Found:\n" + _existingAccessToken, false);
                }
                final HashMap<String, m1.c_2.a> _columnsCustomServiceModel = new HashMap<String, m1.c_2.a>(3);
                _columnsCustomServiceModel.put("unique_id", new m1.c_2.a("unique_id", "TEXT", true, 1, null, 1));
                _columnsCustomServiceModel.put("service_url", new m1.c_2.a("service_url", "TEXT", true, 0, null, 1));
                _columnsCustomServiceModel.put("service_name", new m1.c_2.a("service_name", "TEXT", true, 0, null, 1));
                final HashSet _foreignKeysCustomServiceModel = new HashSet(0);
                final HashSet _indicesCustomServiceModel = new HashSet(0);
                final m1.c_2 _infoCustomServiceModel = new m1.c_2("CustomServiceModel", _columnsCustomServiceModel, _foreignKeysCustomServiceModel, _indicesCustomServiceModel);
                final m1.c_2 _existingCustomServiceModel = m1.c_2.a(_db, "CustomServiceModel");
                if (! _infoCustomServiceModel.equals(_existingCustomServiceModel)) {
                    return new k1.k_2.b_2("CustomServiceModel(org.calnolin.cloudlibrary.storage.CustomServiceModel).\n"
                            + " Expected:\n" + _infoCustomServiceModel + "\n"
                            + " Found:\n" + _existingCustomServiceModel, false);
                }
                // Reached only when both tables match; a null message with true marks success.
                return new k1.k_2.b_2(null, true);
            }
        });
        final Context _context = configuration.a_4;
        final o1.c_2.b_2 _sqliteConfig = new o1.c_2.b_2(_context, configuration.b, _openCallback);
        // The callback is not invoked within e; it is only stored in _sqliteConfig and handed on.
        final o1.c_2 _helper = configuration.c.a(_sqliteConfig);
        return _helper;
    }

    @Override
    public final InvalidationTracker d() {
        final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
        HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
        // The tracker watches both entity tables by name; the empty maps mean no shadow tables or
        // views are mapped onto them.
        return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "AccessToken","CustomServiceModel");
    }

    @Override
    public final Map<Class<?>, List<Class<?>>> i() {
        final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
        // Each DAO class maps to an empty list, so neither DAO is given any converter classes.
        _typeConvertersMap.put(AccessTokenDao.class, Collections.emptyList());
        _typeConvertersMap.put(CustomServiceDao.class, Collections.emptyList());
        return _typeConvertersMap;
    }

    @Override
    public final Set<Class<Object>> h() {
        // Always empty: no auto-migration specs are declared.
        final HashSet<Class<Object>> _autoMigrationSpecsSet = new HashSet<Class<Object>>();
        return _autoMigrationSpecsSet;
    }

    @Override
    public final List f(
            LinkedHashMap autoMigrationSpecsMap) {
        // Ignores the passed map and returns an empty list, matching the empty set from h.
        List _autoMigrations = new ArrayList();
        return _autoMigrations;
    }

    @Override
    public final AccessTokenDao accessTokenDao() {
        // Fast path without locking once the DAO exists; the second null check inside the lock
        // stops two threads that both saw null from building two instances.
        if (_accessTokenDao != null) {
            return _accessTokenDao;
        } else {
            synchronized(this) {
                if(_accessTokenDao == null) {
                    _accessTokenDao = new AccessTokenDao_Impl(this);
                }
                return _accessTokenDao;
            }
        }
    }

    @Override
    public final CustomServiceDao customServiceDao() {
        // Uses the same double-checked creation as accessTokenDao and shares the lock on this, so
        // the two DAOs are never built concurrently.
        if (_customServiceDao != null) {
            return _customServiceDao;
        } else {
            synchronized(this) {
                if(_customServiceDao == null) {
                    _customServiceDao = new CustomServiceDao_Impl(this);
                }
                return _customServiceDao;
            }
        }
    }
}
