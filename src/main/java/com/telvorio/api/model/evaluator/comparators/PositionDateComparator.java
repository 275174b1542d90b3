/*
 * Sorts positions newest first by their modifyDate string, with missing dates placed last.
 */
package com.telvorio.api.model.evaluator.comparators;

import com.telvorio.api.model.evaluator.Position;

public class PositionDateComparator extends DateStringComparator<Position> {

    @Override
    protected String getDateString(Position position) {
        return position.modifyDate;
    }

}
