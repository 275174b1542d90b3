/*
 * Holds one TURN relay's host, credentials, port and transport, filled from a JSON object by the
 * inherited parseAllKeys, and formats host, port and transport into a "turn:" URI.
 */
package com.telvorio.api.model.live;

import com.telvorio.api.model.JSONifiable;

import org.json.JSONObject;

public class TurnServer extends JSONifiable {

    private static final String URI_FORMAT = "turn:%s:%d?proto=%s";

    public String fqdn;
    public String username;
    public String password;
    public Integer port;
    public String protocol;

    public TurnServer(JSONObject js) {
        parseAllKeys(js);
    }

    @Override
    public String getLogTag() {
        return "TurnServer";
    }

    public String getUri() {
        return String.format(URI_FORMAT, fqdn, port, protocol);
    }

}
