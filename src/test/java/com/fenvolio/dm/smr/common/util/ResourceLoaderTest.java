/*
 * Checks that getResource opens a file path, then a classpath resource, and throws
 * FileNotFoundException when neither exists. It also checks that getPassword returns a file's
 * first line trimmed, or its argument unchanged when that is not a file.
 */
package com.fenvolio.dm.smr.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.InputStream;

import org.junit.Test;

public class ResourceLoaderTest {

    @Test
    public void opensAFileOrAClasspathResource() throws Exception {
        File file = File.createTempFile("resource", ".txt");
        file.deleteOnExit();
        FileWriter writer = new FileWriter(file);
        writer.write("  secret  \nsecond line\n");
        writer.close();

        InputStream in = ResourceLoader.getResource(file.getPath());
        // The first byte is the leading space, so getResource returns the content untouched; only
        // getPassword trims.
        assertEquals(' ', in.read());
        in.close();
        in = ResourceLoader.getResource("keys/truststore.p12");
        in.close();
        try {
            ResourceLoader.getResource("no/such/resource");
            fail("Opened a missing resource");
        } catch (FileNotFoundException e) {
            // expected
        }

        assertEquals("secret", ResourceLoader.getPassword(file.getPath()));
        // Not a file, so the text itself is returned as the password.
        assertEquals("not-a-file", ResourceLoader.getPassword("not-a-file"));
    }
}
