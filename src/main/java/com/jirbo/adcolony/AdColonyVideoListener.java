/*
 * A single callback that a game implements to learn when ad playback is over.
 */
package com.jirbo.adcolony;

/**
 * Told when a video ad, and any dialog after it, has closed.
 */
public interface AdColonyVideoListener
{
    void onAdColonyVideoFinished();
}
