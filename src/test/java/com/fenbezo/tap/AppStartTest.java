package com.fenbezo.tap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import com.clevertap.android.sdk.ActivityLifecycleCallback;
import com.clevertap.react.CleverTapModule;
import com.facebook.react.ReactPackage;
import com.facebook.react.shell.MainReactPackage;
import com.facebook.soloader.SoLoader;
import com.safedk.android.analytics.brandsafety.DetectTouchUtils;
import com.safedk.android.internal.DexBridge;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @BeforeClass
    public static void noNativeLibraries() {
        SoLoader.setInTestMode();
    }

    @Test
    public void applicationRegistersItsHooksAndPackages() {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        assertSame(app, DexBridge.getApplication());
        List<ReactPackage> packages = app.getReactNativeHost().getReactInstanceManager().getPackages();
        List<Class<?>> classes = new ArrayList<>();
        for (ReactPackage p : packages) classes.add(p.getClass());
        assertTrue(classes.containsAll(Arrays.asList(MainReactPackage.class, RNBadgePackage.class,
            RNImageSizePackage.class, RNCMaskedViewPackage.class, RNFaceTecSDKPackage.class,
            ReactNativeFenbeZoPluginPackage.class, IpqPackage.class)));
    }

    @Test
    public void mainActivityOpensWithDeepLinkHiddenBarsAndForwardedTouches() {
        Uri link = Uri.parse("fenbezo://game/42");
        ActivityController<MainActivity> controller =
            Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, link)).setup();
        MainActivity activity = controller.get();
        assertEquals(link, CleverTapModule.getInitialUri());
        assertSame(activity, ActivityLifecycleCallback.getCurrentActivity());

        int immersive = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN;
        View decor = activity.getWindow().getDecorView();
        assertEquals(immersive, decor.getSystemUiVisibility());
        decor.setSystemUiVisibility(0);
        activity.onWindowFocusChanged(true);
        assertEquals(immersive, decor.getSystemUiVisibility());

        int before = DetectTouchUtils.touchCount("com.facebook.react");
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertEquals(before + 1, DetectTouchUtils.touchCount("com.facebook.react"));
    }
}
