/*
 * Stand-in for the device's input system (not part of this project): Robolectric 4.18.1 on SDK 35
 * drops the key events that Instrumentation.sendKeyDownUpSync injects, so this shadow of
 * InputManagerGlobal hands each one to Robolectric's ShadowUiAutomation on the main looper, which
 * dispatches it to the focused view as a device would. Register it with @Config(shadows = …).
 */
package device;

import android.hardware.input.InputManagerGlobal;
import android.os.Handler;
import android.os.Looper;
import android.view.InputEvent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInputManagerGlobal;
import org.robolectric.shadows.ShadowUiAutomation;

@Implements(value = InputManagerGlobal.class, isInAndroidSdk = false)
public class InputInjectionShadow extends ShadowInputManagerGlobal {

    @Implementation
    protected boolean injectInputEvent(InputEvent event, int mode) {
        // The mode argument is ignored and the event is only queued on the main looper, so this
        // returns true at once and the event reaches the view when the looper next runs; the
        // platform's InputManagerGlobal can wait for the event's result or dispatch depending on
        // the mode, and reports whether the injection succeeded.
        new Handler(Looper.getMainLooper()).post(() -> ShadowUiAutomation.injectInputEvent(event));
        return true;
    }
}
