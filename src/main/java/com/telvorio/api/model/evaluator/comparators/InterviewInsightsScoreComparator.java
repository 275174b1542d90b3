/*
 * Sorts interviews by the scaled insights ranking read from each interview's own evaluation info,
 * highest first.
 */
package com.telvorio.api.model.evaluator.comparators;

import com.telvorio.api.model.evaluator.Interview;

import java.util.Comparator;

public class InterviewInsightsScoreComparator implements Comparator<Interview> {

    @Override
    public int compare(Interview lhs, Interview rhs) {
        final double lv = getScore(lhs);
        final double rv = getScore(rhs);
        return lv > rv ? -1 : lv < rv ? 1 : 0;
    }

    private double getScore(Interview interview) {
        // A null interview, missing info or missing score counts as 0, so such interviews sort
        // after any positive score.
        return  interview==null || interview.evaluationInfo == null || interview.evaluationInfo.insightsRankingScaled == null ? 0 : interview.evaluationInfo.insightsRankingScaled.intValue();
    }

}
