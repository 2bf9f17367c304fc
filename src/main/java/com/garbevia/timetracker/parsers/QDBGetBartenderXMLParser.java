/*
 * Turns the bartender query's reply into a BartenderResponse. The shared reader sets the error
 * fields and collects the first record's children, and a Bartender is made only when that record
 * exists.
 */
package com.garbevia.timetracker.parsers;

import com.garbevia.timetracker.models.Bartender;
import com.garbevia.timetracker.models.BartenderResponse;

import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads the bartender query's reply: the first record's id, or no bartender without a record.
 */
public class QDBGetBartenderXMLParser extends QDBXMLParser {

    public BartenderResponse parse(String xml) throws XmlPullParserException, IOException {
        BartenderResponse response = new BartenderResponse();
        Map<String, String> record = new HashMap<>();
        read(xml, response, record);
        // An empty map means the reply had no record element, so bartender stays null.
        if (!record.isEmpty()) {
            response.bartender = new Bartender();
            response.bartender.id = record.get("record_id_");
        }
        return response;
    }
}
