/*
 * Shows a tutorial dialog whose close and get-started buttons both dismiss it and release the
 * player. When PermissionChecker passes, it also loops a bundled video on a TextureView. The
 * MediaPlayer is created in onCreate and attached to a Surface built from the TextureView once its
 * SurfaceTexture is available. It is torn down either by a button or when the texture is
 * destroyed. releasePlayer nulls the field, so both paths can run without releasing twice.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.skincare.acne;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.VideoScaleTypeUtils;

import w.dialogs.BaseDialog;

import java.lang.ref.WeakReference;

public class SkinCareTutorialDialog extends BaseDialog{

    private View closeButton;
    private View getStartedButton;
    /**
     * A WeakReference does not keep the activity reachable, so get() can return null once the
     * activity is gone.
     */
    private WeakReference<Activity> activityRef;
    private MediaPlayer mediaPlayer;
    private Surface videoSurface;

    public SkinCareTutorialDialog(Activity context){
        super(context, R.layout.dialog_skin_care_tutorial);
        activityRef = new WeakReference<>(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setupViews();
    }

    private void setupViews(){
        View.OnClickListener closeListener = new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                dismiss();
                releasePlayer();
            }
        };

        closeButton = findViewById(R.id.skin_care_tutorial_close_button);
        closeButton.setOnClickListener(closeListener);

        getStartedButton = findViewById(R.id.skin_care_get_started_button);
        getStartedButton.setOnClickListener(closeListener);

        // Without the permission, no player is created and no texture listener is set, so the
        // dialog shows without video.
        if (PermissionChecker.check(activityRef.get()).pass()) {
            // Show skin care video
            mediaPlayer = MediaPlayer.create(activityRef.get(), R.raw.img_ymk_skindiary_tutorial_frames_f);

            setupVideo();
        }
    }

    private void releasePlayer(){
        // stop runs before release, and the field is nulled so that later calls do nothing.
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    private void setupVideo(){
        final TextureView textureView = (TextureView) findViewById(R.id.skin_care_tutorial_texture_view);

        textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {

                // A null player here means creation failed or the player was already released, so
                // the dialog closes instead of showing a blank view.
                if (mediaPlayer == null) {
                    dismiss();
                    return;
                }

                mediaPlayer.setLooping(true);
                // The Surface is attached and the scale is set from the video's size before start,
                // so the first frame already fits centered in the view.
                videoSurface = new Surface(textureView.getSurfaceTexture());
                mediaPlayer.setSurface(videoSurface);

                VideoScaleTypeUtils.applyScaleType(textureView,
                        mediaPlayer.getVideoWidth(),
                        mediaPlayer.getVideoHeight(),
                        VideoScaleTypeUtils.ScaleType.FIT_CENTER);

                mediaPlayer.start();
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                // The player and surface are released here, and returning true lets the
                // TextureView release the SurfaceTexture itself.
                releasePlayer();
                if (videoSurface != null) {
                    videoSurface.release();
                    videoSurface = null;
                }
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {

            }
        });
    }
}
