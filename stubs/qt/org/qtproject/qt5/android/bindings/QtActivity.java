// Stand-in for Qt's Android binding QtActivity (no registry serves it): a plain Activity
// that lets MainActivity run. It loads no Qt libraries and starts no native code.
package org.qtproject.qt5.android.bindings;

import android.app.Activity;

public class QtActivity extends Activity {
}
