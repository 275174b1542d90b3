/*
 * Holds an evaluation's scaled insights ranking and passes the parent and JSON straight to the
 * base constructor.
 */
package com.telvorio.api.model.evaluator;

import com.telvorio.api.model.JSONifiable;

import org.json.JSONObject;

@SuppressWarnings("rawtypes")
public class EvaluationInfo extends JSONifiable {
    public Integer insightsRankingScaled;

    public EvaluationInfo(JSONifiable parent, JSONObject json) {
        super(parent, json);
    }
}
