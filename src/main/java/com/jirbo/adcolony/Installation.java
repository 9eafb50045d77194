/*
 * Gives the device a lasting id. id reads it from the app's private INSTALLATION file, or, when
 * the file is missing or empty, makes a random UUID and writes it there. The method is
 * synchronized, so two first calls in one process cannot create different ids.
 */
package com.jirbo.adcolony;

import android.app.Activity;
import android.content.Context;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.UUID;

/**
 * A random id made on first use and kept in a private file, so later runs return the same one.
 */
class Installation
{
    static final String INSTALLATION = "INSTALLATION";
    static synchronized String id(Activity activity)
    {
        String id = null;
        try
        {
            FileInputStream in = activity.openFileInput(INSTALLATION);
            byte[] bytes = new byte[in.available()];
            int count = in.read(bytes);
            in.close();
            // An empty file yields no id, so a new id is made and the file is rewritten.
            if (count > 0)
                id = new String(bytes, 0, count);
        }
        catch (Exception e)
        {
            // No id yet: make one below.
        }
        if (id == null)
        {
            id = UUID.randomUUID().toString();
            try
            {
                FileOutputStream out = activity.openFileOutput(INSTALLATION, Context.MODE_PRIVATE);
                out.write(id.getBytes());
                out.close();
            }
            catch (Exception e)
            {
                AdColony.logError("Failed to save the installation id: " + e);
            }
        }
        return id;
    }
}
