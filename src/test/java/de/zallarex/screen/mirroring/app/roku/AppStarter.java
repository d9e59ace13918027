/*
 * Launcher used as a test: it picks an activity by system property, starts a local device server
 * and points SSDP discovery at it. It then builds the activity, prints the visible texts and
 * renders the window into a PNG. Native graphics mode is needed for the drawing to produce real
 * pixels.
 */
package de.zallarex.screen.mirroring.app.roku;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import roku.standin.RokuDeviceStandIn;

/**
 * The README's start command: starts one activity of the app under Robolectric (its host here),
 * prints the texts of the views a user sees and writes a PNG of the window to target/. A Roku device
 * stand-in runs beside it on 127.0.0.1 (ECP port 8060), and discovery is pointed at it.
 * Run: mvn -B test -Dtest=AppStarter [-Dactivity=TvActivity]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStarter {
    @Test
    public void start() throws Exception {
        String name = System.getProperty("activity", "MainActivity");
        // A bare class name gets the app package, so "TvActivity" and a fully qualified name both
        // work.
        if (!name.contains(".")) name = "de.zallarex.screen.mirroring.app.roku." + name;
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(name);
        // The server is started before the activity, so discovery launched during setup can
        // already find it.
        RokuDeviceStandIn roku = new RokuDeviceStandIn(0, 8060);
        roku.start();
        // Set as a system property, which the discovery code is expected to read when it searches.
        System.setProperty("connectsdk.ssdp.target", roku.getSearchTarget());
        Activity activity = Robolectric.buildActivity(type).setup().get();
        View root = activity.getWindow().getDecorView();
        System.out.println("started " + type.getSimpleName() + ", visible texts:");
        printTexts(root);
        // The decor view has its size after setup's layout pass; a zero size would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        String png = "target/" + type.getSimpleName() + ".png";
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png);
        roku.stop();
    }

    private static void printTexts(View view) {
        // A hidden view stops the walk, so texts inside hidden parents are not printed either;
        // buttons are TextViews and get printed.
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
        }
    }
}
