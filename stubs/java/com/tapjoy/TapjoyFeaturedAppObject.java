// Stand-in for the Tapjoy SDK's featured-app answer; it carries no data here. Not the real SDK.
package com.tapjoy;

public class TapjoyFeaturedAppObject {
}
