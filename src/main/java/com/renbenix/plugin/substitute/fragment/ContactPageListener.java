/*
 * Lets a contact page call back into the screen that holds it without depending on that screen's
 * concrete class.
 */
package com.renbenix.plugin.substitute.fragment;

/**
 * What a contact page (ContactPagerAdapter) asks of the screen that holds it: send a picture to a
 * friend's topic, whether the screen is gone, and a reload of the contacts after a change.
 */
public interface ContactPageListener {
    void sendImageMessage(String topic);

    boolean isFinished();

    void refreshContacts();
}
