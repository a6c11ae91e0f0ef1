/*
 * Plain holder of a menu's code, description, name and short name, with no behaviour.
 */
package com.zallavex.structure.model;

public class MAMenu {
    public String code;
    public String description;
    public String name;
    public String shortName;
}
