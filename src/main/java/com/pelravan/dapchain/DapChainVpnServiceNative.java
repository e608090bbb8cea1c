/*
 * Opens the VPN interface through Android's VpnService. onStartCommand reads the address, gateway,
 * session name and upstream socket from the extras sent by DapChainVpnService or MainActivity. It
 * then builds a single-address interface that routes all IPv4 traffic and publishes the interface
 * descriptor through DapChainVpnService.m_socketTun. The upstream socket is excluded from the
 * tunnel with protect, so its own traffic is not routed back into it. Stopping goes through
 * stopService, stopVPN or revoked consent.
 */
package com.pelravan.dapchain;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.net.ServerSocket;
import java.net.Socket;

public class DapChainVpnServiceNative extends VpnService {

    public static final String LOG_TAG = "DapChainVpnServiceNative";
    private static Context s_ctx;

    public static final String BROADCAST_ACTION =
        "com.pelravan.dapchain.dapchainvpnservicenative.BROADCAST";
    public static final String EXTRA_ADDR =
        "com.pelravan.dapchain.dapchainvpnservicenative.extra_addr";
    public static final String EXTRA_GW =
        "com.pelravan.dapchain.dapchainvpnservicenative.extra_gw";
    public static final String EXTRA_BRAND =
        "com.pelravan.dapchain.dapchainvpnservicenative.extra_brand";
    public static final String EXTRA_SOCKET =
        "com.pelravan.dapchain.dapchainvpnservicenative.extra_socket";
    public static final String EXTRA_FINISH =
        "com.pelravan.dapchain.dapchainvpnservicenative.extra_finish";

    private NotificationManager mNM;
    boolean mAllowRebind;
    private ParcelFileDescriptor mInterface;
    VpnService.Builder builder = new Builder();
    IBinder mBinder;
    ServerSocket socketTun=null;
    Socket socketServiceCore = new Socket();
    String m_tunAddress="";
    String m_tunGW="";
    String m_brand="";
    Thread thCore = null;
    private boolean key=false;
    int m_socketUpstream;

    public DapChainVpnServiceNative() {
    }

    @Override
    public void onCreate() {
        s_ctx=this;
        Log.i(LOG_TAG,"Object created");
        super.onCreate();
    }

    @Override
    public void onRevoke() {
        // The system calls this when consent is withdrawn or another VPN takes over, and the base
        // implementation stops the service. The core thread is interrupted only if one has been
        // set.
        super.onRevoke();
        Log.i(LOG_TAG,"Thread revoked");
        if (thCore!=null) {
            thCore.interrupt();
            thCore = null;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(LOG_TAG,"Native service started");
        // A null intent arrives when the system restarts the service after START_STICKY. With no
        // parameters to rebuild the tunnel, the service is left stopped.
        if (intent == null) {
            Log.e(LOG_TAG,"Null intent is not expected here");
            return START_NOT_STICKY;
        } else if(intent.getExtras() == null) {
            Log.e(LOG_TAG,"NULL extras are not expected here");
            return START_NOT_STICKY;
        }

        m_socketUpstream = intent.getExtras().getInt(EXTRA_SOCKET);
        m_tunAddress = intent.getExtras().getString(EXTRA_ADDR);
        m_tunGW = intent.getExtras().getString(EXTRA_GW);
        m_brand = intent.getExtras().getString(EXTRA_BRAND);
        
        Log.i(LOG_TAG, "socketTun: bind to address "+m_tunAddress+" gateway "+m_tunGW);
        builder = new Builder();
        builder.setMtu(1500);
        builder.addAddress( m_tunAddress, 32 );
        builder.addDnsServer( m_tunGW );
        builder.addRoute("0.0.0.0", 0);
        builder.setSession(m_brand);
        // One package is kept outside the tunnel. If it is not installed, NameNotFoundException is
        // only logged and setup continues.
        try {
            builder.addDisallowedApplication("com.wirelessenergy.tbccwallet"); // black list
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(LOG_TAG, "No black list app installed");
        }
        // establish returns null when the app lacks VPN consent. Here the result is only logged;
        // it is acted on after protect.
        mInterface = builder.establish();
        if (mInterface == null)
            Log.w(LOG_TAG, "VPN starting failed");

        // protect exempts the upstream socket from the VPN routes, so its traffic reaches the
        // network directly. A failure is logged but does not stop setup.
        if ( !protect(m_socketUpstream) )
            Log.e(LOG_TAG,"Protect error");

        if ( mInterface == null ){
            Log.e(LOG_TAG, "Can't establish VPN session: application is not prepared");
            DapChainVpnService.m_socketTun=-1;
            return START_NOT_STICKY;
        }
        else {
            Log.i(LOG_TAG, "VPN Session established");
            // detachFd hands ownership of the descriptor to whoever reads m_socketTun, so
            // mInterface no longer owns it. START_STICKY asks the system to restart the service if
            // it is killed.
            DapChainVpnService.m_socketTun=mInterface.detachFd();
            startForeground(91465, new Notification.Builder(this).build());
            return START_STICKY;
        }

    }

    /**
     * This needs onCreate to have set s_ctx; before that, s_ctx is null.
     */
    public static void stopDapService() {
        Log.i(LOG_TAG,"Stop service native");
        s_ctx.stopService(new Intent(s_ctx,DapChainVpnServiceNative.class));
    }

    public void stopVPN() {
        // Exceptions from close are ignored, so stopSelf always runs.
        try {
            if (mInterface != null) {
                mInterface.close();
                mInterface = null;
            }
        } catch (Exception e) {}
        stopSelf();
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) { }

    @Override
    public void onDestroy() {
        Log.i(LOG_TAG,"Object destroyed");
        if (thCore!=null) {
            thCore.interrupt();
            thCore = null;
        }
        super.onDestroy();
    }
}
