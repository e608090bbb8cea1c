/*
 * Qt-hosted activity that drives VPN setup from the UI side. prepareVpn stores the tunnel
 * parameters, asks for VPN consent when needed, and starts DapChainVpnServiceNative either at once
 * or from onActivityResult once the user answers. Request code 123 links the consent screen to its
 * result, and the parameters live in the fields between those two calls. The activity also starts
 * and stops DapChainVpnService and queues update downloads through DownloadManager.
 */
package com.pelravan.dapchain;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.net.VpnService;
import android.os.Bundle;
import android.util.Log;

import java.io.File;

import org.qtproject.qt5.android.bindings.QtActivity;

public class MainActivity extends QtActivity {
    public static final String LOG_TAG = "DapChainVPN MA";
    String m_addr, m_gw, m_brand;
    int m_socketUpstream;
    public static boolean isServiceRunning=false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The hook only logs. It runs only on an orderly JVM shutdown, not when Android kills the
        // process.
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                Log.i(LOG_TAG,"Shutdown hook invoked");
            }
        });
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.i(LOG_TAG,"onConfigurationChanged() Called");
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any request code that returns RESULT_OK is handled, but only 123 starts the service. It
        // uses the fields that prepareVpn stored before the consent screen was shown.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 123:
                    Log.i(LOG_TAG,"Permissions are granted");
                    Intent newIntent = new Intent(getApplicationContext(),DapChainVpnServiceNative.class);
                    newIntent.putExtra(DapChainVpnServiceNative.EXTRA_SOCKET,m_socketUpstream);
                    newIntent.putExtra(DapChainVpnServiceNative.EXTRA_ADDR,m_addr);
                    newIntent.putExtra(DapChainVpnServiceNative.EXTRA_GW,m_gw);
                    newIntent.putExtra(DapChainVpnServiceNative.EXTRA_BRAND,m_brand);
                    getApplicationContext().startService(newIntent);
                    break;
                default:
                    Log.i(LOG_TAG,"Returned OK with request code: "+requestCode);
                    break;
            }

        }

        else {
            // Every non-OK result, including the user declining consent, stores -1, so
            // getTunSocket reports the failure once.
            DapChainVpnService.m_socketTun=-1;
            switch (requestCode) {
                case 123:
                    Log.e(LOG_TAG,"Permissions are not granted");
                    break;
                default:
                    Log.w(LOG_TAG,"Failed with request code: "+requestCode);
                    break;
            }
        }
    }
    public void prepareVpn(String a_addr, String a_gw, String a_brand, int a_socketUpstream ) {
        // Any running native service is stopped first, so a session with older parameters does not
        // stay up while the new one is set up.
        Log.i(LOG_TAG,"Stop VPN native service");
        Intent newIntent = new Intent(getApplicationContext(),
                DapChainVpnServiceNative.class);
        getApplicationContext().stopService(newIntent);
        m_addr = a_addr;
        m_gw = a_gw;
        m_brand = a_brand;
        m_socketUpstream = a_socketUpstream;
        // A non-null intent is the system consent screen. Its answer comes back to
        // onActivityResult with code 123, where the stored fields are used.
        Intent intentPermissions=VpnService.prepare(getApplicationContext());
        if (intentPermissions!=null)
            startActivityForResult(intentPermissions,123);
        else {
            Log.e(LOG_TAG,"Access already granted, proceed with VPN");
            Intent serviceNative=new Intent(getApplicationContext(),DapChainVpnServiceNative.class);
            serviceNative.putExtra(DapChainVpnServiceNative.EXTRA_SOCKET,m_socketUpstream);
            serviceNative.putExtra(DapChainVpnServiceNative.EXTRA_ADDR,m_addr);
            serviceNative.putExtra(DapChainVpnServiceNative.EXTRA_BRAND,m_brand);
            serviceNative.putExtra(DapChainVpnServiceNative.EXTRA_GW,m_gw);
            getApplicationContext().startService(serviceNative);
        }
    }
    
    public void stopDapChainVpnServiceNative() {
        Log.i(LOG_TAG,"Stop VPN native service");
        Intent newIntent = new Intent(getApplicationContext(),
                DapChainVpnServiceNative.class);
        getApplicationContext().stopService(newIntent);
    }

    /**
     * The APK is saved as the brand plus .apk in the fixed shared Download folder, and the
     * notification stays visible after completion. The download id returned by enqueue is not
     * kept.
     */
    public void downloadNewVersion(String url, String brand) { //Downloading of app new version using DownloadManager

        DownloadManager downloadmanager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        Uri uri = Uri.parse(url);
        DownloadManager.Request request = new DownloadManager.Request(uri);
        request.setTitle(brand);
        request.setDescription("Downloading");
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setVisibleInDownloadsUi(true);
        request.setDestinationUri(Uri.fromFile(new File("/storage/emulated/0/Download/" + brand +
                ".apk")));
        downloadmanager.enqueue(request);
    }

    /**
     * Unlike DapChainVpnService.startDapService, this does not set the running flag that
     * checkServiceRunning reports.
     */
    public void startService() {
        Context ctx = getApplicationContext();
        ctx.startService(new Intent(ctx, DapChainVpnService.class));
    }

    public void stopService() {
        Log.i(LOG_TAG,"Stop service");
        getApplicationContext().stopService(new Intent(getApplicationContext(),
                DapChainVpnService.class));
    }

    /**
     * The version is appended with no separator: brand X and version 1.2 give X1.2.apk in the same
     * Download folder.
     */
    public void downloadNewVersion(String url, String brand, String version) { //Downloading of app new version using DownloadManager

        DownloadManager downloadmanager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        Uri uri = Uri.parse(url);
        DownloadManager.Request request = new DownloadManager.Request(uri);
        request.setTitle(brand);
        request.setDescription("Downloading");
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setVisibleInDownloadsUi(true);
        request.setDestinationUri(Uri.fromFile(new File("/storage/emulated/0/Download/" + brand + version +
                ".apk")));
        downloadmanager.enqueue(request);
    }

}
