package com.telvorio.api.model.evaluator;

import com.telvorio.api.model.JSONifiable;

import org.json.JSONObject;

/**
 * A named tag of an account. Tags built for an account's map keep the account as their parent.
 */
public class Tag extends JSONifiable {

    public String id;
    public String name;

    public Tag(Account account, JSONObject json) {
        super(account, json);
    }

    public Tag(JSONObject json) {
        super(json);
    }
}
