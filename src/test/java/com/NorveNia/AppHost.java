/*
 * Drives the app in Robolectric for a manual look. It builds the launcher activity and can open
 * one list entry as a user would. Device then delivers the services' work, and the visible texts
 * are dumped and the window is rendered into a PNG.
 */
package com.NorveNia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The host of the README's start command (mvn test -Dtest=AppHost [-Dopen=TITLE]): Robolectric
 * with {@link Device} stands in for the device. It starts the launcher, taps the entry titled
 * TITLE when one is given, prints what the screen shows and writes it to target/screen.png. The
 * outside servers the playlists name are served from this machine.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class AppHost {

    @Test
    public void start() throws Exception {
        Device device = new Device();
        WebServer outside = new WebServer().outsideWorld();
        Activity activity = Robolectric.setupActivity(MainActivity.class);
        String open = System.getProperty("open");
        if (open != null && !open.isEmpty()) {
            // The launcher's list is taken to be the first child of the content view. Each item is
            // compared with the requested title as a string, and a match is clicked with its
            // position passed as both position and id.
            AdapterView<?> list = (AdapterView<?>) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
            for (int i = 0; i < list.getCount(); i++) {
                if (open.equals(list.getItemAtPosition(i))) {
                    list.performItemClick(null, i, i);
                }
            }
            // Under Robolectric a click only records the started intent, so the activity it names
            // is built and set up here with that intent and becomes the screen shown.
            Intent next = shadowOf(activity).getNextStartedActivity();
            System.out.println("Opened: " + next);
            if (next != null && next.getComponent() != null) {
                activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                        .asSubclass(Activity.class), next).setup().get();
            }
        }
        // Running the services before capturing lets their broadcasts and state reach the screen
        // first.
        device.run();
        View root = activity.getWindow().getDecorView();
        System.out.println("Screen " + activity.getClass().getSimpleName() + ":");
        print(root);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Wrote target/screen.png");
        outside.close();
    }

    /**
     * Walks the view tree depth first. A view that is not VISIBLE is skipped together with its
     * whole subtree, and each non-empty text is printed indented by two spaces.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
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
