/*
 * Shows the app's first screen as a launcher would open it. TestHost.launch resets the services
 * and starts the launcher activity. The looper is then pumped until the playlist has rows, because
 * those fill in later. The activity name, action-bar title, row titles and now-playing text are
 * printed, and the whole window is then drawn into a bitmap and saved as a PNG.
 */
package com.ralvera.hasanah.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.List;

/** The start: runs the app under Robolectric, prints what the screen shows and writes target/screen.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        Activity activity = TestHost.launch();
        // The rows come from work that finishes after launch, so reading them at once could give
        // an empty list; until fails the test after ten seconds.
        TestHost.until(() -> !TestHost.rowTitles(activity).isEmpty());
        List<String> rows = TestHost.rowTitles(activity);
        System.out.println("Screen: " + activity.getClass().getSimpleName());
        System.out.println("Title: " + activity.getActionBar().getTitle());
        for (String row : rows) {
            System.out.println("Row: " + row);
        }
        System.out.println("Now playing: " + ((TextView) activity.findViewById(R.id.track_title)).getText());
        View decor = activity.getWindow().getDecorView();
        // rowTitles has just laid the decor view out at 480 by 800, so that is the bitmap's size.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The relative path resolves against the working directory, so the target folder must
        // already exist or FileOutputStream throws.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Wrote target/screen.png");
    }
}
