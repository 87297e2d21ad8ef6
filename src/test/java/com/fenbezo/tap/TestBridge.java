/*
 * A ReactApplicationContext runs over the Robolectric application with a mocked CatalystInstance,
 * whose device event emitter appends each event name and payload to events for event() to read
 * back. module() finds modules through the packages the application's React host registers. The
 * nested shadows act only where Robolectric is configured with them. installKeyStore must run
 * before code asks for the AndroidKeyStore provider, whose KeyStore and AesGenerator share one
 * static key map.
 */
package com.fenbezo.tap;

import static org.mockito.Mockito.RETURNS_MOCKS;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.doReturn;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.security.keystore.KeyGenParameterSpec;

import org.robolectric.RuntimeEnvironment;

import com.facebook.react.BaseReactPackage;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.facebook.react.shell.MainReactPackage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppOpsManager;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Does the React bridge's part for the tests: a context whose JS side records the events the
 * modules emit, and the modules as the app's packages make them. Also stands in for the device's
 * keystore, which Robolectric lacks.
 */
public class TestBridge {
    /**
     * Synchronized because modules may emit from background threads while a test reads. Each entry
     * is a two-element array of event name and payload, kept in the order emitted.
     */
    public final List<Object[]> events = Collections.synchronizedList(new ArrayList<>());
    public final ReactApplicationContext context;

    public TestBridge() {
        context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        // RETURNS_MOCKS makes every other catalyst call return a mock instead of null, so calls
        // besides the emitter lookup still get usable objects.
        CatalystInstance catalyst = mock(CatalystInstance.class, RETURNS_MOCKS);
        DeviceEventManagerModule.RCTDeviceEventEmitter emitter = (name, data) -> events.add(new Object[] {name, data});
        doReturn(emitter).when(catalyst).getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class);
        // Binding the catalyst lets modules that emit through this context reach the recording
        // emitter.
        context.initializeWithInstance(catalyst);
    }

    /** The module as the app's React host registers it. */
    @SuppressWarnings("unchecked")
    public <T extends NativeModule> T module(String name) {
        // Packages are tried in the order the host lists them, and the first match wins. The
        // unchecked cast means a wrong type argument surfaces as a ClassCastException in the
        // caller.
        for (ReactPackage p : ((ReactApplication) RuntimeEnvironment.getApplication())
                .getReactNativeHost().getReactInstanceManager().getPackages()) {
            if (p instanceof BaseReactPackage) {
                NativeModule m = null;
                try {
                    // A BaseReactPackage builds one module by name and may give null for names it
                    // lacks.
                    m = ((BaseReactPackage) p).getModule(name, context);
                } catch (IllegalArgumentException notThere) {
                    // React's core package throws for names it lacks.
                }
                if (m != null) return (T) m;
            } else if (!(p instanceof MainReactPackage)) {
                for (NativeModule m : p.createNativeModules(context)) {
                    if (m.getName().equals(name)) return (T) m;
                }
            }
        }
        throw new AssertionError("no module " + name);
    }

    public TestBridge resume(Activity activity) {
        context.onHostResume(activity);
        return this;
    }

    /** The payload of the last event of that name, or null. */
    public JavaOnlyMap event(String name) {
        // Iterating a synchronized list needs its lock, or an emit from another thread could
        // change it mid-scan. Scanning backward makes the newest win: ipqResult with payload A,
        // then with B, gives B.
        synchronized (events) {
            for (int i = events.size() - 1; i >= 0; i--) {
                if (events.get(i)[0].equals(name)) return (JavaOnlyMap) events.get(i)[1];
            }
        }
        return null;
    }

    /** Runs the main looper, and lets background work go on, until the condition holds. */
    public static void await(BooleanSupplier condition) {
        // A twenty-second wall-clock deadline, after which the wait fails instead of hanging.
        long end = System.currentTimeMillis() + 20_000;
        // Each idleFor advances the main looper's clock by 100 ms and runs the tasks that fall
        // due, including work already posted before the first check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                // A short real sleep gives background threads time to progress between checks.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Arguments.createMap and createArray normally build native-backed collections. This shadow
     * gives plain Java ones, which event() can cast to JavaOnlyMap.
     */
    @Implements(Arguments.class)
    public static class ShadowArguments {
        @Implementation
        protected static WritableMap createMap() {
            return new JavaOnlyMap();
        }

        @Implementation
        protected static WritableArray createArray() {
            return new JavaOnlyArray();
        }
    }

    /** Sets whether the app has usage access. */
    public static void setUsageAccess(int mode) {
        Application app = RuntimeEnvironment.getApplication();
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // The mode, an AppOpsManager MODE_ value, is set for the usage-stats op under the app's
        // own uid and package name.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, app.getApplicationInfo().uid, app.getPackageName(), mode);
    }

    /** Robolectric answers unsafeCheckOp from a service that allows everything. */
    @Implements(AppOpsManager.class)
    public static class ShadowAppOps extends ShadowAppOpsManager {
        @Implementation
        protected int unsafeCheckOp(String op, int uid, String packageName) {
            // Routing to the no-throw check makes it read the modes setUsageAccess stored. It
            // returns MODE_ERRORED where the platform method throws SecurityException.
            return unsafeCheckOpNoThrow(op, uid, packageName);
        }
    }

    /** Registers a keystore named AndroidKeyStore that keeps AES keys in memory. */
    public static void installKeyStore() {
        // Removing first makes a second call replace the provider, since addProvider leaves an
        // already installed name alone and returns -1.
        Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new java.security.Provider("AndroidKeyStore", "1.0", "test keystore") {
            {
                // The JCA creates these classes by reflection from the registered names, so they
                // need to stay public with no-argument constructors.
                put("KeyStore.AndroidKeyStore", KeyStore.class.getName());
                put("KeyGenerator.AES", AesGenerator.class.getName());
            }
        });
    }

    /**
     * One map serves all KeyStore instances and generators, so keys outlive a single store or test
     * in the same JVM. Null aliases or keys throw NullPointerException.
     */
    static final Map<String, Key> keys = new ConcurrentHashMap<>();

    /**
     * Only key entries are kept: certificate lookups give null or false, raw-byte and certificate
     * entries are ignored, and load and store do nothing.
     */
    public static class KeyStore extends KeyStoreSpi {
        @Override public Key engineGetKey(String alias, char[] password) { return keys.get(alias); }
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public Certificate engineGetCertificate(String alias) { return null; }
        @Override public Date engineGetCreationDate(String alias) { return new Date(); }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { keys.put(alias, key); }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {}
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) {}
        @Override public void engineDeleteEntry(String alias) { keys.remove(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(keys.keySet()); }
        @Override public boolean engineContainsAlias(String alias) { return keys.containsKey(alias); }
        @Override public int engineSize() { return keys.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return keys.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        @Override public void engineStore(OutputStream stream, char[] password) {}
        @Override public void engineLoad(InputStream stream, char[] password) {}
    }

    public static class AesGenerator extends KeyGeneratorSpi {
        private String alias;
        /**
         * Key size in bits, 256 until an init call sets another. The alias stays null without a
         * KeyGenParameterSpec.
         */
        private int size = 256;

        @Override
        protected void engineInit(SecureRandom random) {}

        @Override
        protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) {
            // Any other parameter type throws ClassCastException. The spec's alias and size
            // replace earlier settings.
            alias = ((KeyGenParameterSpec) params).getKeystoreAlias();
            size = ((KeyGenParameterSpec) params).getKeySize();
        }

        @Override
        protected void engineInit(int keysize, SecureRandom random) {
            size = keysize;
        }

        @Override
        protected SecretKey engineGenerateKey() {
            // Bits become bytes by dividing by 8, so 256 gives a 32-byte random AES key.
            byte[] bytes = new byte[size / 8];
            new SecureRandom().nextBytes(bytes);
            SecretKey key = new SecretKeySpec(bytes, "AES");
            // Keys made from a spec are stored under its alias, so engineGetKey can return them
            // later.
            if (alias != null) keys.put(alias, key);
            return key;
        }
    }
}
