/*
 * Sorts evaluations by the scaled insights ranking of the interview that each one resolves to
 * through the JsonGraphBase, highest first.
 */
package com.telvorio.api.model.evaluator.comparators;

import com.telvorio.api.model.evaluator.Evaluation;
import com.telvorio.api.model.evaluator.Interview;
import com.telvorio.api.model.evaluator.JsonGraphBase;

import java.util.Comparator;

public class EvaluationInsightsScoreComparator implements Comparator<Evaluation> {

    final JsonGraphBase jsonGraph;

    public EvaluationInsightsScoreComparator(JsonGraphBase jsonGraph) {
        this.jsonGraph = jsonGraph;
    }

    @Override
    public int compare(Evaluation lhs, Evaluation rhs) {
        final double lv = getScore(lhs);
        final double rv = getScore(rhs);
        // A higher score sorts first, and equal scores compare as 0.
        return lv > rv ? -1 : lv < rv ? 1 : 0;
    }

    private double getScore(Evaluation evaluation) {
        final Interview interview = evaluation.getInterview(jsonGraph);
        // A missing interview, missing evaluation info or missing score counts as 0. The score is
        // reduced to an int by intValue before it is widened to double.
        return  interview==null || interview.evaluationInfo == null || interview.evaluationInfo.insightsRankingScaled == null ? 0 : interview.evaluationInfo.insightsRankingScaled.intValue();
    }

}
