/*
 * Checks the Constrent helpers: bytes become uppercase hex, a file's UTF-8 text is read without
 * its leading byte-order mark, and the address helpers give either an empty string or a
 * well-formed address, since a test machine may have no matching interface.
 */
package com.ralnerex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class ConstrentTest {
    @Test
    public void helpersGiveHexAddressesAndFileText() throws Exception {
        assertEquals("0AFF", Constrent.bytesToHex(new byte[]{0x0A, (byte) 0xFF}));
        File f = File.createTempFile("constrent", ".txt");
        Files.write(f.toPath(), new byte[]{(byte) 0xEF, (byte) 0xBB, (byte) 0xBF, 'h', (byte) 0xC3, (byte) 0xA9});
        assertEquals("h\u00e9", Constrent.loadFileAsString(f.getPath()));
        assertTrue(Constrent.getIPAddress(true).matches("|\\d+\\.\\d+\\.\\d+\\.\\d+"));
        assertTrue(Constrent.getIPAddress(false).matches("|[0-9A-F:]+"));
        assertTrue(Constrent.getMACAddress(null).matches("|([0-9A-F]{2}:)*[0-9A-F]{2}"));
    }
}
