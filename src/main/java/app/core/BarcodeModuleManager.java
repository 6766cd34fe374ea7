/*
 * Builds a manager for one vision module: it records the app's package name, a version string
 * derived from the context, the options, the listener and the module id, then obtains two task
 * objects from O0.g_2.b. The first task is built around this instance and the second around the
 * options alone. moduleVersion is looked up only for ids listed in optionalModules.
 */
package app.core;

import android.content.Context;

import java.util.HashMap;

public final class BarcodeModuleManager {
    public static CachedValue instance;
    public static final FixedMap optionalModules;
    public final HashMap cache = new HashMap();
    public final String packageName;
    public final String appVersion;
    public final O0.k_2 options;
    public final ScanListener listener;
    public final String moduleId;
    public final B0.m_2 detectorTask;
    public final B0.m_2 fallbackTask;
    public final int moduleVersion;

    static {
        // The module id comes first and is followed by the package string that the version lookup
        // passes on.
        Object[] entries = {"optional-module-barcode", "com.google.android.gms.vision.barcode"};
        optionalModules = new FixedMap(entries, 0);
    }

    public BarcodeModuleManager(Context context, O0.k_2 options, CompositeScanListener listener, String moduleId) {
        new HashMap();
        this.packageName = context.getPackageName();
        this.appVersion = O0.c_2.a(context);
        this.options = options;
        this.listener = listener;
        Initializer.init();
        this.moduleId = moduleId;
        O0.g_2.a();
        this.detectorTask = O0.g_2.b(new v0.q_2(1, this));
        O0.g_2.a();
        this.fallbackTask = O0.g_2.b(new v0.r_2(options, 1));
        FixedMap modules = optionalModules;
        // An id not in the map gives -1 without calling s0.f_2.d.
        this.moduleVersion = modules.containsKey(moduleId) ? s0.f_2.d(context, (String) modules.get(moduleId), false) : -1;
    }
}
