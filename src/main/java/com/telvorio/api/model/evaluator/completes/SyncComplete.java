/*
 * Records the result of one sync call: the touched object, an optional JSONifiable parent and a
 * description, all fixed at construction. The getSyncComplete and getNumberOfSyncCompletes pair
 * lets callers walk any result as a list; here that list is just this instance, and subclasses
 * override it. checkParent and checkObject compare by getId.
 */
package com.telvorio.api.model.evaluator.completes;

import com.telvorio.api.model.JSONifiable;

/**
 * Represents the complete of a sync (post/put/get/delete).
 */
public class SyncComplete {
    final Object modifiedObject;
    // the parent object for this object if there is one.
    final JSONifiable parent;
    final String description; // Description of the transaction.

    /**
     * Constructors without a description argument store "" rather than null.
     */
    public SyncComplete(Object modifiedObject) {
        this.modifiedObject = modifiedObject;
        this.parent = null;
        this.description = "";
    }

    public SyncComplete(Object modifiedObject, JSONifiable parent) {
        this.modifiedObject = modifiedObject;
        this.parent = parent;
        this.description = "";
    }

    public SyncComplete(Object modifiedObject, String description) {
        this.modifiedObject = modifiedObject;
        this.parent = null;
        this.description = description;
    }

    public SyncComplete(Object modifiedObject, JSONifiable parent, String description) {
        this.modifiedObject = modifiedObject;
        this.parent = parent;
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    public Object getModifiedObject() {
        return modifiedObject;
    }

    public JSONifiable getParent() {
        return parent;
    }

    public SyncComplete getSyncComplete(int idx) {
        return this;
    }

    public int getNumberOfSyncCompletes() {
        return 1;
    }

    /**
     * False when either parent is null, so two missing parents never count as a match; otherwise
     * the ids are compared with equals.
     */
    public boolean checkParent(JSONifiable parent) {
        return (parent != null && this.parent != null) ?
                parent.getId().equals(this.parent.getId()) :
                false;
    }

    public boolean checkObject(JSONifiable obj) {
        boolean matches = false;
        // Only a JSONifiable modified object has an id to compare; any other object, or a null
        // argument, gives false.
        if ((obj != null) && (modifiedObject instanceof JSONifiable)) {
            JSONifiable modObject = (JSONifiable)modifiedObject;
            matches = modObject.getId().equals(obj.getId());
        }
        return matches;
    }
}
