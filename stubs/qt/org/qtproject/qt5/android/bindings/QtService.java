// Stand-in for Qt's Android binding QtService (no registry serves it): a plain Service
// that lets DapChainVpnService run. It loads no Qt libraries and offers no binding.
package org.qtproject.qt5.android.bindings;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class QtService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
