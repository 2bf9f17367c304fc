/*
 * Authentication reply holding a user id, ticket and action on top of the shared error fields.
 */
package com.garbevia.timetracker.models;

public class AuthenticationResponse extends GenericResponse {
    public String userId;
    public String ticket;
    public String action;
}
