/*
 * A user model filled from JSON. A static block registers the class's JSON keys once into a shared
 * map, getJsonKeyArray hands that map to JSONifiable, and the constructor's parseAllKeys call
 * fills the public fields from it. The nested InterviewContext follows the same pattern for its
 * single isAssigned flag.
 */
package com.telvorio.api.model.evaluator;

import com.telvorio.api.model.JSONifiable;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class User extends JSONifiable {

    /**
     * One map is shared by every User and filled once when the class is initialized, so each later
     * parse reuses the same key table.
     */
    private static Map<String, JsonKey> jsonKeys = new HashMap<String, JsonKey>();
    static {
        Class<User> myClass = User.class;
        JSONifiable.generateJsonVariables(myClass, jsonKeys, null, null);
    }

    /**
     * JSONifiable reads keys through this override, which returns the static map rather than
     * building a new table per instance.
     */
    @Override protected Map<String, JsonKey> getJsonKeyArray(){return jsonKeys;};

    public User(JSONObject json) {
        parseAllKeys(json);
    }

    public String uuid;
    public String firstName;
    public String lastName;
    public String fullname;
    public String username;
    public String title;
    public Boolean isDisabled;
    public InterviewContext interviewContext;

    @Override
    protected String getLogTag() {
        return "User";
    }

    public static class InterviewContext extends JSONifiable {

        private static Map<String, JsonKey> jsonKeys = new HashMap<String, JsonKey>();
        static {
            Class<InterviewContext> myClass = InterviewContext.class;
            // This call passes one trailing argument, where the User registration passes two.
            JSONifiable.generateJsonVariables(myClass, jsonKeys, null);
        }

        @Override protected Map<String, JsonKey> getJsonKeyArray(){return jsonKeys;};

        public InterviewContext(JSONObject json) {
            parseAllKeys(json);
        }

        public Boolean isAssigned;

        /**
         * Every context reports the fixed id "self" instead of reading an id from JSON.
         */
        @Override public String getId() { return "self"; }

        @Override
        protected String getLogTag() {
            return "User$InterviewContext";
        }

    };

}
