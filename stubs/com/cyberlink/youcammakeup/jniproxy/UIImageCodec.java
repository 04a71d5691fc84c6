/* Stand-in for the maker's native makeup engine proxy: the native engine is not rebuilt; plain stand-in that lets the code run (images keep their size, no face is found). */
package com.cyberlink.youcammakeup.jniproxy;

import android.graphics.Bitmap;

import com.android.camera.exif.ExifInterface;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/** Encodes image buffers to files, as JPEG through Android's Bitmap.compress. */
public class UIImageCodec {
    /** Opens the stream a file is written to. */
    public interface OutputStreamFactory {
        OutputStream openStream(String path) throws FileNotFoundException;
    }

    private OutputStreamFactory streamFactory = FileOutputStream::new;

    public void setOutputStreamFactory(OutputStreamFactory factory) {
        streamFactory = factory != null ? factory : FileOutputStream::new;
    }

    /**
     * Encodes the buffer as JPEG into the file, then writes the EXIF tags (when given) into it.
     */
    public UIImageCodecErrorCode encodeToFile(String path, UIImageBuffer buffer, UIImageEncodeParam param, ExifInterface exif) {
        try (OutputStream out = streamFactory.openStream(path)) {
            if (!buffer.bitmap.compress(Bitmap.CompressFormat.JPEG, param.getQuality(), out)) {
                return UIImageCodecErrorCode.UIIMGCODEC_DISK_FULL;
            }
        } catch (FileNotFoundException e) {
            return UIImageCodecErrorCode.UIIMGCODEC_FILE_NOT_FOUND;
        } catch (IOException e) {
            return UIImageCodecErrorCode.UIIMGCODEC_DISK_FULL;
        }
        if (exif != null) {
            try {
                exif.writeExif(path);
            } catch (IOException e) {
                return UIImageCodecErrorCode.UIIMGCODEC_DISK_FULL;
            }
        }
        return UIImageCodecErrorCode.UIIMGCODEC_NOERROR;
    }
}
