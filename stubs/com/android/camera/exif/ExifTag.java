/* Stand-in for the AOSP camera EXIF library (com.android.camera.exif): one EXIF tag, named as android.media.ExifInterface names it, with its value as text. */
package com.android.camera.exif;

/** One EXIF tag: its android.media.ExifInterface attribute name and its value as text. */
public class ExifTag {
    final String name;
    final String value;

    public ExifTag(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
