/*
 * Robolectric tests of the two services. DapChainVpnServiceNative builds the tunnel from intent
 * extras. DapChainVpnService, built on QtService, hands the tunnel descriptor on and starts, stops
 * and tracks the native service. The tests share state only through the static
 * DapChainVpnService.m_socketTun and the shadow application's service queues, reused from
 * MainActivityTest. In the vpnstub shadows, the builder records its settings, establish opens
 * /dev/null once prepare returns null, and protect accepts any open descriptor.
 */
package com.pelravan.dapchain;

import static com.pelravan.dapchain.MainActivityTest.CONSENT;
import static com.pelravan.dapchain.MainActivityTest.app;
import static com.pelravan.dapchain.MainActivityTest.assertNativeStarted;
import static com.pelravan.dapchain.MainActivityTest.assertStarted;
import static com.pelravan.dapchain.MainActivityTest.assertStopped;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.ParcelFileDescriptor;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowVpnService;

import vpnstub.ShadowTunBuilder;

@RunWith(RobolectricTestRunner.class)
public class VpnServicesTest {

    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * create() runs onCreate; the foreground check in
     * backgroundServiceGoesForegroundAndTracksRunning relies on that alone, with no start command
     * sent.
     */
    private final ServiceController<DapChainVpnService> qtService =
            Robolectric.buildService(DapChainVpnService.class).create();

    /**
     * Carries the same four extras that prepareVpn passes to the native service, with only the
     * socket varying per test.
     */
    private static Intent nativeIntent(int socket) {
        return new Intent().putExtra(DapChainVpnServiceNative.EXTRA_SOCKET, socket)
                .putExtra(DapChainVpnServiceNative.EXTRA_ADDR, "127.0.0.2")
                .putExtra(DapChainVpnServiceNative.EXTRA_GW, "127.0.0.1")
                .putExtra(DapChainVpnServiceNative.EXTRA_BRAND, "Dive");
    }

    /**
     * Calls onStartCommand directly with startId 1 and checks its return value. A built tunnel is
     * expected to give 1 (START_STICKY) and a failure 2 (START_NOT_STICKY).
     */
    private DapChainVpnServiceNative startTunnel(int socket, int expected) {
        DapChainVpnServiceNative service = Robolectric.buildService(DapChainVpnServiceNative.class).create().get();
        assertEquals(expected, service.onStartCommand(nativeIntent(socket), 0, 1));
        return service;
    }

    @Test
    public void startCommandBuildsTunnelAndHandsOverItsDescriptor() throws Exception {
        PackageInfo keptOut = new PackageInfo();
        keptOut.packageName = "com.wirelessenergy.tbccwallet";
        // Installing the package lets addDisallowedApplication succeed, since the stub builder
        // looks the name up and throws for unknown packages.
        shadowOf(ctx.getPackageManager()).installPackage(keptOut);
        ShadowVpnService.setPrepareResult(null);
        // A real open descriptor stands for the upstream socket; the stub's protect accepts it
        // only because it is open in this process, so no "Protect error" log may appear.
        try (ParcelFileDescriptor upstream =
                ParcelFileDescriptor.open(new File("/dev/null"), ParcelFileDescriptor.MODE_READ_ONLY)) {
            DapChainVpnServiceNative service = startTunnel(upstream.getFd(), 1);
            ShadowTunBuilder tunnel = Shadow.extract(service.builder);
            assertEquals("1500 [127.0.0.2/32] [127.0.0.1] [0.0.0.0/0] Dive [com.wirelessenergy.tbccwallet]",
                    tunnel.mtu + " " + tunnel.addresses + " " + tunnel.dnsServers + " " + tunnel.routes
                    + " " + tunnel.session + " " + tunnel.disallowedApplications);
            // The service must publish the tunnel's descriptor number, not the upstream one. That
            // descriptor must still be open on /dev/null, the file the stub's establish opened and
            // detachFd left open.
            assertTrue(DapChainVpnService.m_socketTun != upstream.getFd() && Files.readSymbolicLink(
                    Paths.get("/proc/self/fd/" + DapChainVpnService.m_socketTun)).toString().equals("/dev/null"));
            // 91465 for the native service, one above the background service's 91464.
            assertEquals(91465, shadowOf(service).getLastForegroundNotificationId());
            assertTrue(ShadowLog.getLogsForTag(DapChainVpnServiceNative.LOG_TAG).stream()
                    .noneMatch(log -> log.msg.equals("Protect error")));
        }
    }

    @Test
    public void startCommandFailsWithoutIntentExtrasOrConsent() {
        // No setPrepareResult call here, so prepare keeps Robolectric's default. The start is
        // expected to fail and set m_socketTun to -1. With the excluded package not installed
        // here, the disallowed list must stay empty.
        DapChainVpnServiceNative service = startTunnel(0, Service.START_NOT_STICKY);
        assertTrue(Shadow.<ShadowTunBuilder>extract(service.builder).disallowedApplications.isEmpty());
        assertEquals(-1, DapChainVpnService.m_socketTun);
        // A null intent and an intent without extras must both be refused with START_NOT_STICKY
        // rather than throw.
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(null, 0, 2));
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(new Intent(), 0, 3));
    }

    @Test
    public void getTunSocketGivesDescriptorOrFailureOnce() {
        // A set descriptor comes back as is. After -1 has been reported once, the next call gives
        // 0, so a failure is seen only once.
        DapChainVpnService.m_socketTun = 42;
        assertEquals(42, qtService.get().getTunSocket());
        DapChainVpnService.m_socketTun = -1;
        assertEquals(-1, qtService.get().getTunSocket());
        assertEquals(0, qtService.get().getTunSocket());
    }

    @Test
    public void qtServiceStartsNativeServiceOnlyWithConsent() {
        // Starting from 0 shows that the -1 comes from the refused start. With consent pending,
        // the Qt service starts nothing.
        DapChainVpnService.m_socketTun = 0;
        ShadowVpnService.setPrepareResult(CONSENT);
        qtService.get().startDapChainVpnServiceNative("127.0.0.2", "127.0.0.1", "Dive", 7);
        assertEquals(-1, DapChainVpnService.m_socketTun);
        assertNull(app().getNextStartedService());

        ShadowVpnService.setPrepareResult(null);
        qtService.get().startDapChainVpnServiceNative("127.0.0.2", "127.0.0.1", "Dive", 7);
        assertNativeStarted("127.0.0.2", 7);
    }

    @Test
    public void servicesStopTheVpn() {
        ShadowVpnService.setPrepareResult(null);
        DapChainVpnServiceNative service = startTunnel(0, 1);
        // stopVPN and onRevoke must each end the service through stopSelf. The static
        // stopDapService and the Qt service's stopDapChainVpnServiceNative must each queue a stop
        // of the native service.
        service.stopVPN();
        assertTrue(shadowOf(service).isStoppedBySelf());
        DapChainVpnServiceNative revoked = startTunnel(0, 1);
        revoked.onRevoke();
        assertTrue(shadowOf(revoked).isStoppedBySelf());

        DapChainVpnServiceNative.stopDapService();
        assertStopped(DapChainVpnServiceNative.class);
        qtService.get().stopDapChainVpnServiceNative();
        assertStopped(DapChainVpnServiceNative.class);
    }

    @Test
    public void backgroundServiceGoesForegroundAndTracksRunning() {
        // The service is already in the foreground with id 91464 after create() alone.
        assertEquals(91464, shadowOf(qtService.get()).getLastForegroundNotificationId());
        DapChainVpnService.startDapService(ctx);
        assertStarted(DapChainVpnService.class);
        assertTrue(DapChainVpnService.checkServiceRunning());
        // checkServiceRunning is static, so destroying the controller's service must reset it.
        qtService.destroy();
        assertFalse(DapChainVpnService.checkServiceRunning());

        DapChainVpnService.startDapService(ctx);
        // Robolectric only queues this stop and runs no onDestroy, so stopDapService must itself
        // leave checkServiceRunning false.
        DapChainVpnService.stopDapService(ctx);
        assertStopped(DapChainVpnService.class);
        assertFalse(DapChainVpnService.checkServiceRunning());
    }

    @Test
    public void checkPermissionsFollowsVpnConsent() {
        // checkPermissions follows VpnService.prepare: false while a consent intent is pending,
        // and true once prepare gives null.
        ShadowVpnService.setPrepareResult(CONSENT);
        assertFalse(DapChainVpnService.checkPermissions());
        ShadowVpnService.setPrepareResult(null);
        assertTrue(DapChainVpnService.checkPermissions());
    }

    @Test
    public void deviceIdentityComesFromTheDevice() {
        Settings.Secure.putString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
        assertEquals("a1b2c3d4", DapChainVpnService.getDeviceUniqueID());
        // The permission is granted before the IMEI is read, since TelephonyManager requires
        // READ_PHONE_STATE for the device id.
        app().grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf(ctx.getSystemService(TelephonyManager.class)).setDeviceId("356938035643809");
        assertEquals("356938035643809", DapChainVpnService.getDeviceImei());
    }
}
