/*
 * Checks that a newly started app registers the SafExplorer plug-in under that name, and that
 * execute answers false for an action the plug-in does not handle, leaving it to Cordova.
 */
package io.evvavan;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cordova.SafExplorer.SafExplorer;

import org.apache.cordova.AppHost;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsWithSafExplorerRegistered() {
        assertTrue(new AppHost().plugins.getPlugin("SafExplorer") instanceof SafExplorer);
    }

    @Test
    public void unknownActionIsLeftToCordova() throws Exception {
        assertFalse(new AppHost().exec("renameFile", "content://device.storage/document/x"));
    }
}
