/*
 * Picks, among the manifest's launcher activities, the one whose class name ends in the chosen
 * screen. It runs that activity to the resumed state and calls host.settle before reading any
 * views. The texts helper flattens each row's view tree into its visible strings, so that each
 * laid-out RecyclerView child prints as one line. The decor view is then drawn into a bitmap of
 * the size it was laid out at. RemoteHost is started before anything else and is stopped in the
 * finally block, whatever fails in between.
 */
package com.telretra.amharicaudiobible;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the program in its host: the launcher screen named by -Dscreen (default Audio46099),
 * found through the MAIN/LAUNCHER intent of the manifest, with RemoteHost serving the sample
 * data. Prints what the screen shows and saves it as target/&lt;screen&gt;.png.
 * Run: mvn -B test -Dtest=Start -Dscreen=Audio46099
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

    @Test
    public void start() throws Exception {
        // Without -Dscreen, Audio46099 is used.
        String screen = System.getProperty("screen", "Audio46099");
        RemoteHost remoteHost = RemoteHost.start(new File("stubs/host"));
        try {
            AppHost host = new AppHost();
            Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(host.app.getPackageName());
            ActivityInfo launcher = null;
            for (ResolveInfo info : host.app.getPackageManager().queryIntentActivities(main, 0)) {
                // Matching on a dot plus the name stops a class ending in, say, XAudio46099 from
                // matching. If several entries match, the last one listed wins.
                if (info.activityInfo.name.endsWith("." + screen)) {
                    launcher = info.activityInfo;
                }
            }
            // Fails with the screen's name when nothing matched, before Class.forName could fail
            // on a null entry.
            assertNotNull("no launcher screen " + screen, launcher);
            main.setClassName(launcher.packageName, launcher.name);

            // The class is loaded by name from the manifest entry, so any launcher screen can be
            // started without naming its class here. asSubclass throws if that entry is not an
            // Activity.
            Activity activity = Robolectric.buildActivity(
                    Class.forName(launcher.name).asSubclass(Activity.class), main).setup().get();
            host.settle(3000);

            System.out.println("Screen: " + screen);
            System.out.println("Title: " + activity.getTitle());
            RecyclerView list = activity.findViewById(R.id.recycler);
            // Prints only the rows the RecyclerView has laid out as children, not every adapter
            // item. A screen with no view named recycler prints no rows.
            for (int i = 0; list != null && i < list.getChildCount(); i++) {
                System.out.println("Row " + i + ": " + texts(list.getChildAt(i)));
            }
            TextView nowPlaying = activity.findViewById(R.id.track_title);
            System.out.println("Now playing: " + (nowPlaying != null ? nowPlaying.getText() : ""));

            View decor = activity.getWindow().getDecorView();
            // The size comes from the decor view's layout. With the w360dp-h640dp-xhdpi
            // qualifiers, that is about 720 by 1280 pixels. A zero width or height would make
            // createBitmap throw.
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            // The target folder must already exist, as it does after a Maven build; otherwise
            // FileOutputStream throws.
            File png = new File("target/" + screen + ".png");
            try (OutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Picture: " + png.getPath());
        } finally {
            remoteHost.stop();
        }
    }

    /**
     * Collects a view tree's text depth first. A TextView gives its own text, a ViewGroup joins
     * its children's non-empty results with " | ", and any other view gives an empty string. For
     * example, a row holding a title "Genesis" and a subtitle "50 chapters" prints as "Genesis |
     * 50 chapters".
     */
    private static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder texts = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            String text = texts(((ViewGroup) view).getChildAt(i));
            if (text.length() > 0) {
                texts.append(texts.length() > 0 ? " | " : "").append(text);
            }
        }
        return texts.toString();
    }
}
