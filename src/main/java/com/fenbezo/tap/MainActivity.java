/*
 * Hosts the React Native root component in a full-screen activity and forwards the launch intent's
 * deep link to CleverTap. It keeps the navigation and status bars hidden by applying immersive
 * flags at creation and again whenever the window regains focus.
 */
package com.fenbezo.tap;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import com.clevertap.react.CleverTapModule;
import com.facebook.react.ReactActivity;
import com.safedk.android.analytics.brandsafety.DetectTouchUtils;

public class MainActivity extends ReactActivity {

  /**
   * Returns the name of the main component registered from JavaScript. This is used to schedule
   * rendering of the component.
   */
  @Override
  protected String getMainComponentName() {
    return "FenbeZo";
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Passing null instead of the saved bundle means no saved state is restored when the activity
    // is recreated.
    super.onCreate(null);
    // Pass the push notification's initial deep-link URL
    CleverTapModule.setInitialUri(getIntent().getData());
    this.hideNavigationBar();
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    if (hasFocus) {
      this.hideNavigationBar();
    }
  }

  private void hideNavigationBar() {
    int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
      | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
      | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
    // None of these three flags is in the starting value, so each XOR sets it, adding
    // hide-navigation, sticky immersive and fullscreen to the layout flags.
    uiOptions ^= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
    uiOptions ^= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
    uiOptions ^= View.SYSTEM_UI_FLAG_FULLSCREEN;
    this.getWindow().getDecorView().setSystemUiVisibility(uiOptions);
  }

  @Override
  public boolean dispatchTouchEvent(MotionEvent e)
  {
    DetectTouchUtils.activityOnTouch("com.facebook.react", e);
    return super.dispatchTouchEvent(e);
  }

}
