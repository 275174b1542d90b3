/*
 * Represents an evaluator's names and username plus an assignment flag. It is built either by
 * parsing JSON or by copying from a User.
 */
package com.telvorio.api.model.evaluator;

import com.telvorio.api.model.JSONifiable;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Model that represents an evaluator and whether they are assigned.
 */
public class EvaluatorUser extends JSONifiable {
	private static Map<String, JsonKey> jsonKeys = new HashMap<>();

    static {
        Class myClass = EvaluatorUser.class;
        generateJsonVariables(myClass, jsonKeys, null, null);
    }

    @Override
    protected Map<String, JsonKey> getJsonKeyArray()
    {
        return jsonKeys;
    }

    public String evaluatorFirstName;
    public String evaluatorLastName;
    public String evaluatorFullName;
    public String evaluatorUsername;
    public Boolean isAssigned;

    public EvaluatorUser(JSONObject json)
    {
        parseAllKeys(json);
    }

    /**
     * Copies the first, last and full name and the username from user, which must not be null. The
     * assignment flag comes from the argument, never from the user.
     */
    public EvaluatorUser(User user, boolean isAssigned){
        evaluatorFirstName = user.firstName;
        evaluatorLastName = user.lastName;
        evaluatorFullName = user.fullname;
        evaluatorUsername = user.username;
        this.isAssigned = isAssigned;
    }
}
