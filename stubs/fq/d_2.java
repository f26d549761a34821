/*
 * Stand-in for cropiwa's CropIwaSaveConfig (obfuscated in this tree as fq.d_2; not served on Maven
 * Central): where and how the cropped bitmap is written.
 */
package fq;

import android.graphics.Bitmap;
import android.net.Uri;

public class d_2 {

    public final Uri dstUri;
    public final Bitmap.CompressFormat format;
    public final int width;
    public final int height;
    public final int quality;

    private d_2(a_2 builder) {
        this.dstUri = builder.dstUri;
        this.format = builder.format;
        this.width = builder.width;
        this.height = builder.height;
        this.quality = builder.quality;
    }

    /** Builder. */
    public static class a_2 {

        private final Uri dstUri;
        private Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
        private int width;
        private int height;
        private int quality = 90;

        public a_2(Uri dstUri) {
            this.dstUri = dstUri;
        }

        /** setCompressFormat. */
        public a_2 a(Bitmap.CompressFormat format) {
            this.format = format;
            return this;
        }

        /** setSize: the largest output size; the crop is scaled down to fit it. */
        public a_2 a(int width, int height) {
            this.width = width;
            this.height = height;
            return this;
        }

        /** setQuality. */
        public a_2 a(int quality) {
            this.quality = quality;
            return this;
        }

        /** build. */
        public d_2 a() {
            return new d_2(this);
        }
    }
}
