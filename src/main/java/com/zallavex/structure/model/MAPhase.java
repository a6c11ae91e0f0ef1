/*
 * Plain holder of a phase's code, description and name, with no behaviour.
 */
package com.zallavex.structure.model;

public class MAPhase {
    public String code;
    public String description;
    public String name;
}
