package com.jirbo.adcolony;

/**
 * The video activity for phones.
 */
public class AdColonyFullscreen extends AdColonyVideo
{
}
