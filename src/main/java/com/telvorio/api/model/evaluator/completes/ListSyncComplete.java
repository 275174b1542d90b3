package com.telvorio.api.model.evaluator.completes;

import com.telvorio.api.model.JSONifiable;

/**
 * SyncComplete instance for list responses, remembering the class of the list's elements.
 */
public class ListSyncComplete extends SyncComplete {
    /**
     * Element class of the list in the modified object. Both constructors set it, and nothing
     * changes it afterwards.
     */
    Class listClass;

    public ListSyncComplete(Object modifiedObject, Class clz) {
        super(modifiedObject);
        listClass = clz;
    }

    public ListSyncComplete(Object modifiedObject, Class clz, JSONifiable parent) {
        super(modifiedObject, parent);
        listClass = clz;
    }

    public Class getListClass() {
        return listClass;
    }
}
