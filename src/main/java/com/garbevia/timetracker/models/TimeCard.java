/*
 * Time card record with an id, in and out times kept as strings, and an update id.
 */
package com.garbevia.timetracker.models;

public class TimeCard {
    public String id;
    public String inTime;
    public String outTime;
    public String updateId;
}
