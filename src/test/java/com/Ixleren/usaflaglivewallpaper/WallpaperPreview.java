package com.Ixleren.usaflaglivewallpaper;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The host's part, with Robolectric standing for Android: starts the launcher, makes the
 * wallpaper's engine, draws frames for the touches in -Dtouches="x,y;x,y" and writes the last
 * one to target/wallpaper.png. Run with: mvn -q test -Dtest=WallpaperPreview
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WallpaperPreview {

    @Test
    public void run() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("Launcher started: " + shadowOf(activity).getNextStartedActivity());

        FlagLiveWallpaperService.MyWallpaperEngine engine = (FlagLiveWallpaperService.MyWallpaperEngine)
                Robolectric.setupService(FlagLiveWallpaperService.class).onCreateEngine();
        engine.onCreate(engine.getSurfaceHolder());
        engine.onVisibilityChanged(true);

        // Stands for the phone's screen surface, which Robolectric never makes.
        Bitmap screen = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(screen);
        engine.drawScene(canvas);

        int sent = 0;
        for (String touch : System.getProperty("touches", "").split(";")) {
            if (touch.isBlank()) continue;
            String[] xy = touch.split(",");
            engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN,
                    Float.parseFloat(xy[0].trim()), Float.parseFloat(xy[1].trim()), 0));
            engine.drawScene(canvas);
            sent++;
        }

        File png = new File("target/wallpaper.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Wrote " + png.getAbsolutePath() + " after " + sent + " touches");
    }
}
