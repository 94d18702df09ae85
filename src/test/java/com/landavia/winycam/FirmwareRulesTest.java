/*
 * Checks how FWManager parses firmware file names into versions, how it compares two versions, and
 * which names it accepts as firmware for the connected project. It extends AppTestBase so that a
 * preference such as ProjectName can be written before checkFirmware reads it.
 */
package com.landavia.winycam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The version and firmware-name rules the start screen and the firmware update rest on. */
public class FirmwareRulesTest extends AppTestBase {
    private final FWManager manager = FWManager.getInstance();

    private FWVersion version(String name) {
        return manager.getFWVersion(name);
    }

    @Test
    public void versionCompareOrdersMajorMinorBuild() {
        // The build part compares as a number, so "003" and "3" give 0. toString keeps the
        // three-digit form.
        FWVersion base = version("bb_WC5_1.2.003.bin");
        assertEquals(0, manager.versionCompair(base, version("bb_WC5_1.2.3.bin")));
        // versionCompair answers -1 when its first argument is the newer version and 1 when it is
        // the older one, the reverse of Comparable order.
        assertEquals(-1, manager.versionCompair(version("bb_WC5_2.0.000.bin"), base));
        assertEquals(-1, manager.versionCompair(version("bb_WC5_1.3.000.bin"), base));
        assertEquals(-1, manager.versionCompair(version("bb_WC5_1.2.004.bin"), base));
        assertEquals(1, manager.versionCompair(base, version("bb_WC5_1.2.004.bin")));
        assertEquals("1.2.003", base.toString());
    }

    @Test
    public void firmwareNamesAndProjects() {
        assertNull(version("bb_WC5_1.2.bin"));
        assertFalse(manager.isFWFile("fw_WC5_1.0.1.bin"));
        assertFalse(manager.isFWFile("bb_WC5_1.0.1.zip"));
        // The project name may itself contain an underscore, and only the exact name matches: WC_5
        // passes, while WC_51 and WC do not.
        WinyCamGlobal.putStringPreference("ProjectName", "WC_5");
        assertTrue(manager.checkFirmware("bb_WC_5_1.0.1.bin"));
        assertFalse(manager.checkFirmware("bb_WC_51_1.0.1.bin"));
        assertFalse(manager.checkFirmware("bb_WC_1.0.1.bin"));
    }
}
