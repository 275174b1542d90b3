/*
 * Holds a live interview's state: position, host, rating, comments, the session list, and synced
 * answers and comments keyed by code. Sessions are first built from API sessions carrying only
 * codes and can later be replaced by a copy of a full list. Lookups by session code treat "lobby"
 * apart, returning no session but the lobby name.
 */
package com.telvorio.api.webrtc;

import com.telvorio.api.model.evaluator.Account;
import com.telvorio.api.model.evaluator.Answer;
import com.telvorio.api.model.evaluator.Comment;
import com.telvorio.api.model.evaluator.Interview;
import com.telvorio.api.model.evaluator.Position;
import com.telvorio.api.model.evaluator.Session;
import com.telvorio.api.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class LiveInfo {
    public String position;
    public String interview;
    public String host;
    public Account account;
    public float rating;
    public String recommendation;
    public List<Comment> comments = new ArrayList<Comment>();
    public List<Session> sessions;
    
    public Interview interviewForTags = null;
    public Position positionOnSync = null;

    // Map is session code vs answer list for that session.
    public HashMap<String /* sessionCode */, List<Answer> /* all sync'd answers(qi's) */> sessionAnswers = new HashMap<String, List<Answer>>();
    
    public HashMap<String, List<Comment>> perAnswerComments = new HashMap<String, List<Comment>>();
    
    /**
     * True only once a synced position exists and its rating mode is per question; a null position
     * gives false.
     */
    public boolean isPerQuestion() {
        return positionOnSync != null && positionOnSync.ratingMode == Position.RatingMode.PER_QUESTION;
    }
    
    /**
     * An unknown code gets a fresh empty list that is not stored in the map, so items added to it
     * are not kept.
     */
    public List<Answer> getAnswers(String sessionCode) {
    	return sessionAnswers.containsKey(sessionCode) ? sessionAnswers.get(sessionCode) : new ArrayList<Answer>();
    }
    
    /**
     * Each created session carries only the code copied from its API session.
     */
    public void setInitialSessions(com.telvorio.api.model.Session[] apiSessions) {
        sessions = new ArrayList<Session>();
        for (com.telvorio.api.model.Session s : apiSessions) {
            Session session = new Session(null,null);
            session.code = s.code;
            
            sessions.add(session);
        }
    }

    public String lobbyName;

    public void setLobbyName(String lobbyName) {
        this.lobbyName = lobbyName;
    }

    /**
     * Relies on sessions having been set first, since the field starts null.
     */
    public boolean isMultiSession() {
        return sessions.size() > 1;
    }

    public List<Session> getAllSessions() {
        return sessions;
    }

    public void setSessions(List<Session> sessions) {
        // Copies the list so later changes to the caller's list don't alter the one held here.
        this.sessions = new ArrayList<Session>(sessions);
    }

    public Session getSessionFromCode(String code) {
        Session selected = null;

        // "lobby" is never searched, so it yields null; null entries are compared through a null
        // code.
        if (!"lobby".equals(code)) {
            for (Session s : sessions) {
                if (Utils.equalsWithNulls((s != null ? s.code : null), code)) {
                    selected = s;
                    break;
                }
            }
        }

        return selected;
    }

    public String getIdForSessionCode(String sessionCode) {
        Session s = getSessionFromCode(sessionCode);
        return s!=null ? s.id : null;
    }

    public String getNameForSessionCode(String sessionCode) {
        // Returned when no session matches the code.
        String name = "????";

        if ("lobby".equals(sessionCode)) {
            name = lobbyName;
        } else {
            for (Session s : sessions) {
                if (Utils.equalsWithNulls((s != null ? s.code : null), sessionCode)) {
                    name = s.name;
                    break;
                }
            }
        }

        return name;
    }

}
