package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.barcode.scanner.decoder;

import android.util.Log;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.Collection;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Builds the barcode decoders of the scanner camera. Decoding is done by ZXing.
 */
public final class BarcodeDecoderFactory {
    private static final String TAG = "BarcodeDecoderFactory";

    private BarcodeDecoderFactory() {
    }

    /**
     * Turns format names such as "QR_CODE" or "ean_13" into formats. Unknown names are skipped;
     * no names at all give an empty set, which lets the decoder try every format.
     */
    public static Set<BarcodeFormat> parseFormats(Iterable<String> names) {
        final Set<BarcodeFormat> formats = EnumSet.noneOf(BarcodeFormat.class);
        if (names == null) {
            return formats;
        }
        for (String name : names) {
            if (name == null || name.trim().isEmpty()) {
                continue;
            }
            try {
                formats.add(BarcodeFormat.valueOf(name.trim().toUpperCase(Locale.US)));
            } catch (IllegalArgumentException e) {
                Log.w(TAG, "unknown barcode format: " + name);
            }
        }
        return formats;
    }

    /**
     * Reads barcodes out of camera preview frames (NV21, luminance plane first).
     */
    public static final class BarcodeDecoder {
        private final MultiFormatReader reader = new MultiFormatReader();
        private final double scanAreaRatio;

        BarcodeDecoder(Collection<BarcodeFormat> formats, double scanAreaRatio) {
            final Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
            if (formats != null && !formats.isEmpty()) {
                hints.put(DecodeHintType.POSSIBLE_FORMATS, EnumSet.copyOf(formats));
            }
            hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
            reader.setHints(hints);
            this.scanAreaRatio = scanAreaRatio <= 0 || scanAreaRatio > 1 ? 1.0 : scanAreaRatio;
        }

        /**
         * Decodes the centred scan area of one frame.
         *
         * @return the barcode text, or null when the frame holds none
         */
        public synchronized String decode(byte[] frame, int width, int height) {
            final int areaWidth = (int) (width * scanAreaRatio);
            final int areaHeight = (int) (height * scanAreaRatio);
            final int left = (width - areaWidth) / 2;
            final int top = (height - areaHeight) / 2;
            try {
                final PlanarYUVLuminanceSource source =
                        new PlanarYUVLuminanceSource(frame, width, height, left, top, areaWidth, areaHeight, false);
                final Result result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
                return result.getText();
            } catch (ReaderException | IllegalArgumentException e) {
                return null;
            } finally {
                reader.reset();
            }
        }
    }

    public static final class BarcodeDecoderBuilder {
        private Collection<BarcodeFormat> formats = EnumSet.noneOf(BarcodeFormat.class);
        private double scanAreaRatio = 1.0;

        public BarcodeDecoderBuilder setFormats(Collection<BarcodeFormat> formats) {
            this.formats = formats;
            return this;
        }

        /**
         * @param scanAreaRatio the part of the frame's width and height, centred, that is read
         */
        public BarcodeDecoderBuilder setScanAreaRatio(double scanAreaRatio) {
            this.scanAreaRatio = scanAreaRatio;
            return this;
        }

        public BarcodeDecoder build() {
            return new BarcodeDecoder(formats, scanAreaRatio);
        }
    }
}
