/*
 * A recursive helper that deletes a folder tree depth first.
 */
package com.jirbo.adcolony;

import java.io.File;

class Dir
{
    /**
     * Deletes a folder with everything in it. A missing folder is left alone.
     */
    static void delete(File folder)
    {
        File[] files = folder.listFiles();
        // listFiles returns null for a missing folder or a plain file, so in those cases only the
        // final delete runs.
        if (files != null)
            for (File f : files)
            {
                if (f.isDirectory())
                    delete(f);
                else
                    f.delete();
            }
        folder.delete();
    }
}
