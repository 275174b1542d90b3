/*
 * Matches a position's title case-insensitively against the filter and, when isEditableOnly is
 * set, also requires Position.isEditEnabled to approve it.
 */
package com.telvorio.api.model.evaluator.predicates;

import com.telvorio.api.model.evaluator.Position;

/**
 * Combines the name matching for case-insensitive matching with the EDITABLE restriction for position infos
 */
public class PositionPredicate extends CaseInsensitivePredicate<Position> {
    final boolean isEditableOnly;

    public PositionPredicate(String filter, boolean isEditableOnly) {
        super(filter);
        this.isEditableOnly = isEditableOnly;
    }

    @Override
    protected String getName(Position pos) {
        return pos.title;
    }

    @Override
    public boolean isValid(Position position) {
        // The null and editable checks run before the base test, so getName never receives a null
        // position.
        return ((position != null) && (!isEditableOnly || Position.isEditEnabled(position))) ?
                super.isValid(position) :
                false;
    }

}
