// Stand-in for the Flurry SDK's offer image: holds the image bytes. Not the real SDK.
package com.flurry.android;

public class AdImage {
    private final byte[] imageData;

    AdImage(byte[] imageData) {
        this.imageData = imageData;
    }

    public byte[] getImageData() {
        return imageData;
    }
}
