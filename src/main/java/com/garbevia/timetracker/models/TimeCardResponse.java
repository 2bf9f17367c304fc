/*
 * Reply that wraps one TimeCard plus the inherited error code and text.
 */
package com.garbevia.timetracker.models;

public class TimeCardResponse extends GenericResponse {
    public TimeCard timeCard;
}
