/*
 * Checks three library parts on their own: JSON survives saving and loading, malformed JSON text
 * gives null instead of an exception, and DataDownloader rejects content with the wrong hash and
 * leaves nothing on disk. The tests use the game activity and the server fields inherited from
 * AdColonyTestCase.
 */
package com.jirbo.adcolony;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.File;

import org.junit.Test;

public class LibraryPartsTest extends AdColonyTestCase
{
    @Test
    public void jsonSavedToAFileLoadsBackTheSame() throws Exception
    {
        configure();
        JSON.JSObject o = JSON.parse("{name: \"G\\u00f6ld\\n/\", \"list\": [1, -2.5e3, true, null, {}], \"nan\": NaN}");
        // Setting index 6 on a five-element list skips index 5, so the saved form must also
        // reproduce however that gap is filled.
        o.get("list").set(6, "after a gap");
        // save stores the data under the given name plus ".x" in the game's files folder, which is
        // the file the last check reads back.
        o.save("test.properties");
        JSON.JSObject loaded = JSON.load("test.properties");
        assertEquals(o.toJSON(), loaded.toJSON());
        assertEquals("G\u00f6ld\n/", loaded.getString("name"));
        // -2.5e3 is -2500, so toInt must apply the exponent.
        assertEquals(-2500, loaded.get("list").get(1).toInt());
        // The file is not plain text.
        assertFalse(new String(java.nio.file.Files.readAllBytes(
            new File(game.getFilesDir(), "test.properties.x").toPath())).contains("list"));
    }

    @Test
    public void malformedJsonParsesToNull() throws Exception
    {
        // A trailing comma, an unclosed array, an unterminated string and a truncated literal each
        // give null.
        assertNull(JSON.parse("{\"a\": 1,}"));
        assertNull(JSON.parse("[1, 2"));
        assertNull(JSON.parse("\"open"));
        assertNull(JSON.parse("tru"));
        // Whitespace before and after a complete value is accepted, and the stream overload skips
        // a leading newline.
        assertEquals(3, JSON.parse(" \n[1, 2, 3] ").count());
        assertEquals(42, JSON.parse(new ByteArrayInputStream("\n42".getBytes())).toInt());
    }

    @Test
    public void aDownloadWithTheWrongHashFailsAndLeavesNoFile() throws Exception
    {
        File folder = new File(game.getFilesDir(), "dl");
        folder.mkdirs();
        String url = "http://ads.example/clients/media/endcard.png";
        DataDownloader bad = new DataDownloader(url, folder + "/endcard.png", 0, "0000");
        bad.run();
        assertFalse(bad.success);
        // Three received requests mean the download was attempted three times, and success still
        // stayed false.
        assertEquals(3, server.received("endcard.png").size());
        assertEquals(0, folder.list().length);

        // A file that is missing on the server gives null from the static download, and a
        // downloader with no hash for it still writes nothing.
        assertNull(DataDownloader.download("http://ads.example/clients/missing.png"));
        new DataDownloader("http://ads.example/clients/missing.png", folder + "/missing.png", 0, null).run();
        assertEquals(0, folder.list().length);
    }
}
