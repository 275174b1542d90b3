/*
 * Gives interviews a stable pseudo-random order. Each interview's code comes from reseeding one
 * shared Random with the seed base plus the hash of the interview's id.
 */
package com.telvorio.api.model.evaluator.comparators;

import com.telvorio.api.model.evaluator.Interview;

import java.util.Comparator;
import java.util.Random;

public class InterviewRandomComparator implements Comparator<Interview> {

    final Random random = new Random();

    final long seedBase;

    public InterviewRandomComparator(long seedBase) {
        this.seedBase = seedBase;
    }

    @Override
    public int compare(Interview lhs, Interview rhs) {
        return Integer.compare(getCode(lhs), getCode(rhs));
    }

    /**
     * This method is synchronized because reseeding and then drawing from the single Random must
     * not interleave across threads. The same id always yields the same code.
     */
    private synchronized int getCode(Interview interview) {
        if (interview==null) {
            // A null interview gets code 0.
            return 0;
        }
        random.setSeed(seedBase + interview.id.hashCode());
        return random.nextInt();
    }

}
