package com.Ixleren.usaflaglivewallpaper;




/**
 * One overlapping pair of udnas list positions, key1 below key2.
 */
public class Bhidna {
    int key1;
    int key2;

}
