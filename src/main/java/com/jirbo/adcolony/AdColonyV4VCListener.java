/*
 * A single callback that games implement to learn the outcome of V4VC ads.
 */
package com.jirbo.adcolony;

/**
 * Told of each V4VC result: success, the currency name and the amount earned.
 */
public interface AdColonyV4VCListener
{
    void onV4VCResult(boolean success, String name, int amount);
}
