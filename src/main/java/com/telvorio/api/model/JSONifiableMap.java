/*
 * Keeps JSON-backed items in a concurrent map keyed by id, merges server JSON into it, and
 * persists it to a NetworkCache in the same layout as the array variant: an ids key listing each
 * item's pref key, plus one entry per item. Single reads go straight to the map, while compound
 * steps such as check-then-create, bulk merges, purges, saves and loads run under one shared lock
 * object. Loading refreshes existing instances in place and can attach a graph to each item.
 * Recursive load and save walk each item's links with the same cache and callback.
 */
package com.telvorio.api.model;

import com.telvorio.api.logging.Log;
import com.telvorio.api.model.evaluator.JsonGraphBase;
import com.telvorio.api.persist.NetworkCache;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONifiableMap<T extends JSONifiable> {
    private static final String TAG = "JSONifiableArray";

    JSONifiable prefParent;

    /**
     * ConcurrentHashMap lets single reads run without the lock but rejects null keys and values,
     * so an item whose getId() is null cannot be stored.
     */
    Map<String,T> map = new ConcurrentHashMap<>();



    public JSONifiableMap(JSONifiable prefParent, Class myClass) {
        this.prefParent = prefParent;
        this.myClass = myClass;
    }

    final Class<T> myClass;


    /**
     * Guards multi-step changes; it is exposed so callers can group their own operations with the
     * ones here.
     */
    final Object lock = new Object();

    public Object getLock(){ return lock; }

    public Class getMapClass(){ return myClass; }

    public int size() {
        return map.size();
    }

    public T get(String id) {
        // The null check matters because ConcurrentHashMap.get(null) throws NullPointerException.
        return id == null ? null : map.get(id);
    }

    /**
     * Returns the live map, not a copy.
     */
    public Map<String,T> get() {
        return map;
    }

    public JSONifiable getPrefParent() {
        return prefParent;
    }

    private String getPrefIdKeys() {
        return ((prefParent != null ? (prefParent.getPrefKey() + "_" ) : "") + myClass.getSimpleName() + "_ids");
    }

    /**
     * Only the cache read runs under the lock; the callback is invoked even when nothing was
     * loaded, and recursion runs outside the lock.
     */
    public void load(NetworkCache cache, boolean recursive, JSONifiable.OnLinkLoaded onLinkLoaded, JsonGraphBase graph) {
        synchronized (getLock()) {
            loadFromCache(cache, getPrefIdKeys(), graph);
        }
        if (onLinkLoaded != null) {
            onLinkLoaded.onLinkLoaded(getPrefParent(), this);
        }
        if (recursive) {
            loadLinksFromPrefs(cache, recursive, onLinkLoaded);
        }
    }

    public void load(NetworkCache cache, boolean recursive, JSONifiable.OnLinkLoaded onLinkLoaded) {
        load(cache,recursive,onLinkLoaded,null);
    }

    /**
     * The first containsKey is an unlocked fast path; checking again under the lock stops two
     * threads from each creating an instance for the same id. New instances get null JSON from the
     * helper and then have their id set.
     */
    public T getOrCreateEmpty(String id, InstanceHelper<T> helper){
        T value;
        if (map.containsKey(id)){
            value = get(id);
        } else {
            synchronized (getLock()) {
                if (map.containsKey(id)) {
                    value = get(id);
                } else {
                    value = helper.newInstance(null);
                    value.setId(id);
                    map.put(id, value);
                }
            }
        }
        return value;
    }

    /**
     * Looks up by the "id" field (empty string if absent) but stores under item.getId() after
     * parsing.
     */
    public T parseIntoMap( JSONObject toParse, InstanceHelper<T> helper){
        String id = toParse.optString("id");
        synchronized (getLock()) {
            T item;
            if (map.containsKey(id)) {
                item = (T) map.get(id).parseAllKeys(toParse);
            } else {
                item = helper.newInstance(toParse);
            }
            map.put(item.getId(), item);
            return item;
        }

    }

    /**
     * When the helper also implements InstanceIdProvider, its getId decides the lookup key instead
     * of the "id" field. Existing items are updated in place; unknown ones are created. Nothing is
     * removed.
     */
    public void parseIntoMap( JSONArray toParse, InstanceHelper<T> helper) throws JSONException {
        synchronized (getLock()) {
            int count = toParse.length();
            for (int i = 0; i < count; i++) {
                JSONObject json = toParse.getJSONObject(i);
                String id = json.optString("id");
                if (helper instanceof InstanceIdProvider){
                    id = ((InstanceIdProvider<T>)helper).getId(json);
                }
                T item;
                if (map.containsKey(id)) {
                    item = (T) map.get(id).parseAllKeys(json);
                } else {
                    item = helper.newInstance(json);
                }
                map.put(item.getId(), item);
            }
        }
    }

    /**
     * Merges like parseIntoMap, then drops every map key that does not appear among the ids
     * collected from this batch, deleting its cache entry as well. Example: map {a, b} and JSON
     * [b, c] leave {b, c}, and a's pref key is removed. Removing while iterating keySet is allowed
     * by ConcurrentHashMap.
     */
    public void parseIntoMapPurgeOldValues(JSONArray toParse, InstanceHelper<T> helper, NetworkCache cache) throws JSONException {
        synchronized (getLock()) {
            int count = toParse.length();
            Set<String> allIds = new HashSet<>(count);
            for (int i = 0; i < count; i++) {

                JSONObject json = toParse.getJSONObject(i);
                String id = json.optString("id");
                if (helper instanceof InstanceIdProvider){
                    id = ((InstanceIdProvider<T>)helper).getId(json);
                }
                T item;
                if (map.containsKey(id)) {
                    item = (T) map.get(id).parseAllKeys(json);
                } else {
                    item = helper.newInstance(json);
                }
                map.put(item.getId(), item);
                allIds.add(id);
            }
            for (String id : map.keySet()) {
                if (!allIds.contains(id)) {
                    cache.remove(map.get(id).getPrefKey());
                    map.remove(id);
                }
            }
        }
    }

    /**
     * newInstance receives null when called from getOrCreateEmpty, so implementations must handle
     * empty JSON.
     */
    public interface InstanceHelper<T> {
        T newInstance(JSONObject json);

        Class getInstanceType();
    }

    /**
     * Optional extra interface for a helper when the key lives somewhere other than the "id"
     * field.
     */
    public interface InstanceIdProvider<T>{
        String getId(JSONObject json) throws JSONException;
    }

    /**
     * Iterates without the lock; the ConcurrentHashMap iterator tolerates concurrent changes but
     * may or may not show them.
     */
    public void loadLinksFromPrefs(NetworkCache cache, boolean recursive, JSONifiable.OnLinkLoaded onLinkLoaded) {
        for (T item : map.values()) {
            item.loadLinksFromPrefs(cache,recursive,onLinkLoaded);
        }

    }

    public void save(NetworkCache cache, boolean recursive) {
        saveToPrefs(cache, getPrefIdKeys());
        if (recursive) {
            for (T t : map.values()) {
                t.saveLinks(cache, recursive);
            }
        }
    }

    public void removePrefs(NetworkCache cache) {
        removePrefs(cache, getPrefIdKeys());
    }

    public void removePrefs(NetworkCache cache, String idsKey) {
        List<String> ids = loadIdsFromPrefs(cache, idsKey);
        if (ids != null) {
            for (String id : ids) {
                cache.remove(id);
            }
            cache.remove(idsKey);
        }
    }

    /**
     * Rewrites only the ids list; the items themselves are not saved.
     */
    public void saveIds(NetworkCache cache) { saveIds(cache,getPrefIdKeys()); }

    private void saveIds(NetworkCache cache, String idsKey) {
              synchronized (getLock()) {
                  if (Log.doCS) {
                      Log.v(TAG, "saving ids: " + idsKey + "  count: " + map.size());
                  }

                  JSONArray arr = new JSONArray();
                  for (T item : map.values()) {
                      String id = item.getId();
                      arr.put(item.getPrefKey(id));
                  }
                  if (Log.doCS) {
                      Log.v(TAG, "saving ids: " + arr.toString());
                  }
                  cache.putString(idsKey, arr.toString());
              }
    }


    private void saveToPrefs(NetworkCache cache, String idsKey) {
        synchronized (getLock()) {
            // An empty map clears the stored entries instead of writing an empty list.
            if (map.isEmpty()) {
                removePrefs(cache, idsKey);
            } else {
                saveIds(cache,idsKey);
                for (T item : map.values()) {
                    item.save(cache);
                }
            }
        }
    }

    /**
     * Returns null when the key is missing or unparseable, and an empty list when "[]" is stored.
     */
    private List<String> loadIdsFromPrefs(NetworkCache cache, String idsKey) {
        List<String> ids = null;
        if (Log.doCS) {
            Log.v(TAG, "loading ids: " + idsKey);
        }
        final String idsEnc = cache.getPrefs().getString(idsKey, null);
        if (idsEnc == null) {
            if (Log.doCS) {
                Log.v(TAG, "loading ids " + idsKey + " no key found");
            }
        } else {
            ids = new ArrayList<String>();
            try {
                final JSONArray arr = new JSONArray(idsEnc);
                for (int i = 0; i < arr.length(); i++) {
                    ids.add(arr.getString(i));
                }
            } catch (JSONException e) {
                if (Log.isE) {
                    Log.e(TAG, "Could not parse position ids: ", e);
                }
                return null;
            }
            if (Log.doCS) {
                Log.v(TAG, "loading ids " + idsKey + " " + ids.size() + " keys found.");
            }
        }
        return ids;
    }

    /**
     * Adds to the current map instead of replacing it, so entries not named in the stored list are
     * kept. A stored key that matches an existing item refreshes that instance, so references
     * callers already hold stay valid. Both reused and new items get initGraph when a graph is
     * given. A missing or inaccessible constructor throws; other failures skip the item.
     */
    @SuppressWarnings("unchecked")
    private void loadFromCache(NetworkCache cache, String idsKey, JsonGraphBase graph) {
        List<String> ids = loadIdsFromPrefs(cache, idsKey);
        if (ids != null) {
            for (String id : ids) {
                try {
                    JSONObject json = loadJsonObjectFromPrefs(cache, id);
                    T item = null;
                    T existing = findByPrefKey(id);
                    if (existing != null) { // refresh the existing instance in place
                        item = existing;
                        item.parseAllKeys(json);
                    } else {
                        if (prefParent != null) {
                            item = (T) myClass.getConstructor(JSONifiable.class, JSONObject.class).newInstance(prefParent, json);
                        } else {
                            item = (T) myClass.getConstructor(JSONObject.class).newInstance(json);
                        }
                    }
                    if (graph != null){
                        item.initGraph(graph);
                    }
                    map.put(item.getId(), item);
                } catch (NoSuchMethodException e) {
                    throw new RuntimeException("No such method.  Create a valid constructor in order to load from prefs.",e);
                } catch (InvocationTargetException e) {
                    if (Log.isE) {
                        Log.e(TAG, "Could not invoke constructor (1): " + id, e);
                    }
                } catch (InstantiationException e) {
                    if (Log.isE) {
                        Log.e(TAG, "Could not invoke constructor (2): " + id, e);
                    }
                } catch (IllegalAccessException e) {
                    throw new RuntimeException("No such method.  Create a valid constructor in order to load from prefs.",e);
                } catch (JSONException e) {
                    if (Log.isE) {
                        Log.e(TAG, "Could not parse json: " + id, e);
                    }
                } catch (IOException e) {
                    if (Log.isE) {
                        Log.w(TAG, "Could not read preferences: " + id, e);
                    }
                }
            }
        }
    }

    /**
     * Linear scan comparing each item's computed pref key, so loading n stored keys into a map of
     * m items costs n times m comparisons.
     */
    private T findByPrefKey(String prefKey) {
        for (T item : map.values()) {
            if (prefKey.equals(item.getPrefKey(item.getId()))) {
                return item;
            }
        }
        return null;
    }

    /**
     * A missing key becomes an IOException so the caller logs and skips that one entry.
     */
    private static JSONObject loadJsonObjectFromPrefs(NetworkCache cache, String key) throws JSONException, IOException {
        final String json = cache.getPrefs().getString(key, null);
        if (json == null) {
            throw new IOException("Preference id not found in preferences.");
        }
        return new JSONObject(json);
    }
}
