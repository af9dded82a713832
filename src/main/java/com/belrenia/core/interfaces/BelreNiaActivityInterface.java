/*
 * Callbacks a host activity gives fragments: setting the title and starting a new incidence.
 */
package com.belrenia.core.interfaces;

public interface BelreNiaActivityInterface {
    void onFragmentAttached(String title);
    void createIncidence();
}
