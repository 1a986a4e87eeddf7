package com.Ixleren.usaflaglivewallpaper;

/**
 * One touch-spawned particle: its centre, sprite, radius and drift per frame.
 */
public class Udna {
    int x;
    int y;
    int imageIndex;
    int radius;
    int offsetX;
    int offsetY;

}
