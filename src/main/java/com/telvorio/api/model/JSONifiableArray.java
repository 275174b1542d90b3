/*
 * Keeps an ordered array of JSON-backed items that can belong to a parent object, merges server
 * JSON into it, and persists it to a NetworkCache. Parsing reuses existing instances by matching
 * their "id" and creates new ones through an ArrayInstanceHelper. Saving writes an ids key holding
 * a JSON list of each item's pref key, then saves each item under its own key. Loading reads that
 * list back, fetches each item's JSON and builds the item by reflection on myClass. The recursive
 * flags pass the same cache and callback down to each item's links.
 */
package com.telvorio.api.model;

import com.telvorio.api.logging.Log;
import com.telvorio.api.persist.NetworkCache;

import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONifiableArray<T extends JSONifiable> {
    private static final String TAG = "JSONifiableArray";

    /**
     * Owning object, possibly null; when set, its pref key prefixes the ids key and it is passed
     * as the first constructor argument when items are rebuilt from the cache.
     */
    JSONifiable prefParent;

    /**
     * Null until something is loaded or parsed; size() then reports 0, and the null checks
     * elsewhere depend on this.
     */
    T[] array;

    public JSONifiableArray(JSONifiable prefParent, Class myClass) {
        this.prefParent = prefParent;
        this.myClass = myClass;
    }

    /**
     * Supplies the simple name for the ids key and the constructors called by reflection; the
     * constructor takes a raw Class, so the type is not checked against T.
     */
    final Class<T> myClass;

    public int size() {
        return array != null ? array.length : 0;
    }

    /**
     * Returns the field itself, so changes a caller makes to the array are seen by this object.
     */
    public T[] get() {
        return array;
    }

    public synchronized void set(T[] array) {
        this.array = array;
    }

    /**
     * Linear scan by id; a null id throws NullPointerException once the array is non-null.
     */
    public T get(String id) {
        if (array == null) { return null; }
        for (T item : array) {
            if (id.equals(item.getId())) { return item; }
        }
        return null;
    }

    public JSONifiable getPrefParent() {
        return prefParent;
    }

    /**
     * Example: parent pref key "acct" and a class named Position give "acct_Position_ids"; with no
     * parent the key is "Position_ids".
     */
    private String getPrefIdKeys() {
        return ((prefParent != null ? (prefParent.getPrefKey() + "_" ) : "") + myClass.getSimpleName() + "_ids");
    }

    /**
     * Replaces the array with what the cache holds; if no ids are stored or every item fails, the
     * array becomes null and the callback is skipped.
     */
    public void load(NetworkCache cache, boolean recursive, JSONifiable.OnLinkLoaded onLinkLoaded) {
        set(loadFromCache(cache, getPrefIdKeys()));
        if(onLinkLoaded != null && array != null) {
            onLinkLoaded.onLinkLoaded(getPrefParent(), this);
        }
        if (recursive) {
            loadLinksFromPrefs(cache, recursive, onLinkLoaded);
        }
    }

    public void loadLinksFromPrefs(NetworkCache cache, boolean recursive, JSONifiable.OnLinkLoaded onLinkLoaded) {
        if (array != null) {
            for (T t : array) {
                t.loadLinksFromPrefs(cache, recursive, onLinkLoaded);
            }
        }
    }
    /**
     * Indexes the current items by id so parsing can reuse them; if two items share an id, the
     * later one wins.
     */
    private HashMap<String,T> getHash(){
        T[] oldies = get();
        HashMap<String,T>oldPositions = new HashMap<>();
        if (oldies != null) {
            for (T old : oldies) {
                oldPositions.put(old.getId(), old);
            }
        }
        return oldPositions;
    }
    /**
     * Rebuilds the array in JSON order under the object's monitor. Example: old [a, b] with JSON
     * [b, c] gives [b updated in place by parseAllKeys, c from the helper], and a is dropped. A
     * JSON entry with no "id" is looked up under the empty string.
     */
    public void parseIntoArray(JSONArray toParse, ArrayInstanceHelper<T> helper) throws JSONException {
        synchronized (this) {
            HashMap<String,T> oldies = getHash();
            T[] ts;
            int count = toParse.length();
            ts = helper.newArrayInstance(count);
            for (int i = 0; i < count; i++) {
                JSONObject json = toParse.getJSONObject(i);
                if (oldies.containsKey(json.optString("id"))) {
                    ts[i] = (T) oldies.get(json.optString("id")).parseAllKeys(json);
                } else {
                    ts[i] = helper.newInstance(json);
                }
            }
            set(ts);
        }
    }

    /**
     * Needed because T[] cannot be created directly from the generic type; the helper builds both
     * the array and each new item.
     */
    public interface ArrayInstanceHelper<T> {
        T[] newArrayInstance(int size);

        T newInstance(JSONObject json);
    }

    /**
     * Writes this array's ids and items first, then asks each item to save its own links when
     * recursive.
     */
    public void save(NetworkCache cache, boolean recursive) {
        saveToPrefs(cache, getPrefIdKeys());
        if (recursive) {
            if (array != null) {
                for (T t : array) {
                    t.saveLinks(cache, recursive);
                }
            }
        }
    }

    public void removePrefs(NetworkCache cache) {
        removePrefs(cache, getPrefIdKeys());
    }

    /**
     * Deletes only what the stored ids list names, plus the list itself; if the list is absent or
     * unparseable, nothing is removed.
     */
    private void removePrefs(NetworkCache cache, String idsKey) {
        List<String> ids = loadIdsFromPrefs(cache, idsKey);
        if (ids != null) {
            for (String id : ids) {
                cache.remove(id);
            }
            cache.remove(idsKey);
        }
    }

    /**
     * Stores each item's pref key rather than its raw id, because loading uses these strings
     * directly as cache keys. Expects a non-null array.
     */
    private void saveIds(NetworkCache cache, String idsKey) {
        if (Log.doCS) {
            Log.v(TAG, "saving ids: " + idsKey + "  count: " + array.length);
        }
        JSONArray arr = new JSONArray();
        for (int i = 0, size = array.length; i < size; i++) {
            String id = array[i].getId();
            arr.put(array[i].getPrefKey(id));
        }
        if (Log.doCS) {
            Log.v(TAG, "saving ids: " + arr.toString());
        }
        cache.putString(idsKey, arr.toString());
    }

    private void saveToPrefs(NetworkCache cache, String idsKey) {
        // An empty or null array clears the stored entries instead of writing an empty list.
        if (array == null || array.length == 0) {
            removePrefs(cache, idsKey);
        } else {
            saveIds(cache, idsKey);
            for (int i = 0; i < array.length; i++) {
                array[i].save(cache);
            }
        }
    }

    /**
     * Returns null when the key is missing or its value is not a JSON array of strings, and an
     * empty list when "[]" is stored.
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
     * Items with a parent are built with the (JSONifiable, JSONObject) constructor, others with
     * (JSONObject). A missing or inaccessible constructor throws RuntimeException; other per-item
     * failures are logged and that item is skipped. If no item survives, this returns null rather
     * than an empty array.
     */
    @SuppressWarnings("unchecked")
    private T[] loadFromCache(NetworkCache cache, String idsKey) {
        T[] items = null;
        List<String> ids = loadIdsFromPrefs(cache, idsKey);
        if (ids != null) {
            List<T> posList = new ArrayList<T>();
            for (String id : ids) {
                try {
                    JSONObject json = loadJsonObjectFromPrefs(cache, id);
                    if (prefParent != null) {
                        posList.add((T) myClass.getConstructor(JSONifiable.class, JSONObject.class).newInstance(prefParent, json));
                    } else {
                        posList.add((T) myClass.getConstructor(JSONObject.class).newInstance(json));
                    }
                } catch (NoSuchMethodException e) {
                    throw new RuntimeException("No such method.  Create a valid constructor in order to load from prefs.");
                } catch (InvocationTargetException e) {
                    if (Log.isE) {
                        Log.e(TAG, "Could not invoke constructor (1): " + id, e);
                    }
                } catch (InstantiationException e) {
                    if (Log.isE) {
                        Log.e(TAG, "Could not invoke constructor (2): " + id, e);
                    }
                } catch (IllegalAccessException e) {
                    throw new RuntimeException("No such method.  Create a valid constructor in order to load from prefs.");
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
            if (posList.size() != 0) {
                items = posList.toArray((T[]) Array.newInstance(myClass, posList.size()));
            }
        }
        return items;
    }

    /**
     * A missing key becomes an IOException so the caller logs and skips that one item.
     */
    private static JSONObject loadJsonObjectFromPrefs(NetworkCache cache, String key) throws JSONException, IOException {
        final String json = cache.getPrefs().getString(key, null);
        if (json == null) {
            throw new IOException("Preference id not found in preferences: " + key);
        }
        return new JSONObject(json);
    }
}
