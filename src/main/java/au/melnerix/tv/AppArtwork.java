package au.melnerix.tv;

import androidx.compose.animation.core.Animation;
import androidx.compose.ui.graphics.AndroidImageBitmap;
import androidx.compose.ui.graphics.Color;

/**
 * Value type: two instances are equal when image, banner flag and edge color all match.
 */
public final class AppArtwork {
    public final AndroidImageBitmap image;
    public final boolean isBanner;
    public final long edge;

    public AppArtwork(AndroidImageBitmap androidImageBitmap, boolean z, long j) {
        this.image = androidImageBitmap;
        this.isBanner = z;
        this.edge = j;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof AppArtwork)) {
            return false;
        }
        AppArtwork appArtwork = (AppArtwork) obj;
        if (this.image.equals(appArtwork.image) && this.isBanner == appArtwork.isBanner) {
            // The edge is a packed color long, so it is compared through the Color helper rather
            // than by identity.
            return Color.equals_impl0(this.edge, appArtwork.edge);
        }
        return false;
    }

    public final int hashCode() {
        // 1231 and 1237 are the usual boolean hash values, combined with a 31 multiplier.
        return Color.hashCode_impl(this.edge) + (((this.image.hashCode() * 31) + (this.isBanner ? 1231 : 1237)) * 31);
    }

    public final String toString() {
        String edgeText = Color.toString_impl(this.edge);
        StringBuilder sb = new StringBuilder("AppArtwork(image=");
        sb.append(this.image);
        sb.append(", isBanner=");
        sb.append(this.isBanner);
        sb.append(", edge=");
        return Animation.m(sb, edgeText, ")");
    }
}
