/* The app's start here: MainActivity under Robolectric, its host (mvn test -Dtest=StartApp). */
package org.apache.cordova;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        AppHost host = new AppHost();
        System.out.println("Started " + host.activity.getComponentName().getClassName() + " at " + host.activity.launchUrl
                + " with plug-in " + host.plugins.getPlugin("SafExplorer").getClass().getName()
                + " and storage " + host.storage.treeUri());
    }
}
