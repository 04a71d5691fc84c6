/* Stand-in for the maker's UI widget library: PfImageView, an ImageView that also loads web images. */
package w;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

/**
 * {@link #setImageURI(Uri)} loads http and https addresses through Glide; other URIs (files,
 * content, resources) go to the ordinary ImageView.
 */
public class PfImageView extends ImageView {

    public PfImageView(Context context) {
        super(context);
    }

    public PfImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PfImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setImageURI(Uri uri) {
        final String scheme = uri != null ? uri.getScheme() : null;
        if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
            Glide.with(this).load(uri).into(this);
        } else {
            Glide.with(this).clear(this);
            super.setImageURI(uri);
        }
    }
}
