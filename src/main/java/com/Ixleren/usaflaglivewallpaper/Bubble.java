package com.Ixleren.usaflaglivewallpaper;

/**
 * One touch-spawned bubble: its centre, sprite, radius and drift per frame.
 */
public class Bubble {
    int x;
    int y;
    int imageIndex;
    int radius;
    int offsetX;
    int offsetY;

}
