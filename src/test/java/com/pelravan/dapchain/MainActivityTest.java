/*
 * Robolectric tests of MainActivity's VPN control, each building the activity through setup(),
 * calling its methods directly and reading back what it started, stopped or logged. Robolectric's
 * shadow application queues service intents in order. The static helpers and CONSENT are shared
 * with VpnServicesTest. ShadowVpnService.setPrepareResult stands for the user's VPN consent: a
 * non-null intent means consent is still pending, and null means it was given.
 */
package com.pelravan.dapchain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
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

    /**
     * Handed to setPrepareResult as the consent request and back to receiveResult as the intent
     * that request started, so it only has to be a non-null Intent.
     */
    static final Intent CONSENT = new Intent("consent");

    /**
     * Shadow of the one test Application; its started and stopped service queues persist within a
     * test, so each getNext call consumes one entry.
     */
    static ShadowApplication app() {
        return shadowOf(RuntimeEnvironment.getApplication());
    }

    /**
     * Consumes the oldest queued start, so calls must follow the order in which the code started
     * services; an empty queue gives a NullPointerException rather than an assertion failure.
     */
    static void assertStarted(Class<?> service) {
        assertEquals(service.getName(), app().getNextStartedService().getComponent().getClassName());
    }

    static void assertStopped(Class<?> service) {
        assertEquals(service.getName(), app().getNextStoppedService().getComponent().getClassName());
    }

    static void assertNativeStarted(String addr, int socket) {
        Intent intent = app().peekNextStartedService();
        assertStarted(DapChainVpnServiceNative.class);
        assertEquals(addr + " 127.0.0.1 Dive " + socket,
                intent.getStringExtra(DapChainVpnServiceNative.EXTRA_ADDR) + " "
                + intent.getStringExtra(DapChainVpnServiceNative.EXTRA_GW) + " "
                + intent.getStringExtra(DapChainVpnServiceNative.EXTRA_BRAND) + " "
                + intent.getIntExtra(DapChainVpnServiceNative.EXTRA_SOCKET, -1));
    }

    /**
     * JUnit makes a new instance per test method, so every test gets a fresh activity driven
     * through create, start and resume.
     */
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

    @Test
    public void launcherStartsMainActivityWhichTakesConfigurationChanges() throws Exception {
        // Resolves the launcher intent for com.pelravan.DiveVPN and loads whatever class it names,
        // so the test fails if the launcher entry does not lead to a resumed MainActivity.
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.pelravan.DiveVPN");
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class),
                launcher).setup();
        Activity launched = controller.get();
        assertTrue(launched instanceof MainActivity && launched.isResumed());

        // Copies the current configuration so that only the orientation differs.
        // configurationChange either recreates the activity or calls onConfigurationChanged,
        // depending on the configChanges the manifest declares.
        Configuration landscape = new Configuration(launched.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(landscape);
        // The same instance means no recreation took place, and the log line shows the activity's
        // own onConfigurationChanged ran.
        assertSame(launched, controller.get());
        assertTrue(ShadowLog.getLogsForTag(MainActivity.LOG_TAG).stream()
                .anyMatch(log -> log.msg.equals("onConfigurationChanged() Called")));
    }

    @Test
    public void prepareVpnStopsNativeServiceThenAsksConsentOrStartsIt() {
        // With consent pending, prepareVpn must stop the native service first, then launch the
        // consent activity with request code 123, and start no service.
        ShadowVpnService.setPrepareResult(CONSENT);
        activity.prepareVpn("127.0.0.2", "127.0.0.1", "Dive", 7);
        assertStopped(DapChainVpnServiceNative.class);
        assertEquals(123, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        assertNull(app().getNextStartedService());

        // With consent already given, it stops the native service and then starts it again
        // directly with the new arguments.
        ShadowVpnService.setPrepareResult(null);
        activity.prepareVpn("127.0.0.3", "127.0.0.1", "Dive", 8);
        assertStopped(DapChainVpnServiceNative.class);
        assertNativeStarted("127.0.0.3", 8);
    }

    @Test
    public void consentAnswerStartsNativeServiceOrFailsTunnel() {
        ShadowVpnService.setPrepareResult(CONSENT);
        activity.prepareVpn("127.0.0.2", "127.0.0.1", "Dive", 7);
        shadowOf(activity).receiveResult(CONSENT, Activity.RESULT_OK, null);
        assertNativeStarted("127.0.0.2", 7);

        // m_socketTun is static and shared by all tests. Setting it to 5 shows that the later -1
        // was written by the cancelled answer, not left over.
        DapChainVpnService.m_socketTun = 5;
        activity.prepareVpn("127.0.0.2", "127.0.0.1", "Dive", 7);
        shadowOf(activity).receiveResult(CONSENT, Activity.RESULT_CANCELED, null);
        assertEquals(-1, DapChainVpnService.m_socketTun);
        assertNull(app().getNextStartedService());
    }

    @Test
    public void activityStopsNativeServiceAndStartsAndStopsBackgroundService() {
        // Each call is checked against the next queued intent, so the start and stop of
        // DapChainVpnService are seen in order.
        activity.stopDapChainVpnServiceNative();
        assertStopped(DapChainVpnServiceNative.class);
        activity.startService();
        assertStarted(DapChainVpnService.class);
        activity.stopService();
        assertStopped(DapChainVpnService.class);
    }

    @Test
    public void downloadNewVersionEnqueuesApkToDownloadFolder() {
        // One call without a version and one with 2.1. The expected names show the version
        // appended straight after the brand, giving Dive.apk and Dive2.1.apk in the public
        // Download folder.
        activity.downloadNewVersion("https://localhost/app.apk", "Dive");
        activity.downloadNewVersion("https://localhost/app.apk", "Dive", "2.1");
        ShadowDownloadManager downloads = shadowOf(activity.getSystemService(DownloadManager.class));
        String[] names = {"Dive.apk", "Dive2.1.apk"};
        for (int i = 0; i < 2; i++) {
            ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(i));
            assertEquals("https://localhost/app.apk /storage/emulated/0/Download/" + names[i]
                    + " Dive Downloading", request.getUri() + " " + request.getDestination().getPath()
                    + " " + request.getTitle() + " " + request.getDescription());
        }
    }
}
