/*
 * Signs a URL by hex-encoding the SHA-1 of the URL followed by the key, byte by byte, and
 * appending the result as a signature parameter.
 */
package com.jirbo.adcolony;

import java.security.MessageDigest;

/**
 * Appends a signature parameter to a url: the lower-case hex SHA-1 of the url followed by the key.
 */
class URLSigner
{
    static String sign(String url, String key)
    {
        try
        {
            MessageDigest sha1 = MessageDigest.getInstance("SHA1");
            StringBuilder hex = new StringBuilder();
            for (byte b : sha1.digest((url + key).getBytes("UTF-8")))
                hex.append(JSON.toHexString(b, 2));
            return url + "&signature=" + hex;
        }
        catch (Exception e)
        {
            AdColony.logError("Failed to sign " + url + ": " + e);
            // On failure the URL is returned without a signature, and the error is logged.
            return url;
        }
    }
}
