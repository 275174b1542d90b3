/*
 * Sorts interviews by the average score in their results, highest first, treating a missing
 * interview, missing results or missing score as 0.
 */
package com.telvorio.api.model.evaluator.comparators;

import com.telvorio.api.model.evaluator.Interview;

import java.util.Comparator;

public class InterviewScoreComparator implements Comparator<Interview> {

    @Override
    public int compare(Interview lhs, Interview rhs) {
        final double lv = getScore(lhs);
        final double rv = getScore(rhs);
        // The full double value is compared, so fractional differences in scores still affect the
        // order.
        return lv > rv ? -1 : lv < rv ? 1 : 0;
    }

    private double getScore(Interview interview) {
        return  interview==null || interview.results == null || interview.results.averageCodevueScore == null ? 0 : interview.results.averageCodevueScore.doubleValue();
    }

}
