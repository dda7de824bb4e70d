/*
 * Checks that parsing a version answer puts the Latest entry first, then the Version array in its
 * own order, and drops an entry that lacks the required fields.
 */
package com.zenledex.lib.management;

import static org.junit.Assert.assertEquals;

import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VersionTest {

    /**
     * Builds one complete entry in the relaxed syntax org.json accepts (unquoted keys, single
     * quotes). Every field derives from code, so the joined output shows which entry landed where.
     */
    private static String version(int code) {
        return "{VersionCode:" + code + ", VersionName:'1." + code + "', BuildDate:'2024-0" + code + "-01',"
                + " ReleaseDate:'2024-0" + code + "-02', Firmware:'/fw/" + code + ".bin', Summary:'s', ChangedLog:'c'}";
    }

    @Test
    public void latestComesFirstAndIncompleteEntriesAreSkipped() throws Exception {
        // The entry holding only VersionCode 9 is the incomplete one that must not appear.
        JSONObject answer = new JSONObject("{Latest:" + version(3) + ", Version:[" + version(2) + ", {VersionCode:9}, "
                + version(1) + "]}");
        String versions = Version.parseVersions(answer).stream()
                .map(v -> v.getVersionCode() + " " + v.getVersionName() + " " + v.getReleaseDate() + " "
                        + v.getFirmwareLocation())
                .collect(Collectors.joining(", "));
        assertEquals("3 1.3 2024-03-02 /fw/3.bin, 2 1.2 2024-02-02 /fw/2.bin, 1 1.1 2024-01-02 /fw/1.bin", versions);
    }
}
