/*
 * A base comparator that orders items by a name supplied by a subclass, ignoring case and putting
 * null names first.
 */
package com.telvorio.api.model.evaluator.comparators;

import java.util.Comparator;

public abstract class AlphabeticalComparator<T> implements Comparator<T> {

    @Override
    public int compare(T lhs, T rhs) {
        String lName = getName(lhs);
        String rName = getName(rhs);
        // Two null names compare as equal, and one null sorts ahead of any name; for example, null
        // against "Ann" gives -1.
        return lName==rName && lName==null ? 0
                : lName==null ? -1
                : rName==null ? 1
                : lName.compareToIgnoreCase(rName);
    }

    protected abstract String getName(T item);

}
