/*
 * One promoted app: package name, server id, decoded image text, and its bitmap once downloaded;
 * equality compares package names only.
 */
package net.brivabex.ads.promote;

import android.graphics.Bitmap;

public class PromoAd {
    public String packageName,id;
    public Bitmap bitmap;
    public String imageData;

    @Override
    public boolean equals(Object o) {
        PromoAd other = (PromoAd) o;
        return this.packageName.equals(other.packageName);
    }
}
