package com.pelravan.dapchain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);

    static void assertNativeStart(Intent intent, String addr, String gw, String brand, int socket) {
        assertEquals(DapChainVpnServiceNative.class.getName(), intent.getComponent().getClassName());
        assertEquals(addr, intent.getStringExtra(DapChainVpnServiceNative.EXTRA_ADDR));
        assertEquals(gw, intent.getStringExtra(DapChainVpnServiceNative.EXTRA_GW));
        assertEquals(brand, intent.getStringExtra(DapChainVpnServiceNative.EXTRA_BRAND));
        assertEquals(socket, intent.getIntExtra(DapChainVpnServiceNative.EXTRA_SOCKET, -1));
    }

    private MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void launcherStartsMainActivityWhichTakesConfigurationChanges() throws Exception {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> cls =
                Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller =
                Robolectric.buildActivity(cls, launcher).setup();
        Activity activity = controller.get();
        assertTrue(activity instanceof MainActivity);
        assertTrue(activity.isResumed());

        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(landscape);
        assertSame(activity, controller.get());
        assertTrue(ShadowLog.getLogsForTag(MainActivity.LOG_TAG).stream()
                .anyMatch(l -> l.msg.equals("onConfigurationChanged() Called")));
    }

    @Test
    public void prepareVpnStopsNativeServiceThenAsksConsentOrStartsIt() {
        MainActivity activity = launch();
        Intent consent = new Intent("consent");
        ShadowVpnService.setPrepareResult(consent);
        activity.prepareVpn("127.0.0.2", "127.0.0.1", "Dive", 7);
        assertEquals(DapChainVpnServiceNative.class.getName(),
                shadowApp.getNextStoppedService().getComponent().getClassName());
        assertEquals(123, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        assertNull(shadowApp.getNextStartedService());

        ShadowVpnService.setPrepareResult(null);
        activity.prepareVpn("127.0.0.3", "127.0.0.1", "Dive", 8);
        assertEquals(DapChainVpnServiceNative.class.getName(),
                shadowApp.getNextStoppedService().getComponent().getClassName());
        assertNativeStart(shadowApp.getNextStartedService(), "127.0.0.3", "127.0.0.1", "Dive", 8);
    }

    @Test
    public void consentAnswerStartsNativeServiceOrFailsTunnel() {
        MainActivity activity = launch();
        Intent consent = new Intent("consent");
        ShadowVpnService.setPrepareResult(consent);
        activity.prepareVpn("127.0.0.2", "127.0.0.1", "Dive", 7);
        shadowOf(activity).receiveResult(consent, Activity.RESULT_OK, null);
        assertNativeStart(shadowApp.getNextStartedService(), "127.0.0.2", "127.0.0.1", "Dive", 7);

        DapChainVpnService.m_socketTun = 5;
        activity.prepareVpn("127.0.0.2", "127.0.0.1", "Dive", 7);
        shadowOf(activity).receiveResult(consent, Activity.RESULT_CANCELED, null);
        assertEquals(-1, DapChainVpnService.m_socketTun);
        assertNull(shadowApp.getNextStartedService());
    }

    @Test
    public void activityStopsNativeServiceAndStartsAndStopsBackgroundService() {
        MainActivity activity = launch();
        activity.stopDapChainVpnServiceNative();
        assertEquals(DapChainVpnServiceNative.class.getName(),
                shadowApp.getNextStoppedService().getComponent().getClassName());
        activity.startService();
        assertEquals(DapChainVpnService.class.getName(),
                shadowApp.getNextStartedService().getComponent().getClassName());
        activity.stopService();
        assertEquals(DapChainVpnService.class.getName(),
                shadowApp.getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void downloadNewVersionEnqueuesApkToDownloadFolder() {
        MainActivity activity = launch();
        activity.downloadNewVersion("https://localhost/app.apk", "Dive");
        activity.downloadNewVersion("https://localhost/app.apk", "Dive", "2.1");
        ShadowDownloadManager dm =
                shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
        assertEquals(2, dm.getRequestCount());
        String[] names = {"Dive.apk", "Dive2.1.apk"};
        for (int i = 0; i < 2; i++) {
            ShadowDownloadManager.ShadowRequest request = shadowOf(dm.getRequest(i));
            assertEquals("https://localhost/app.apk", request.getUri().toString());
            assertEquals("/storage/emulated/0/Download/" + names[i], request.getDestination().getPath());
            assertEquals("Dive", request.getTitle());
            assertEquals("Downloading", request.getDescription());
        }
    }
}
