/*
 * Formats a draw call's vertex and texture-coordinate float buffers as bracketed comma lists and
 * writes them, with the texture id, to the log under the given context tag.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup;

import com.pf.common.utility.Log;

import java.nio.FloatBuffer;

public final class DrawLogger
{
    public static final class DrawLog
    {
        public static void logDraw(String ctx, int textureId, FloatBuffer cubeBuffer, FloatBuffer textureCoordinateBuffer)
        {
            Log.write(ctx, "onDraw texture:" + textureId + " cubeBuffer:" + BufferFormatter.format(cubeBuffer) + " textureBuffer:" + BufferFormatter.format(textureCoordinateBuffer));
        }

        public static final class BufferFormatter
        {
            public static String format(final FloatBuffer floatBuffer)
            {
                StringBuilder builder = new StringBuilder();
                builder.append('[');
                // Reads by absolute index up to capacity, not limit, so the buffer position is
                // left unchanged and every slot is printed; capacity 0 gives "[]", and values
                // 1,2,3 give "[1.0,2.0,3.0]".
                if (floatBuffer.capacity() > 0)
                {
                    builder.append(floatBuffer.get(0));
                    for (int i = 1; i < floatBuffer.capacity(); i++)
                    {
                        builder.append(',').append(floatBuffer.get(i));
                    }
                }
                return builder.append(']').toString();
            }
        }
    }
}
