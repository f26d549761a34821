/*
 * Lists the formats the detector can report, each with the uppercase hex prefix its header must
 * start with; toString gives the lowercase name, for example "jpg".
 */
package com.allaren.imageformat;

public enum ImageFormat {
    JPG("FFD8FF"),
    PNG("89504E47"),
    GIF("47494638"),
    BMP("424D"),
    WEBPA("57454250414E494D"),
    WEBP("57454250"),
    MP4("66747970"),
    AMR("2321414D"),
    UNKNOWN("");
    private String magic;

    ImageFormat(String magic) {
        this.magic = magic;
    }

    /**
     *
     * @return 图片格式魔数
     */
    public String getMagic() {
        return magic;
    }

    @Override
    public String toString() {
        return super.toString().toLowerCase();
    }
}
