/*
 * Sorts positions case-insensitively by title, putting positions with no title first.
 */
package com.telvorio.api.model.evaluator.comparators;

import com.telvorio.api.model.evaluator.Position;

public class PositionAlphabeticalComparator extends AlphabeticalComparator<Position> {

    @Override
    protected String getName(Position position) {
        return position.title;
    }

}
