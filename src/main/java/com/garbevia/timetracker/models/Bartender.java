/*
 * Minimal bartender record that holds nothing but an id string.
 */
package com.garbevia.timetracker.models;

public class Bartender {
    public String id;
}
