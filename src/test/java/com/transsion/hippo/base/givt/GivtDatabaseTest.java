/*
 * Tests GivtDatabase by writing device and IP lists as files in a temporary directory, pointing
 * the database at their paths and calling init before any lookup. Device rows are tab-separated
 * id, kind and format, and lookups go by the form each row is stored in rather than the form it
 * was written in. IP lines match only as read.
 */
package com.transsion.hippo.base.givt;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GivtDatabaseTest {
    /** MD5 of "123456789012345" as lower-case hex. */
    private static final String IMEI_MD5 = "58b9b9268acaef64ac6a80b0543357e6";

    @TempDir
    Path dir;

    /**
     * Each call writes both files under the fixed names, so the paths it sets are always those of
     * the latest contents.
     */
    private GivtDatabase load(String devices, String ips) throws IOException {
        GivtDatabase db = new GivtDatabase();
        db.setBlackDevice(Files.writeString(dir.resolve("devices.tsv"), devices).toString());
        db.setBlackIp(Files.writeString(dir.resolve("ips.txt"), ips).toString());
        db.init();
        return db;
    }

    @Test
    void deviceRowsAreFoundInTheirStoredForm() throws IOException {
        // The kind and format columns match in any letter case. A raw IDFA is stored upper-cased,
        // a raw IMEI as its lower-case MD5 hex, and an MD5 value lower-cased.
        GivtDatabase db = load("abcd-ef01\tidfa\traw\n123456789012345\tIMEI\tRAW\n"
                + "E10ADC3949BA59ABBE56E057F20F883E\tImei\tMd5\n", "");
        assertTrue(db.inBlackDevice("ABCD-EF01"));
        assertFalse(db.inBlackDevice("abcd-ef01"));
        assertTrue(db.inBlackDevice(IMEI_MD5));
        assertFalse(db.inBlackDevice("123456789012345"));
        assertTrue(db.inBlackDevice("e10adc3949ba59abbe56e057f20f883e"));
        assertFalse(db.inBlackDevice("E10ADC3949BA59ABBE56E057F20F883E"));
    }

    @Test
    void rowsWithoutThreeFieldsOrAKnownKindAreSkipped() throws IOException {
        // Each row here is dropped: two fields, four fields, an MD5 IDFA, and a kind with a
        // trailing space, which shows fields are not trimmed.
        GivtDatabase db = load("two\tIMEI\nfour\tIMEI\tMD5\textra\nidfa-md5\tIDFA\tMD5\n"
                + "space\tIMEI \tMD5\n", "");
        for (String id : new String[] {"two", "four", "IDFA-MD5", "idfa-md5", "space"}) {
            assertFalse(db.inBlackDevice(id), id);
        }
    }

    @Test
    void ipLinesMatchExactlyAsRead() throws IOException {
        GivtDatabase db = load("", "10.0.0.1\n 10.0.0.2\n");
        assertTrue(db.inBlackIp("10.0.0.1"));
        // Neither line is trimmed, so the leading space is part of the stored address.
        assertTrue(db.inBlackIp(" 10.0.0.2"));
        assertFalse(db.inBlackIp("10.0.0.2"));
        assertFalse(db.inBlackIp("10.0.0.3"));
    }

    @Test
    void blankPathsLoadEmptyLists() {
        GivtDatabase db = new GivtDatabase();
        // The device path is never set, and a blank IP path counts as no file.
        db.setBlackIp(" ");
        db.init();
        assertFalse(db.inBlackDevice("ABCD-EF01"));
        assertFalse(db.inBlackIp("10.0.0.1"));
    }

    @Test
    void unreadableFileFailsInitAndKeepsWhatLoadedBefore() throws IOException {
        GivtDatabase db = new GivtDatabase();
        db.setBlackDevice(dir.resolve("missing.tsv").toString());
        // The second init loads devices, then fails on the IP file, and the device list it read
        // stays usable.
        assertThrows(IllegalStateException.class, db::init);
        db.setBlackDevice(Files.writeString(dir.resolve("devices.tsv"), "abcd\tIDFA\tRAW\n").toString());
        db.setBlackIp(dir.resolve("missing.txt").toString());
        assertThrows(IllegalStateException.class, db::init);
        assertTrue(db.inBlackDevice("ABCD"));
    }

    @Test
    void closeDropsBothCachesAndInitLoadsAgain() throws IOException {
        GivtDatabase db = load("abcd\tIDFA\tRAW\n", "10.0.0.1\n");
        // Lookups after close throw NullPointerException, and init reloads from the paths set
        // before.
        db.close();
        assertThrows(NullPointerException.class, () -> db.inBlackDevice("ABCD"));
        assertThrows(NullPointerException.class, () -> db.inBlackIp("10.0.0.1"));
        db.init();
        assertTrue(db.inBlackDevice("ABCD"));
        assertTrue(db.inBlackIp("10.0.0.1"));
    }
}
