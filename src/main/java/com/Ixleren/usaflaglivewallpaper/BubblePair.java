package com.Ixleren.usaflaglivewallpaper;




/**
 * One overlapping pair of bubbles list positions, key1 below key2.
 */
public class BubblePair {
    int key1;
    int key2;

}
