/* Stand-in for the AOSP camera EXIF library (com.android.camera.exif): EXIF tags read from and written to JPEG files through android.media.ExifInterface. */
package com.android.camera.exif;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** EXIF tags for a JPEG: set, read from a file, and written into a file. */
public class ExifInterface {
    private static final String[] READ_TAGS = {
            android.media.ExifInterface.TAG_DATETIME,
            android.media.ExifInterface.TAG_DATETIME_ORIGINAL,
            android.media.ExifInterface.TAG_MAKE,
            android.media.ExifInterface.TAG_MODEL,
            android.media.ExifInterface.TAG_ORIENTATION,
            android.media.ExifInterface.TAG_IMAGE_WIDTH,
            android.media.ExifInterface.TAG_IMAGE_LENGTH,
            android.media.ExifInterface.TAG_SOFTWARE,
            android.media.ExifInterface.TAG_GPS_LATITUDE,
            android.media.ExifInterface.TAG_GPS_LATITUDE_REF,
            android.media.ExifInterface.TAG_GPS_LONGITUDE,
            android.media.ExifInterface.TAG_GPS_LONGITUDE_REF,
    };

    private final Map<String, String> tags = new LinkedHashMap<>();

    /** Sets the tags; a tag already held gets the new value. */
    public void setTags(Collection<ExifTag> values) {
        if (values != null) {
            for (ExifTag tag : values) {
                if (tag != null && tag.name != null) {
                    tags.put(tag.name, tag.value);
                }
            }
        }
    }

    /** Every tag held, in the order set. */
    public List<ExifTag> getAllTags() {
        List<ExifTag> all = new ArrayList<>();
        for (Map.Entry<String, String> tag : tags.entrySet()) {
            all.add(new ExifTag(tag.getKey(), tag.getValue()));
        }
        return all;
    }

    public void deleteTag(String name) {
        tags.remove(name);
    }

    /** Adds the tags the file at path holds. */
    public void readExif(String path) throws IOException {
        android.media.ExifInterface exif = new android.media.ExifInterface(path);
        for (String tag : READ_TAGS) {
            String value = exif.getAttribute(tag);
            if (value != null) {
                tags.put(tag, value);
            }
        }
    }

    /** Sets the GPS latitude and longitude tags; false for a position outside the valid range. */
    public boolean addGpsTags(double latitude, double longitude) {
        if (Double.isNaN(latitude) || Double.isNaN(longitude)
                || Math.abs(latitude) > 90 || Math.abs(longitude) > 180) {
            return false;
        }
        tags.put(android.media.ExifInterface.TAG_GPS_LATITUDE, toRational(latitude));
        tags.put(android.media.ExifInterface.TAG_GPS_LATITUDE_REF, latitude >= 0 ? "N" : "S");
        tags.put(android.media.ExifInterface.TAG_GPS_LONGITUDE, toRational(longitude));
        tags.put(android.media.ExifInterface.TAG_GPS_LONGITUDE_REF, longitude >= 0 ? "E" : "W");
        return true;
    }

    /** {latitude, longitude} in degrees from the GPS tags, or null when they are missing or malformed. */
    public double[] getLatLongAsDoubles() {
        Double latitude = fromRational(tags.get(android.media.ExifInterface.TAG_GPS_LATITUDE),
                tags.get(android.media.ExifInterface.TAG_GPS_LATITUDE_REF), "S");
        Double longitude = fromRational(tags.get(android.media.ExifInterface.TAG_GPS_LONGITUDE),
                tags.get(android.media.ExifInterface.TAG_GPS_LONGITUDE_REF), "W");
        return latitude == null || longitude == null ? null : new double[]{latitude, longitude};
    }

    /** Writes the tags held into the JPEG file at path. */
    public void writeExif(String path) throws IOException {
        android.media.ExifInterface exif = new android.media.ExifInterface(path);
        for (Map.Entry<String, String> tag : tags.entrySet()) {
            exif.setAttribute(tag.getKey(), tag.getValue());
        }
        exif.saveAttributes();
    }

    /** Degrees as "d/1,m/1,s/10000". */
    private static String toRational(double value) {
        double abs = Math.abs(value);
        int degrees = (int) abs;
        double minutesFull = (abs - degrees) * 60;
        int minutes = (int) minutesFull;
        long seconds = Math.round((minutesFull - minutes) * 60 * 10000);
        return String.format(Locale.US, "%d/1,%d/1,%d/10000", degrees, minutes, seconds);
    }

    /** "d/n,m/n,s/n" as degrees, negative for the given reference; null when malformed. */
    private static Double fromRational(String value, String ref, String negativeRef) {
        if (value == null) {
            return null;
        }
        String[] parts = value.split(",");
        if (parts.length != 3) {
            return null;
        }
        double result = 0;
        double scale = 1;
        for (String part : parts) {
            String[] fraction = part.trim().split("/");
            try {
                double number = Double.parseDouble(fraction[0]);
                double denominator = fraction.length > 1 ? Double.parseDouble(fraction[1]) : 1;
                if (denominator == 0) {
                    return null;
                }
                result += number / denominator / scale;
            } catch (NumberFormatException e) {
                return null;
            }
            scale *= 60;
        }
        return negativeRef.equalsIgnoreCase(ref) ? -result : result;
    }
}
