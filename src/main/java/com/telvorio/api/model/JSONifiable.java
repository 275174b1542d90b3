/*
 * Base for object graphs that turn their public fields into JSON and back by reflection, and
 * persist themselves into a NetworkCache. For each runtime class, two static caches hold JsonKey
 * entries: plain public fields for serialization, and JsonLink-annotated fields handled separately
 * as links (nested arrays, maps or bitmaps). parseAllKeys routes each incoming JSON key to its
 * JsonKey, which converts the value by field type and writes it into the field. save, load and
 * clear store the JSON under a key from getPrefKey, which chains parent keys, and the *Links
 * methods walk the link fields the same way.
 */
package com.telvorio.api.model;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.os.Build;

import com.google.gson.Gson;
import com.telvorio.api.exceptions.ParseException;
import com.telvorio.api.logging.Log;
import com.telvorio.api.model.evaluator.JsonGraphBase;
import com.telvorio.api.persist.NetworkCache;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Abstract JSONifiable object.  Use this as base class for any object graphs that
 * need to be saved into JSON format.
 */
public abstract class JSONifiable {

    /**
     * Shared by all instances and filled lazily per class on first use. A map placed here in
     * advance, for example by the static generateJsonVariables, is used as is.
     */
    private static Map<Class, Map<String, JsonKey>> jsonKeys = new HashMap<Class, Map<String, JsonKey>>();
    /**
     * Cache of JsonLink fields per class, kept apart from jsonKeys so links are never parsed or
     * written as ordinary keys.
     */
    private static Map<Class, Map<String, JsonKey>> jsonLinks = new HashMap<Class, Map<String, JsonKey>>();

    private static Gson gson = new Gson();

    /**
     * Parent in the object graph. getPrefKey prefixes its own key with the parent's, so a child's
     * storage key depends on its whole ancestor chain.
     */
    @JsonLink
    protected JSONifiable prefParent;


    /**
     * Custom per-field conversion. Once installed through JsonKey.setJsonParser it replaces the
     * type-based switch in JsonKey.parseObject.
     */
    protected interface JsonObjectParser<T>{
        T parseObject(Object parent, JSONObject json, String key) throws ParseException;
    }

    public JSONifiable(){}

    public JSONifiable(JSONObject json){
        if (json != null) {
            parseAllKeys(json);
        }
    }

    /**
     * The parent is set before parsing so that getPrefKey and nested objects built during
     * parseAllKeys can already see it.
     */
    public JSONifiable(JSONifiable parent, JSONObject json){
        this.prefParent = parent;
        if (json != null) {
            parseAllKeys(json);
        }
    }

    public void initGraph(JsonGraphBase graph){}

    @Override
    public String toString() {
        return toJsonString(false);
    }


    public String toJsonString(){
        return toJson(true).toString();
    }

    public String toJsonString(boolean ignoreLinks){
        return toJson(ignoreLinks).toString();
    }

    public JSONObject toJson(){
        return toJson(true);
    }


    /**
     * Wraps the checked JSON and reflection errors in RuntimeException, so callers of toJson and
     * toJsonString never handle checked exceptions.
     */
    public JSONObject toJson(boolean ignoreLinks){
        try{
            JSONObject obj = new JSONObject();
            serializeToJson(obj, ignoreLinks);
            return obj;
        }
        catch(JSONException e){
            throw new RuntimeException("Error writing to json: " + e.getMessage());
        } catch (IllegalAccessException e) {
            throw new RuntimeException("Error writing to json (field should be public): " + e.getMessage());
        }
    }

    protected String getLogTag(){
        return "JSONifiable";
    }

    /**
     * Subclasses return false when only one object of their class exists under a parent, so the id
     * is left out of the key.
     */
    protected boolean useIdForPrefKey(){
        return true;
    }

    public JSONifiable getPrefParent(){
        return this.prefParent;
    }

    public String getPrefKey(){
        return getPrefKey(getId());
    }


    /**
     * Example: a parent key Survey_s1 with class Question and id q1 gives Survey_s1_Question_q1.
     * If useIdForPrefKey is false it gives Survey_s1_Question, and with no parent the Survey_s1_
     * prefix is dropped.
     */
    public String getPrefKey(String id){
        String parID = "";
        if(prefParent != null)
            parID = prefParent.getPrefKey() + "_";
        if(useIdForPrefKey())
            return parID + getClass().getSimpleName() + '_' + id;
        return parID + getClass().getSimpleName();
    }


    /**
     * Reads the public field named id from the key cache and casts it to String. A class with no
     * such field gets UnsupportedOperationException.
     */
    public String getId(){
        Map<String, JsonKey> keyMap = getJsonKeyArray();
        try {
            if(keyMap.containsKey("id")){
                    return (String) keyMap.get("id").field.get(this);
            }
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        throw new UnsupportedOperationException("Object must have an id member.");
    }

    public void setId(String newId){
        Map<String, JsonKey> keyMap = getJsonKeyArray();
        try {
            if(keyMap.containsKey("id")){
                    keyMap.get("id").field.set(this, newId);
                    return;
            }
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        throw new UnsupportedOperationException("Object must have an id member.");
    }


    public interface OnLinkLoaded{
        void onLinkLoaded(JSONifiable link, Object loaded);
    }

    /**
     * Each link field is restored through loadSingleLinkFromPrefs. A field of an unsupported type
     * stops the loop with an exception.
     */
    public void loadLinksFromPrefs(NetworkCache prefs, boolean preReloadActions, OnLinkLoaded onDone){
        Map<String, JsonKey> links = getJsonLinkArray();
        if(links == null){
            return;
        }
        Iterator<Map.Entry<String, JsonKey>> it = links.entrySet().iterator();
        while(it.hasNext()){
            try{
                Map.Entry<String,JsonKey> pair = it.next();
                loadSingleLinkFromPrefs(pair.getValue().field, prefs, preReloadActions, onDone);
            }catch(IllegalAccessException e){
                throw new RuntimeException("Field needs to be accessible: ", e);
            }
        }
    }



    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    protected void loadSingleLinkFromPrefs(Field field, NetworkCache prefs, boolean preReloadActions, OnLinkLoaded onDone) throws IllegalAccessException{

        Object link = null;
        try{
            link = field.get(this);
        }catch(IllegalAccessException e){
        }

        // Array and map links load themselves. This needs the field to be non-null already: a null
        // array or map field falls into the else branch and throws, because its declared type is
        // not Bitmap.
        if(link instanceof JSONifiableArray){
            JSONifiableArray arr = ((JSONifiableArray)link);
            arr.load(prefs, preReloadActions, onDone);
        }else if (link instanceof JSONifiableMap) {
            JSONifiableMap map = ((JSONifiableMap)link);
            map.load(prefs, preReloadActions, onDone);
        }else{
            Class type = field.getType();
            if (type == Bitmap.class) {
                // Same key layout as saveSingleLinkToPrefs and clearSingleLink, the owner's pref
                // key plus the field name, so the three stay in step. onDone fires only when a
                // bitmap was found.
                String saveName =getPrefKey() + '_' + field.getName();
                Bitmap bmp = prefs.getBitmapCache().get(saveName);
                field.set(this, bmp);
                if(onDone != null && bmp != null)
                    onDone.onLinkLoaded(this, bmp);
            }else{
                throw new UnsupportedOperationException("Cannot load link type of link: " + link);
            }
        }
        // Runs after each field has been filled, so subclasses can react to one link at a time.
        onLinkLoaded(field);
    }

    protected void onLinkLoaded(Field field) throws IllegalAccessException{
    }

    /**
     * Copies each link field's reference from fromObj, so afterwards both objects share the same
     * array, map or bitmap instances.
     */
    public void loadLinks(JSONifiable fromObj){
        if(fromObj == null)
            return;

        Map<String, JsonKey> links = getJsonLinkArray();
        if(links == null)
            return;
        Iterator<Map.Entry<String, JsonKey>> it = links.entrySet().iterator();
        while(it.hasNext()){
            Map.Entry<String,JsonKey> pair = it.next();
            Field field = pair.getValue().field;
            try {
                field.set(this, field.get(fromObj));
            }catch(IllegalAccessException e){
                throw new RuntimeException("Field needs to be accessible: ", e);
            }
        }
    }

    /**
     * When nothing is stored under the key, the fields keep their current values. Stored text that
     * is not valid JSON raises RuntimeException.
     */
    public void load(NetworkCache prefs){
        String key = getPrefKey();
        try {
            String jsonString = prefs.getPrefs().getString(key, null);

            // If there is nothing stored for key, then don't load nothing
            if (jsonString != null) {
                JSONObject json = new JSONObject(jsonString);
                parseAllKeys(json);
            }

        }catch(JSONException e){
            throw new RuntimeException("Bad json trying to load from prefs.");
        }
    }

    public void save(NetworkCache prefs){
        save(prefs, false);
    }

    /**
     * The object is written with toJsonString(false). When saveLinks is set, sub-links are saved
     * too (doSubLinks is true).
     */
    public void save(NetworkCache prefs, boolean saveLinks){
        String key = getPrefKey();
        String jsonString = toJsonString(false);
        prefs.putString(key, jsonString);
        if(saveLinks){
            saveLinks(prefs, true);
        }
    }

    public void saveLinks(NetworkCache prefs){
        saveLinks(prefs, false);
    }

    public void saveLinks(NetworkCache prefs, boolean doSubLinks){
        Map<String, JsonKey> links = getJsonLinkArray();
        if(links == null)
            return;
        Iterator<Map.Entry<String, JsonKey>> it = links.entrySet().iterator();
        while(it.hasNext()) {
            Map.Entry<String, JsonKey> pair = it.next();
            saveSingleLinkToPrefs(pair.getValue().field, prefs, doSubLinks);
        }
    }

    /**
     * Mirrors loadSingleLinkFromPrefs: arrays and maps save themselves, Bitmap fields go to the
     * bitmap cache under prefKey_fieldName, and any other type throws.
     */
    protected void saveSingleLinkToPrefs(Field field, NetworkCache prefs, boolean doSubLinks){
        Object link = null;
        try{
            link = field.get(this);
        } catch (IllegalAccessException e) {
            throw new RuntimeException("Error, field was not made public.");
        }

        if(link instanceof JSONifiableArray){
            JSONifiableArray arr = ((JSONifiableArray)link);
            arr.save(prefs, doSubLinks);
        } else if(link instanceof JSONifiableMap) {
            JSONifiableMap map = ((JSONifiableMap)link);
            map.save(prefs, doSubLinks);
        }
        else{
            Class type = field.getType();
            if(type == Bitmap.class){
                String saveName =getPrefKey() + '_' + field.getName();
                prefs.getBitmapCache().saveBitmap((Bitmap)link, saveName);
            }else{
                throw new UnsupportedOperationException("Cannot save link type of link: " + link);
            }
        }
    }

    public void clear(NetworkCache prefs){
        clear(prefs, false);
    }

    /**
     * Removes only this object's own JSON unless clearLinks is set. In that case every link's
     * stored data is removed as well.
     */
    public void clear(NetworkCache prefs, boolean clearLinks){
        String key = getPrefKey();
        prefs.remove(key);

        if(clearLinks){
            clearLinks(prefs, true);
        }
    }

    public void clearLinks(NetworkCache prefs, boolean doSubLinks){
        Map<String, JsonKey> links = getJsonLinkArray();
        if(links == null)
            return;
        Iterator<Map.Entry<String, JsonKey>> it = links.entrySet().iterator();
        while(it.hasNext()) {
            Map.Entry<String, JsonKey> pair = it.next();
            clearSingleLink(pair.getValue().field, prefs, doSubLinks);
        }
    }


    /**
     * Array and map links drop their own stored entries, and bitmaps are removed from the bitmap
     * cache by the same name used when saving.
     */
    protected void clearSingleLink(Field field, NetworkCache prefs, boolean doSubLinks){
        Object link = null;
        try{
            link = field.get(this);
        } catch (IllegalAccessException e) {
            throw new RuntimeException("Error, field was not made public.");
        }

        if(link instanceof JSONifiableArray){
            JSONifiableArray arr = ((JSONifiableArray)link);
            arr.removePrefs(prefs);
        } else if(link instanceof JSONifiableMap){
            JSONifiableMap map = ((JSONifiableMap)link);
            map.removePrefs(prefs);
        }
        else{
            Class type = field.getType();
            if(type == Bitmap.class){
                String saveName =getPrefKey() + '_' + field.getName();
                prefs.getBitmapCache().remove(saveName);
            }else{
                throw new UnsupportedOperationException("Cannot save link type of link: " + link);
            }
        }
    }


    protected void serializeToJson(JSONObject obj)
            throws JSONException, IllegalAccessException {
        serializeToJson(obj, false);
    }
    protected void serializeToJson(JSONObject obj, boolean ignoreLinks)
            throws JSONException, IllegalAccessException {
        serializeJsonVariables(obj, ignoreLinks);
    }


    protected Map<String, JsonKey> getJsonKeyArray() {
        // The empty map is stored before it is filled, and the check means generation runs once
        // per class. Later calls and instances reuse the cached entries.
        if (!jsonKeys.containsKey(getClass())){
            Map<String, JsonKey> keyMap = new HashMap<String, JsonKey>();
            jsonKeys.put(getClass(), keyMap);
            generateJsonVariables(getClass(), keyMap, null, null);
        }
        return jsonKeys.get(getClass());
    }

    protected Map<String, JsonKey> getJsonLinkArray(){
        if (!jsonLinks.containsKey(getClass())) {
            Map<String, JsonKey> linkMap = new HashMap<String, JsonKey>();
            jsonLinks.put(getClass(), linkMap);
            generateJsonVariables(getClass(), null, linkMap, null);
        }
        return jsonLinks.get(getClass());
    }


    /**
     * Lets a subclass build its key map ahead of time while skipping the named members. The
     * getJsonKeyArray check then finds the entry and never regenerates it.
     */
    protected static void generateJsonVariables(Class c, Set<String> ignMembers){
        Map<String, JsonKey> keyMap = new HashMap<String, JsonKey>();
        jsonKeys.put(c, keyMap);
        generateJsonVariables(c, keyMap, null, ignMembers);
    }

    protected static void generateJsonVariables(
            Class c, Map<String, JsonKey> keyMap, Set<String> ignMembers){
        generateJsonVariables(c, keyMap, null, ignMembers);
    }

    //TODO: for speed, do not iterate all vars for both links and keys!
    protected static void generateJsonVariables(
            Class c, Map<String, JsonKey> keyMap, Map<String, JsonKey> linkMap, Set<String> ignMembers){
        if(keyMap != null) {
            // getFields returns public fields only, including inherited public ones, so non-public
            // fields are never serialized or parsed.
            Field[] fields = c.getFields();
            for (Field field : fields) {
                if(ignMembers != null && ignMembers.contains(field.getName()))
                    continue;
                JsonLink jsonLink = field.getAnnotation(JsonLink.class);
                if(jsonLink == null){
                    JsonKey jsonKey = new JsonKey(field);
                    keyMap.put(field.getName(), jsonKey);
                }
            }
        }

        if(linkMap != null) {
            // getDeclaredFields sees only fields declared on c itself, any visibility. Link fields
            // inherited from a superclass are not picked up, and setAccessible lets non-public
            // link fields be read and written.
            Field[] fields = c.getDeclaredFields();
            for (Field field : fields) {
                if(ignMembers != null && ignMembers.contains(field.getName()))
                    continue;
                if (field.isAnnotationPresent(JsonLink.class)) {
                    JsonKey jsonKey = new JsonKey(field);
                    // If a field has been given an annotation, then you obviously meant to parse it
                    field.setAccessible(true);
                    linkMap.put(field.getName(), jsonKey);
                }
            }
        }
    }


    /**
     * Each JSON key is handled on its own. A key with no matching field is only logged, and a
     * conversion or reflection error is logged and skipped, so the remaining keys still parse.
     */
    public synchronized JSONifiable parseAllKeys(JSONObject obj) {
        if(obj != null) {
            Iterator<?> iter = obj.keys();
            while (iter.hasNext()) {
                String key = (String) iter.next();
                try {
                    if(!this.parseJsonKey(obj, key)) {
                        if (Log.doK) {
                            Log.i(getLogTag(), "Unhandled json key: " + key);
                        }
                    }
                }catch(IllegalArgumentException e){
                    if(Log.isE)
                        Log.e(getLogTag(), "Error parsing json: " + e.getMessage(), e);
                } catch (IllegalAccessException e) {
                    if(Log.isE)
                        Log.e(getLogTag(), "Error parsing json (field should be public): " + e.getMessage(), e);
                }catch( ParseException e){
                    if(Log.isE)
                        Log.e(getLogTag(), "Error parsing json: " + e.getMessage(), e);
                }
            }
        }
        return this;
    }

    /**
     * Returns false for keys with no public field, letting subclasses override it to handle extra
     * keys and fall back to this lookup.
     */
    public boolean parseJsonKey(JSONObject obj, String key)
            throws IllegalArgumentException, IllegalAccessException, ParseException {
        if(getJsonKeyArray().containsKey(key)) {
            JsonKey jkey = getJsonKeyArray().get(key);
            jkey.parseKey(this, obj, key, getLogTag());
            return true;
        }else
            return false;
    }



    // TODO: make a more generic object walker that goes for all objects, not just JSONifiable type
    protected void serializeJsonVariables(JSONObject obj, boolean ignoreLinks)
            throws IllegalAccessException, JSONException {
        Map<String, JsonKey> keyMap = getJsonKeyArray();
        Map<String, JsonKey> linkMap = getJsonLinkArray();
        if(keyMap == null){
            return;
        }


        Iterator<Map.Entry<String, JsonKey>> it = keyMap.entrySet().iterator();
        while(it.hasNext()){
            Map.Entry<String, JsonKey> pair = it.next();
            JsonKey.Type type = pair.getValue().type;
            String key = pair.getKey();
            Object value = pair.getValue().field.get(this);
            if(ignoreLinks && linkMap != null && linkMap.containsKey(key)){
                if(Log.JSON_SUCCESS)
                    Log.v(getLogTag(), "Not saving key: " + key);
                continue;
            }
            else if(value instanceof JSONifiable){
                JSONifiable jsonValue = (JSONifiable)value;
                obj.put(pair.getKey(), jsonValue.toJson());
            }
            else if(value != null && value.getClass().isArray()){
                JSONArray jarray = new JSONArray();
                int arrayLen = Array.getLength(value);
                for(int i = 0; i < arrayLen; i++){
                    Object element = Array.get(value, i);
                    if(element instanceof JSONifiable){
                        jarray.put(((JSONifiable)element).toJson());
                    }else if(element != null){
                        jarray.put(element);
                    }
                }
                obj.put(pair.getKey(), jarray);
            }
            else if(type == JsonKey.Type.JSONObject && value != null){
                obj.put(pair.getKey(), new JSONObject(gson.toJson(value)));
            }
            else if(type == JsonKey.Type.JSONList && value != null){
                List objList = (List)value;
                JSONArray array = new JSONArray();
                for(Object o : objList){
                    array.put(o instanceof JSONifiable ? ((JSONifiable) o).toJson() : o);
                }
                obj.put(pair.getKey(), array);
            }
            else{
                obj.put(pair.getKey(), value);
            }
        }
    }



    /**
     * Links one public field to its JSON value. The type is fixed at construction from the field's
     * declared class and picks the conversion branch in parseObject.
     */
    protected static class JsonKey {
        enum Type{
        Boolean,
        Integer,
        Long,
        Double, String, Enum, JSONArray, JSONObject, JSONList
        }

        final Field field;
        final Type type;
        JsonObjectParser parser;

        public JsonKey(Field field){
            this.field = field;
            this.type = parseType(field.getType());
        }

        public void setJsonParser(JsonObjectParser parser){
            this.parser = parser;
        }

        /**
         * The converted value is written straight into the field. A null result for a primitive
         * field makes Field.set throw IllegalArgumentException, which parseAllKeys logs.
         */
        public void parseKey(Object obj, JSONObject json, String key, String tag)
                throws IllegalAccessException, ParseException {
            Object result = parseObject(obj, json, key);
            field.set(obj, result);
            if(Log.doJ) Log.v(tag, "Parse result: " + key + '=' + result);
        }

        private Object parseObject(Object obj, JSONObject json, String key) throws ParseException {
            Object result;
            if(parser != null){
                result = parser.parseObject(obj, json, key);
            }
            else {
                switch (type) {
                    // isNull is true for both a JSON null and a missing key, so either gives null
                    // rather than false or 0.
                    case Boolean:
                        result = json.isNull(key) ? null : json.optBoolean(key);
                        break;
                    case Integer:
                        result = json.isNull(key) ? null : json.optInt(key);
                        break;
                    case Long:
                        result = json.isNull(key) ? null : json.optLong(key);
                        break;
                    // optDouble yields NaN for null, missing or non-numeric values, and that NaN
                    // is turned into null.
                    case Double:
                        Double ret = json.optDouble(key);
                    result = ret.isNaN() ? null : ret;
                        break;
                    // optString renders a JSON null as the text "null", so that text becomes null,
                    // and so does a real string value "null".
                    case String:
                        String sret = json.optString(key);
                    result = "null".equals(sret) ? null : sret;
                        break;
                    case JSONList:
                        // The element class comes from the field's generic argument, for example
                        // Foo for List<Foo>. Elements already of that class are kept, JSON objects
                        // for JSONifiable types are built by parseJsonObjectType, and anything
                        // else goes through Gson.
                        ParameterizedType listType = (ParameterizedType) field.getGenericType();
                        Class<?> compType = (Class<?>) listType.getActualTypeArguments()[0];
                        JSONArray array = json.optJSONArray(key);
                        if (array == null) {
                            result = null;
                            break;
                        }

                        try {
                            int cnt = array.length();
                            List mylist = new ArrayList();
                            for (int i = 0; i < cnt; i += 1) {
                                Object o = array.get(i);

                                if (compType.isAssignableFrom(o.getClass())) {
                                    mylist.add(o);
                                } else if (compType == Integer.TYPE) {
                                    mylist.add(o);
                                } else if (JSONifiable.class.isAssignableFrom(compType) && o instanceof JSONObject) {
                                    JSONObject jsonObject = (JSONObject) o;
                                    Object parseObj = parseJsonObjectType(obj, jsonObject, key, compType);
                                    mylist.add(parseObj);
                                } else {
                                    Object inst = gson.fromJson(o.toString(), compType);
                                    mylist.add(inst);
                                }
                            }
                            result = mylist;
                        } catch (JSONException e) {
                            // If reading an element fails, the whole array is handed to Gson as
                            // the field's declared type instead.
                            e.printStackTrace();
                            result = gson.fromJson(array.toString(), field.getType());
                        }
                        break;
                    case JSONArray:
                        Class<?> objClass;
                        objClass = field.getType();
                        // The result array has the component type and the JSON array's length. For
                        // a JSONifiable component each element is cast to JSONObject before being
                        // built.
                        Class<?> cClass = objClass.getComponentType();
                        array = json.optJSONArray(key);
                        if (array == null) {
                            result = null;
                            break;
                        }
                        try {
                            int cnt = array.length();
                            result = Array.newInstance(cClass, cnt);
                            for (int i = 0; i < cnt; i += 1) {
                                Object o = array.get(i);
                                if (cClass.isAssignableFrom(o.getClass())) {
                                    Array.set(result, i, o);
                                } else if (cClass == Integer.TYPE) {
                                    Array.set(result, i, o);
                                } else if (JSONifiable.class.isAssignableFrom(cClass)) {
                                    Object parseObj = parseJsonObjectType(obj, (JSONObject) o, key, cClass);
                                    Array.set(result, i, parseObj);
                                } else {
                                    Array.set(result, i, gson.fromJson(o.toString(), cClass));
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            result = gson.fromJson(json.toString(), field.getType());
                        }
                        break;
                    case JSONObject:
                        JSONObject jsonObject = json.optJSONObject(key);
                        if (jsonObject != null) {
                            result = parseJsonObjectType(obj, jsonObject, key, field.getType());
                        } else {
                            result = null;
                        }
                        break;
                    // The string is quoted so Gson reads it as a JSON string and matches it to an
                    // enum constant by name.
                    case Enum:
                        result = json.isNull(key) ? null : gson.fromJson(JSONObject.quote(json.optString(key)), field.getType());
                        break;
                    default:
                        result = gson.fromJson(json.toString(), field.getType());
                }
            }

            return result;
        }

        /**
         * Reuses the field's current value when it is already a JSONifiable and parses into it in
         * place. Otherwise it tries a (JSONifiable, JSONObject) constructor with obj as parent,
         * then a (JSONObject) constructor, then Gson, swallowing each failure.
         */
        private Object parseJsonObjectType(Object obj, JSONObject jsonObject, String key, Class<?> cClass){
            Object parseObj;
            try{
                Object fieldObj = field.get(obj);
                if(fieldObj instanceof JSONifiable){
                    ((JSONifiable)fieldObj).parseAllKeys(jsonObject);
                    return fieldObj;
                }
            }catch(Exception e){}

            try {
                Constructor<?> ctor =
                        cClass.getConstructor(new Class<?>[]{JSONifiable.class, JSONObject.class});
                parseObj = ctor.newInstance(obj, jsonObject);
            } catch (Exception e) {
                try {
                    Constructor<?> ctor = cClass.getConstructor(new Class<?>[]{JSONObject.class});
                    parseObj = ctor.newInstance(jsonObject);
                } catch (Exception e2) {
                    Gson gson = new Gson();

                    parseObj = gson.fromJson(jsonObject.toString(), cClass);
                }
            }
            return parseObj;
        }


        /**
         * The checks run in order, so int and Integer map to Integer, int[] to JSONArray and
         * ArrayList<Foo> to JSONList. Any other class not caught earlier, such as a Map, falls to
         * JSONObject.
         */
        private Type parseType(Class<?> c) {
            return
                    c == Boolean.class || c == boolean.class ? Type.Boolean :
                            c == Integer.class || c == int.class ? Type.Integer :
                                    c == Long.class || c == long.class ? Type.Long :
                                            c == Double.class || c == double.class ? Type.Double :
                                                    c == String.class ? Type.String :
                                                            c.isArray() ? Type.JSONArray :
                                                                    List.class.isAssignableFrom(c) ? Type.JSONList :
                                                                            c.isEnum() ? Type.Enum : Type.JSONObject;
        }
    }


    /**
     * Fields with this annotation are left out of the key map and handled only by the link
     * methods, through loadSingleLinkFromPrefs, saveSingleLinkToPrefs and clearSingleLink.
     */
    @Target({ElementType.FIELD})
    @Retention(RetentionPolicy.RUNTIME)
    public @interface JsonLink{
    }

    @Target({ElementType.FIELD})
    @Retention(RetentionPolicy.RUNTIME)
    public @interface DiskOnlyJsonLink{
    }
}
