/*
 * Base reply carrying an error code and text that the other response types extend.
 */
package com.garbevia.timetracker.models;

public class GenericResponse {
    public String errorCode;
    public String errorText;
}
