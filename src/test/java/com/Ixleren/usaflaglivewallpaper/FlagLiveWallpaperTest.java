/*
 * Runs the launcher and the wallpaper engine under Robolectric with native graphics, renders
 * frames into a fixed 1080x1920 bitmap and checks its pixels. Helpers build an engine after
 * running the launcher, draw one frame, send one ACTION_DOWN, count pixels of exact colours and
 * read private lists by reflection. The tests cover the chooser intent and manifest entry, the
 * frame layout, particle spawning and falling, the particle cap and overlap tracking, and the
 * redraw schedule.
 */
package com.Ixleren.usaflaglivewallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.WindowManager;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FlagLiveWallpaperTest {

    /**
     * Exact ARGB values compared for equality with rendered pixels, so a pixel whose value changes
     * under blending or scaling is not counted.
     */
    static final int FLAG = 0xFF1F3A93;
    static final int FRAME = 0xFFD4AF37;
    static final int[] PARTICLES = {0xFFE53935, 0xFF43A047, 0xFFFB8C00, 0xFF8E24AA, 0xFF00ACC1, 0xFFD81B60};
    static final int[] SPARKS = {0xFFFFFFFF, 0xFFFFEB3B, 0xFFF48FB1, 0xFFC0CA33, 0xFF81D4FA, 0xFF8D6E63};

    /**
     * JUnit makes a new test object for each method, so each test draws into its own bitmap.
     */
    final Bitmap screen = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);

    FlagLiveWallpaperService.MyWallpaperEngine engine() {
        // Running the launcher first means the engine is made after MainActivity's static bitmaps
        // are loaded.
        Robolectric.buildActivity(MainActivity.class).setup();
        return (FlagLiveWallpaperService.MyWallpaperEngine)
                Robolectric.setupService(FlagLiveWallpaperService.class).onCreateEngine();
    }

    void frame(FlagLiveWallpaperService.MyWallpaperEngine engine) {
        // drawScene is called directly on a canvas over screen because Robolectric gives the
        // engine no real surface.
        engine.drawScene(new Canvas(screen));
    }

    static void touch(FlagLiveWallpaperService.MyWallpaperEngine engine, int x, int y) {
        // Down time, event time and meta state are all 0; only the coordinates vary.
        engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
    }

    /**
     * Scans all 2,073,600 pixels and adds one for each listed colour a pixel equals, so with
     * distinct colours each pixel counts at most once.
     */
    int count(int... colours) {
        int[] pixels = new int[screen.getWidth() * screen.getHeight()];
        screen.getPixels(pixels, 0, screen.getWidth(), 0, 0, screen.getWidth(), screen.getHeight());
        int n = 0;
        for (int pixel : pixels) {
            for (int colour : colours) {
                if (pixel == colour) n++;
            }
        }
        return n;
    }

    /** The topmost row of a colour in the columns within 6 pixels of x, the most a particle drifts. */
    int top(int colour, int x) {
        // Rows are scanned from the top, and within each row columns x-6 through x+6; the result
        // is -1 if none match. x must lie between 6 and width-7, or getPixel throws.
        for (int y = 0; y < screen.getHeight(); y++) {
            for (int dx = -6; dx <= 6; dx++) {
                if (screen.getPixel(x + dx, y) == colour) return y;
            }
        }
        return -1;
    }

    /**
     * getDeclaredField does not search superclasses, so the list must be declared on the engine's
     * own class.
     */
    static int size(Object engine, String list) throws Exception {
        Field field = engine.getClass().getDeclaredField(list);
        field.setAccessible(true);
        return ((List<?>) field.get(engine)).size();
    }

    @Test
    public void launcherSetsThePicturesAndOpensTheChooserOnThisWallpaper() {
        // Cleared first, so the non-null checks prove that this launch loaded them and not an
        // earlier test.
        MainActivity.finalflagimage = null;
        MainActivity.finalframeimage = null;
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNotNull(MainActivity.finalflagimage);
        assertNotNull(MainActivity.finalframeimage);
        assertEquals(6, MainActivity.selectedparticle.length);
        assertEquals(6, MainActivity.twinklinstar.length);

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, chooser.getAction());
        assertEquals(new ComponentName(activity, FlagLiveWallpaperService.class),
                chooser.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT));

        // Exactly one wallpaper service must be found, guarded by BIND_WALLPAPER, with metadata
        // pointing at R.xml.wallpaper.
        List<ResolveInfo> found = activity.getPackageManager().queryIntentServices(
                new Intent(WallpaperService.SERVICE_INTERFACE), PackageManager.GET_META_DATA);
        assertEquals(1, found.size());
        ServiceInfo service = found.get(0).serviceInfo;
        assertEquals(FlagLiveWallpaperService.class.getName(), service.name);
        assertEquals(Manifest.permission.BIND_WALLPAPER, service.permission);
        assertEquals(R.xml.wallpaper, service.metaData.getInt(WallpaperService.SERVICE_META_DATA));
    }

    @Test
    public void aFrameShowsTheFlagUnderTheFrameWithSparks() {
        frame(engine());
        // Both opposite corners must be frame-coloured and over half of all pixels flag-coloured.
        assertEquals(FRAME, screen.getPixel(0, 0));
        assertEquals(FRAME, screen.getPixel(1079, 1919));
        assertTrue(count(FLAG) > screen.getWidth() * screen.getHeight() / 2);
        assertTrue(count(SPARKS) > 0);

        // After a reboot Android starts the wallpaper without the launcher.
        MainActivity.finalflagimage = null;
        MainActivity.finalframeimage = null;
        // This engine is made without the launcher, so the test passes only if drawScene still
        // draws the flag and frame with both statics null.
        frame((FlagLiveWallpaperService.MyWallpaperEngine)
                Robolectric.setupService(FlagLiveWallpaperService.class).onCreateEngine());
        assertEquals(FRAME, screen.getPixel(0, 0));
        assertTrue(count(FLAG) > screen.getWidth() * screen.getHeight() / 2);
    }

    @Test
    public void aTouchSpawnsAParticleThatFalls() throws Exception {
        FlagLiveWallpaperService.MyWallpaperEngine engine = engine();
        // onCreate sets the engine's window flags, and FLAG_NOT_TOUCHABLE must be clear or the
        // window gets no touch events.
        engine.onCreate(engine.getSurfaceHolder());
        Field flags = WallpaperService.Engine.class.getDeclaredField("mWindowFlags");
        flags.setAccessible(true);
        assertEquals(0, flags.getInt(engine) & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        frame(engine);
        touch(engine, 500, 900);
        frame(engine);
        // One frame after the touch, the pixel at the touch point must be one of the six particle
        // colours.
        int colour = screen.getPixel(500, 900);
        assertTrue(Arrays.stream(PARTICLES).anyMatch(particle -> particle == colour));
        // For a touch at y=900, the particle's topmost row on that first frame must lie between
        // 801 and 899.
        int before = top(colour, 500);
        assertTrue(before > 800 && before < 900);

        frame(engine);
        // One more frame must move that top row down by 40 to 99 pixels.
        int drop = top(colour, 500) - before;
        assertTrue("dropped " + drop, drop >= 40 && drop <= 99);
    }

    @Test
    public void particlesAreCappedAndOverlappingPairsTracked() throws Exception {
        FlagLiveWallpaperService.MyWallpaperEngine engine = engine();
        frame(engine);
        // Twenty-five touches at x = 0, 40, ..., 960 on row 60; the list must hold only 21.
        for (int i = 0; i < 25; i++) {
            touch(engine, 40 * i, 60);
        }
        assertEquals(21, size(engine, "bubbles"));

        engine = engine();
        frame(engine);
        // Two touches at the same point give coincident bubbles, which the next frame must record
        // as one pair.
        touch(engine, 500, 900);
        touch(engine, 500, 900);
        frame(engine);
        assertEquals(1, size(engine, "overlappingPairs"));
        // Moving engine.bubble 500 pixels right separates the two, so the next frame must drop the
        // pair.
        engine.bubble.x += 500;
        frame(engine);
        assertEquals(0, size(engine, "overlappingPairs"));
    }

    @Test
    public void theRedrawLoopRunsOnlyWhileVisibleAndSkipsFramesWithoutASurface() {
        FlagLiveWallpaperService.MyWallpaperEngine engine = engine();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        engine.onVisibilityChanged(true);
        // idle runs the redraw posted on becoming visible, and idleFor then moves the clock 50 ms
        // on.
        looper.idle();
        looper.idleFor(Duration.ofMillis(50));
        // After a manual draw, the next and last scheduled times must both be exactly 100 ms
        // ahead, so only one redraw time is queued.
        engine.draw();
        Duration next = Duration.ofMillis(SystemClock.uptimeMillis() + 100);
        assertEquals(next, looper.getNextScheduledTaskTime());
        assertEquals(next, looper.getLastScheduledTaskTime());

        engine.onVisibilityChanged(false);
        // Duration.ZERO means nothing is queued, so hiding must remove the pending redraw.
        assertEquals(Duration.ZERO, looper.getNextScheduledTaskTime());

        engine.onVisibilityChanged(true);
        looper.idle();
        assertNotEquals(Duration.ZERO, looper.getNextScheduledTaskTime());
        // Destroying the surface must cancel the loop even while the engine is still visible.
        engine.onSurfaceDestroyed(engine.getSurfaceHolder());
        assertEquals(Duration.ZERO, looper.getNextScheduledTaskTime());
    }
}
