package com.telvorio.api.model.evaluator;

import com.telvorio.api.model.JSONifiable;
import com.telvorio.api.model.JSONifiableMap;

import java.util.List;

/**
 * Base for a graph of JSON-backed objects, holding a map for each
 * top-level type that can be queried by class and id.
 */
public abstract class JsonGraphBase {

    // Queries the graph by class and id
    public <T extends JSONifiable> T get(Class<T> cls, String id) {
        // Unchecked cast that trusts getMapForClass to return the map matching cls.
        JSONifiableMap<T> map = (JSONifiableMap<T>)getMapForClass(cls);
        return map.get(id);
    }

    /**
     * Every call on the base class throws. Subclasses must override this for each class they hold
     * a map for.
     */
    public JSONifiableMap getMapForClass(Class cls) {
        throw new RuntimeException("Must be a valid class that we have a map for.");
    }

    public JSONifiableMap<Position> getPositions() { return getMapForClass(Position.class); }
    /**
     * A null id returns null without querying the map.
     */
    public Position getPosition(String id) { return id == null ? null : getPositions().get(id); }
    public JSONifiableMap<Interview> getInterviews() { return getMapForClass(Interview.class); }
    public List<Interview> getInterviews(Position pos) { return null; }
    public Interview getInterview(String id) {
        return getInterviews().get(id);
    }
    public JSONifiableMap<Evaluation> getEvaluations() {
        return null;
    }
    public JSONifiableMap<ScheduledInterview> getSchedule() {
        return null;
    }
}
