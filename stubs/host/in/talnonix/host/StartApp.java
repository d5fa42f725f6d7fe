/*
 * The start command's launcher: Robolectric stands for the phone. It starts the app's launcher
 * activity (BaseActivity) as the home screen would, against the stand-in backend, follows the screen
 * it hands on to, and prints that screen: its activity and the text it shows.
 * Run with: mvn -q test -Dtest=StartApp
 */
package in.talnonix.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import in.talnonix.android.talnonix.activities.BaseActivity;
import in.talnonix.stubs.Backend;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Backend.start();
        Activity base = Robolectric.buildActivity(BaseActivity.class).setup().get();
        Intent next = shadowOf(base).getNextStartedActivity();
        @SuppressWarnings("unchecked")
        Class<? extends Activity> screen =
                (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
        Activity landed = Robolectric.buildActivity(screen, next).setup().get();
        ShadowLooper.idleMainLooper();
        StringBuilder shown = new StringBuilder();
        texts(landed.getWindow().getDecorView(), shown);
        System.out.println("Landed on " + screen.getSimpleName() + ":" + shown);
    }

    private static void texts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("\n  [").append(((TextView) view).getText()).append(']');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                texts(group.getChildAt(i), out);
            }
        }
    }
}
