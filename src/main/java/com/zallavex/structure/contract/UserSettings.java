/*
 * Declares one boolean flag with its setter and getter.
 */
package com.zallavex.structure.contract;

public interface UserSettings {
    void setIsUserTooYoung(boolean isUserTooYoung);
    boolean isUserTooYoung();
}
