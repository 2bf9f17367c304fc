/*
 * Turns an API_Authenticate reply into an AuthenticationResponse. The shared reader sets the error
 * fields, and the action, ticket and userid children of qdbapi fill in the rest.
 */
package com.garbevia.timetracker.parsers;

import com.garbevia.timetracker.models.AuthenticationResponse;

import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads the reply to API_Authenticate.
 */
public class QDBAuthXMLParser extends QDBXMLParser {

    public AuthenticationResponse parse(String xml) throws XmlPullParserException, IOException {
        AuthenticationResponse response = new AuthenticationResponse();
        Map<String, String> reply = read(xml, response, new HashMap<String, String>());
        // A child missing from the reply leaves its field null.
        response.action = reply.get("action");
        response.ticket = reply.get("ticket");
        response.userId = reply.get("userid");
        return response;
    }
}
