/*
 * Declares three callbacks into the contact list screen that take no arguments and return nothing.
 */
package com.renbenix.plugincommon;

/**
 * The contact list screen, kept in the global map as "contactview".
 */
public interface ContactListUIItf {
    void refreshMystatus();

    void refreshMystatusforce();

    void changeListOnly();
}
