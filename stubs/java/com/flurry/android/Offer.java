// Stand-in for the Flurry SDK's AppCircle offer: a plain value read from
// /stubs/flurry_offers.json. Not the real SDK.
package com.flurry.android;

public class Offer {
    private final long id;
    private final String name;
    private final String description;
    private final int price;
    private final String url;
    private final AdImage image;

    Offer(long id, String name, String description, int price, String url, AdImage image) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.price = price;
        this.url = url;
        this.image = image;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    /**
     * In cents.
     */
    public int getPrice() {
        return price;
    }

    public String getUrl() {
        return url;
    }

    public AdImage getImage() {
        return image;
    }
}
