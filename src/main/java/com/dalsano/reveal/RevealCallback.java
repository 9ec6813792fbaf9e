/*
 * Declares the three callbacks Reveal implements: countdown start, reveal start, reveal end.
 */
package com.dalsano.reveal;

public interface RevealCallback {

    void countdownStart();
    void revealStart();
    void revealEnd();
}
