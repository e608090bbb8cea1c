/*
 * Hosts the Qt-side VPN control service. It keeps itself in the foreground, offers static helpers
 * for device identity, VPN consent and starting or stopping, and passes connection parameters to
 * DapChainVpnServiceNative as intent extras. The static s_ctx and s_instance are set only in
 * onCreate, so the static helpers that read s_ctx need the service to have been created first. The
 * tunnel descriptor comes back through the shared static m_socketTun, which the native service and
 * MainActivity write and getTunSocket reads.
 */
package com.pelravan.dapchain;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import org.qtproject.qt5.android.bindings.QtService;

public class DapChainVpnService extends QtService {

    private static final String LOG_TAG = "DapChainVpnService";
    private static Context s_ctx;
    private static DapChainVpnService s_instance = null;
    /**
     * The value follows three cases: 0 means no result yet, a positive value is the tunnel
     * descriptor detached by DapChainVpnServiceNative, and -1 means consent or establishment
     * failed.
     */
    public static int m_socketTun = 0;
    private static boolean s_isRunning=false;
    String m_gw;
    String m_brand;
    String m_addr;
    int m_socketUpstream;

    public DapChainVpnService()
    {
    }

    @Override
    public void onCreate()
    {
        s_instance=this;
        s_ctx=this;
        Log.i(LOG_TAG,"Object created");
        super.onCreate();
        // A foreground service needs a notification. The id must be non-zero, and it differs from
        // the 91465 used by the native service, so the two notifications stay separate.
        startForeground(91464, new Notification.Builder(this).build());
    }

    @Override
    public void onDestroy() {
        Log.i(LOG_TAG,"Object destroyed");
        s_isRunning=false;
        super.onDestroy();
    }

    public static String getDeviceUniqueID(){
        return Settings.Secure.getString(s_ctx.getContentResolver(),Settings.Secure.ANDROID_ID);
    }

    public static String getDeviceImei() {
        TelephonyManager tm =
            (TelephonyManager) s_ctx.getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getDeviceId();
    }

    public static void startDapService(Context ctx ) {
        Log.i(LOG_TAG,"Start service");
        // The flag becomes true as soon as startService resolves the component (a non-null
        // result), before onCreate has run. onDestroy and stopDapService clear it.
        s_isRunning = ctx.startService(new Intent(ctx,DapChainVpnService.class))!=null;
    }

    public static boolean checkServiceRunning( ) {
        Log.i(LOG_TAG,"Check if service is on");
        return s_isRunning;
    }

    public static boolean checkPermissions() {
        // VpnService.prepare returns null only when this app already holds VPN consent. A non-null
        // intent is the consent screen, which this method does not show.
        Intent intentPermissions = VpnService.prepare(s_ctx);
        if (intentPermissions != null) {
            Log.e(LOG_TAG,"Access denied");
            return false;
        }
        else {
            Log.i(LOG_TAG,"Access granted");
            return true;
        }
    }


    public int getTunSocket()
    {
        // A failure (-1) is reported once. The value is reset to 0 and -1 is returned, so the next
        // call returns 0 until a new descriptor or failure is stored.
        if (m_socketTun<0) {
            m_socketTun=0;
            return m_socketTun-1;
        }
        else {
            Log.i(LOG_TAG,"Tun socket: "+m_socketTun);
            return m_socketTun;
        }
    }

    public static void stopDapService(Context ctx) {
        Log.i(LOG_TAG,"Stop service");
        ctx.stopService(new Intent(ctx,DapChainVpnService.class));
        s_isRunning=false;
    }
    
    public void startDapChainVpnServiceNative(String a_addr, String a_gw, String a_brand,
            int a_socketUpstream) {
        m_addr = a_addr;
        m_gw = a_gw;
        m_brand = a_brand;
        m_socketUpstream = a_socketUpstream;
        // A service cannot show the consent screen, so without prior consent this only stores -1
        // for getTunSocket. MainActivity.prepareVpn is the path that asks the user.
        Intent intentPermissions = VpnService.prepare(getApplicationContext());
        if (intentPermissions != null) {
            Log.e(LOG_TAG,"Access denied, cannot run VPN native service");
            m_socketTun = -1;
        } else {
            Log.i(LOG_TAG,"Permissions granted, starting VPN native service");
            Intent newIntent = new Intent(getApplicationContext(),DapChainVpnServiceNative.class);
            newIntent.putExtra(DapChainVpnServiceNative.EXTRA_SOCKET,m_socketUpstream);
            newIntent.putExtra(DapChainVpnServiceNative.EXTRA_ADDR,m_addr);
            newIntent.putExtra(DapChainVpnServiceNative.EXTRA_BRAND,m_brand);
            newIntent.putExtra(DapChainVpnServiceNative.EXTRA_GW,m_gw);
            getApplicationContext().startService(newIntent);            
        }
    }
  
    public void stopDapChainVpnServiceNative() {
        Log.i(LOG_TAG,"Stop VPN native service");
        Intent newIntent = new Intent(getApplicationContext(),
                DapChainVpnServiceNative.class);
        getApplicationContext().stopService(newIntent);
    }
}
