/* Stand-in for the maker's common library: com.pf.common.android.AssetStreams, opens an asset. */
package com.pf.common.android;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;

public final class AssetStreams {
    private AssetStreams() {
    }

    public static InputStream open(Context context, String assetPath) throws IOException {
        return context.getAssets().open(assetPath);
    }
}
