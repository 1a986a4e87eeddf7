/*
 * Decodes the flag and frame drawables into static bitmaps and keeps the particle and spark
 * drawable ids in static arrays, all read through class fields rather than an activity instance.
 * On creation it fills the bitmaps first and then starts the system chooser with
 * FlagLiveWallpaperService preselected.
 */
package com.Ixleren.usaflaglivewallpaper;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

/**
 * Launcher: sets the pictures that the wallpaper engine reads, then opens the live-wallpaper
 * chooser on this wallpaper.
 */
public class MainActivity extends Activity {

    /**
     * Null until loadPictures runs, and each call to it replaces both bitmaps.
     */
    public static Bitmap finalflagimage;
    public static Bitmap finalframeimage;

    /**
     * Six ids each; the test checks both lengths.
     */
    public static int[] selectedparticle = {R.drawable.particle1, R.drawable.particle2,
            R.drawable.particle3, R.drawable.particle4, R.drawable.particle5, R.drawable.particle6};
    public static int[] twinklinstar = {R.drawable.spark1, R.drawable.spark2, R.drawable.spark3,
            R.drawable.spark4, R.drawable.spark5, R.drawable.spark6};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The bitmaps are decoded before the chooser intent is started.
        loadPictures(getResources());

        Intent intent = new Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
        intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT,
                new ComponentName(this, FlagLiveWallpaperService.class));
        startActivity(intent);
    }

    /**
     * Static and package-private, so it needs only Resources and no activity.
     */
    static void loadPictures(Resources resources) {
        finalflagimage = BitmapFactory.decodeResource(resources, R.drawable.flag);
        finalframeimage = BitmapFactory.decodeResource(resources, R.drawable.frame);
    }
}
