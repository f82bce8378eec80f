/*
 * Walks the app screen by screen in a JVM test and prints each one. It starts the portal and
 * camera hooks, then builds the splash activity and advances the main looper past its delay. After
 * that it follows each started intent to the next activity until a screen starts none.
 * print(Activity) writes a header for the screen, and print(View) then walks the window's view
 * tree depth first.
 */
package technology.dubaileading.maccess;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;

import camera.IrisCamera;
import portal.PortalServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (see README): launches the manifest's launcher activity under Robolectric,
 * with the portal stand-in running and the iris camera stand-in attached, and prints each screen
 * it reaches with its visible text.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = IrisCamera.class)
public class LaunchApp {

    @Test
    public void start() {
        // These run before any activity is built, so they are already in place when setup() runs
        // the first screen's onCreate, onStart and onResume.
        PortalServer.start();
        IrisCamera.attach();
        Activity screen = Robolectric.buildActivity(SplashActivity.class).setup().get();
        print(screen);
        // The splash opens the next screen after its 3 s delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // getNextStartedActivity removes the intent it returns, so each call yields the next
        // recorded start; null ends the loop.
        Intent next = shadowOf(screen).getNextStartedActivity();
        while (next != null) {
            // The intent is passed to buildActivity so that the new screen's getIntent() returns
            // it, extras included.
            screen = Robolectric.buildActivity(screenClass(next), next).setup().get();
            print(screen);
            // Each screen's first started intent is the only one followed.
            next = shadowOf(screen).getNextStartedActivity();
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> screenClass(Intent intent) {
        try {
            // The intent must name a component: one with only an action has a null getComponent()
            // and throws NullPointerException here, and an unknown class name fails the run as an
            // IllegalStateException.
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void print(Activity screen) {
        System.out.println("== " + screen.getClass().getSimpleName() + " ==");
        print(screen.getWindow().getDecorView());
    }

    private static void print(View view) {
        // isShown() is false when this view or any ancestor is not visible, so a hidden subtree is
        // skipped whole.
        if (!view.isShown()) {
            return;
        }
        // Buttons and edit fields extend TextView, so their labels print too; views with empty
        // text print nothing.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
