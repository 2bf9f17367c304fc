/*
 * Reply that wraps one Bartender plus the inherited error code and text.
 */
package com.garbevia.timetracker.models;

public class BartenderResponse extends GenericResponse {
    public Bartender bartender;
}
