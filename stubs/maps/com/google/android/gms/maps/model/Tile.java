// Stand-in for the called members of Google's maps API (com.google.android.gms.maps.model), written from the app's calls.
package com.google.android.gms.maps.model;

/**
 * One tile of a tile overlay: its size in pixels and its encoded image.
 */
public final class Tile {
    public final int width;
    public final int height;
    /** The encoded image (PNG or JPEG), or null for no tile. */
    public final byte[] data;

    public Tile(int width, int height, byte[] data) {
        this.width = width;
        this.height = height;
        this.data = data;
    }
}
