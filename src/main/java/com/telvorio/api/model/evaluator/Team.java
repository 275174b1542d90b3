/*
 * A team model holding an id and its Features, built either from a bare id or by parsing a JSON
 * object through JSONifiable.
 */
package com.telvorio.api.model.evaluator;

import com.telvorio.api.model.JSONifiable;

import org.json.JSONObject;

public class Team extends JSONifiable {

    /**
     * Initialized to an empty Features here, so a Team built from an id alone still has a non-null
     * features object.
     */
    public Features features = new Features(null);

    public String id;

    public Team(String teamId) {
        this.id = teamId;
    }

    public Team (JSONObject json) {
        parseAllKeys(json);
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    protected String getLogTag() {
        return "Team";
    }

}
