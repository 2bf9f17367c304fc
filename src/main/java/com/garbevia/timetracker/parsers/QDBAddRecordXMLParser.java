package com.garbevia.timetracker.parsers;

import com.garbevia.timetracker.models.GenericResponse;

import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the error code and text of an API_AddRecord or API_EditRecord reply.
 */
public class QDBAddRecordXMLParser extends QDBXMLParser {

    public GenericResponse parse(String xml) throws XmlPullParserException, IOException {
        GenericResponse response = new GenericResponse();
        read(xml, response, new HashMap<String, String>());
        return response;
    }
}
