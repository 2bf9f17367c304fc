package com.garbevia.timetracker.parsers;

import android.util.Xml;

import com.garbevia.timetracker.models.GenericResponse;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads a QuickBase reply: a qdbapi document whose children hold the errcode and errtext, and
 * for a query one record element a row, named after the field labels.
 */
abstract class QDBXMLParser {

    /**
     * Sets the response's error code and text, fills record with the first record's children and
     * returns the other children of qdbapi by name.
     */
    protected Map<String, String> read(String xml, GenericResponse response, Map<String, String> record)
            throws XmlPullParserException, IOException {
        Map<String, String> reply = new HashMap<>();
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader(xml));
        int records = 0;
        String text = "";
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG) {
                text = "";
                if (parser.getDepth() == 2 && "record".equals(parser.getName())) {
                    records++;
                }
            } else if (event == XmlPullParser.TEXT) {
                text = parser.getText();
            } else if (event == XmlPullParser.END_TAG) {
                if (parser.getDepth() == 2) {
                    reply.put(parser.getName(), text);
                } else if (parser.getDepth() == 3 && records == 1) {
                    record.put(parser.getName(), text);
                }
            }
        }
        response.errorCode = reply.get("errcode");
        response.errorText = reply.get("errtext");
        return reply;
    }
}
