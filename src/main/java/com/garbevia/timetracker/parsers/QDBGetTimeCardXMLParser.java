/*
 * Turns the time-card query's reply into a TimeCardResponse. The shared reader sets the error
 * fields and collects the first record's children, which become a TimeCard's id, update id, in
 * time and out time.
 */
package com.garbevia.timetracker.parsers;

import com.garbevia.timetracker.models.TimeCard;
import com.garbevia.timetracker.models.TimeCardResponse;

import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads the time-card query's reply: the first record (fields 3, 8 and 9), or no card without one.
 */
public class QDBGetTimeCardXMLParser extends QDBXMLParser {

    public TimeCardResponse parse(String xml) throws XmlPullParserException, IOException {
        TimeCardResponse response = new TimeCardResponse();
        Map<String, String> record = new HashMap<>();
        read(xml, response, record);
        // Without a record the map stays empty and timeCard stays null; a record lacking one of
        // the four children leaves just that field null.
        if (!record.isEmpty()) {
            response.timeCard = new TimeCard();
            response.timeCard.id = record.get("record_id_");
            response.timeCard.updateId = record.get("update_id");
            response.timeCard.inTime = record.get("in_time");
            response.timeCard.outTime = record.get("out_time");
        }
        return response;
    }
}
