/*
 * Plain pairing of a phase code with a date, with no behaviour.
 */
package com.zallavex.structure.model;

import java.util.Date;

public class PhasePosition {
    public String phaseCode;
    public Date date;
}
