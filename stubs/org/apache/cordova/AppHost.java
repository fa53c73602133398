/*
 * Stand-in for the device that hosts the app under Robolectric: installs the storage stand-in
 * as the system would, starts MainActivity doing the part that Robolectric's WebView does not
 * (page finished), and passes actions to the plug-in as the web code's cordova.exec does.
 * The start (StartApp) and the tests share it.
 */
package org.apache.cordova;

import android.Manifest;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.ProviderInfo;
import android.provider.DocumentsContract;
import android.view.View;

import device.DeviceStorage;
import io.evvavan.MainActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;

import static org.robolectric.Shadows.shadowOf;

public class AppHost {
    public final DeviceStorage storage = installStorage();
    public final MainActivity activity;
    public final PluginManager plugins;
    public final View webView;
    public PluginResult result;

    public AppHost() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class)
                .create().start().postCreate(null).resume();
        activity = controller.get();
        plugins = activity.appView.getPluginManager();
        webView = activity.appView.getView();
        plugins.postMessage("onPageFinished", activity.launchUrl);
        controller.visible();
    }

    /** Runs the plug-in's action on args as JSON, keeping in result its first answer, the one Cordova delivers. */
    public boolean exec(String action, Object... args) throws JSONException {
        result = null;
        return plugins.getPlugin("SafExplorer").execute(action, new JSONArray(args).toString(),
                new CallbackContext("SafExplorer1", activity.appView) {
                    @Override
                    public void sendPluginResult(PluginResult pluginResult) {
                        if (!isFinished()) {
                            result = pluginResult;
                        }
                        super.sendPluginResult(pluginResult);
                    }
                });
    }

    private static DeviceStorage installStorage() {
        ProviderInfo info = new ProviderInfo();
        info.authority = info.packageName = DeviceStorage.AUTHORITY;
        info.name = DeviceStorage.class.getName();
        info.exported = info.grantUriPermissions = true;
        info.readPermission = info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
        ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packageManager.addOrUpdateProvider(info);
        try {
            packageManager.addIntentFilterForProvider(new ComponentName(info.packageName, info.name),
                    new IntentFilter(DocumentsContract.PROVIDER_INTERFACE));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return Robolectric.buildContentProvider(DeviceStorage.class).create(info).get();
    }
}
