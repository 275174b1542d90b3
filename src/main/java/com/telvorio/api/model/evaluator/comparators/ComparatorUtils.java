/*
 * Maps a SortType to a comparator for interviews or for evaluations. Interviews can sort at
 * random, by date, by rating, by rating or recommendation, by score, by insights score or by start
 * date, and otherwise fall back to alphabetical by name. Evaluations sort by date or by insights
 * score, and otherwise alphabetically. The evaluation comparators receive a JsonGraphBase so they
 * can look up each evaluation's interview.
 */
package com.telvorio.api.model.evaluator.comparators;

import com.telvorio.api.model.evaluator.Evaluation;
import com.telvorio.api.model.evaluator.Interview;
import com.telvorio.api.model.evaluator.JsonGraphBase;

import java.util.Comparator;

public class ComparatorUtils {

    public static enum SortType {
        NONE,
        RANDOM,
        TITLE,
        NAME,
        COMPLETED,
        MY_RATING,
        MY_RATING_OR_RECOMMENDATION,
        SCORE,
        DATE,
        INSIGHTS_SCORE,
        START_DATE,
        ASSESSMENT
    }

    /**
     * This value is fixed once per class load, so every random comparator in a run orders the same
     * interviews identically, while a new run gets a different order.
     */
    private static final long seedBase = System.currentTimeMillis() + System.identityHashCode(ComparatorUtils.class);

    public final static Comparator<Interview> getInterviewComparator(SortType type) {

        Comparator<Interview> comparator = null;

        switch (type) {
            case RANDOM:
                comparator = new InterviewRandomComparator(seedBase);
                break;
            // COMPLETED and DATE share one comparator, so both sort by the interview's taken date.
            case COMPLETED:
            case DATE:
                comparator = new InterviewDateComparator();
                break;
            case MY_RATING:
                comparator = new InterviewRatingComparator();
                break;
            case MY_RATING_OR_RECOMMENDATION:
                comparator = new InterviewRatingOrRecommendationComparator();
                break;
            case SCORE:
                comparator = new InterviewScoreComparator();
                break;
            case INSIGHTS_SCORE:
                comparator = new InterviewInsightsScoreComparator();
                break;
            case START_DATE:
                comparator = new InterviewStartDateComparator();
                break;
            // NONE, TITLE, NAME and ASSESSMENT all land here and sort alphabetically.
            default:
                comparator = new InterviewAlphabeticalComparator();
        }

        return comparator;

    }


    /**
     * Only the insights and alphabetical comparators use jsonGraph, to look up each evaluation's
     * interview.
     */
    public final static Comparator<Evaluation> getEvaluatorComparator(SortType type, final JsonGraphBase jsonGraph) {

        Comparator<Evaluation> comparator = null;

        switch (type) {
            case DATE:
                comparator = new EvaluationDateComparator();
                break;
            case INSIGHTS_SCORE:
                comparator = new EvaluationInsightsScoreComparator(jsonGraph);
                break;
            // Every type other than DATE and INSIGHTS_SCORE, including RANDOM and SCORE, sorts
            // evaluations alphabetically.
            default:
                comparator = new EvaluationAlphabeticalComparator(jsonGraph);
                break;
        }

        return comparator;

    }

}
