/*
 * Shows a dialog that lists looks in a sideways-scrolling grid, with a series name and an OK
 * button that dismisses it. The image URIs and names are read from the globally held makeup
 * metadata when the view is created. onActivityCreated then adds the grid to the scroll view and
 * starts one Glide file download per URI. Each finished download adds a grid item, whose name is
 * found by matching the downloaded file name against the URI list. The series name must be set
 * before onActivityCreated, which writes it into its text view once.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.BaseDialogFragment;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.Globals;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.makeup.MakeupItemMetadata;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.pages.moreview.DownloadGridItem;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.pages.moreview.DownloadGridView;
import com.pf.common.utility.ActivityUtils;

import java.io.File;
import java.net.URI;
import java.util.List;

public class UnlockLookDialog extends BaseDialogFragment
{
    private HorizontalScrollView lockLooksScrollView;
    DownloadGridView lookGridView;
    private MakeupItemMetadata makeupMetadata;
    private View okButton;
    private View rootView;
    private TextView seriesTextView;
    private String seriesName;
    /**
     * Kept parallel to imageNames: the name at index i belongs to the URI at index i.
     */
    private List<java.net.URI> imageUris;
    private List<String> imageNames;

    /**
     * Returns this so the call can be chained right after construction.
     */
    public UnlockLookDialog setSeriesName(String seriesName) {
        this.seriesName = seriesName;
        return this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.congratulation_unlock_look_dialog, container);
        lockLooksScrollView = ((HorizontalScrollView)rootView.findViewById(R.id.LockLooksScrollView));

        // Read when the view is created, so metadata changed in Globals later is not seen by this
        // dialog.
        makeupMetadata = Globals.getInstance().getMakeupItemMetadata();
        imageUris = makeupMetadata.getImageUris();
        imageNames = makeupMetadata.getImageNames();

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        lookGridView = new DownloadGridView(getActivity(), DownloadGridItem.LayoutType.LOOK);
        // The grid grows sideways inside the scroll view.
        lockLooksScrollView.addView(lookGridView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Downloads start only after the grid has been added, because each download callback adds
        // to the grid.
        loadLookImages();
        seriesTextView = (TextView)rootView.findViewById(R.id.series_for_unlock);
        // seriesName must already be set here; a later setSeriesName call does not change the
        // shown text.
        seriesTextView.setText(seriesName);
        okButton = rootView.findViewById(R.id.OKBtn);
        okButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dismiss();
            }
        });
    }

    public void loadLookImages() {
        // If the activity is not valid, no downloads start.
        if (ActivityUtils.isValid(getActivity())) {
            for (int i = 0; i < imageUris.size(); ++i) {
                // Copied to a final local so that each anonymous target keeps its own request
                // index.
                final int index = i;
                Glide.with(getActivity()).asFile().load(((URI)imageUris.get(i)).toString()).into(new com.bumptech.glide.request.target.SimpleTarget<File>()
                {
                    @Override
                    public void onResourceReady(File resource, com.bumptech.glide.request.transition.Transition<? super File> glideAnimation) {
                        String path = resource.getPath();
                        // The substring keeps the leading slash: a path such as
                        // /cache/abc/look1.jpg gives /look1.jpg, so a URI matches only if it has
                        // that slash before the name.
                        String fileName = path.substring(path.lastIndexOf("/"));
                        // If no URI contains the file name, the name of the requested image is used.
                        int idx = index;

                        // Downloads can finish in any order, so the name index is bound to each
                        // request, and a URI containing the file name takes precedence.
                        for (int i = 0; i < imageUris.size(); ++i) {
                            // The first URI containing the name wins; with both .../a/look1.jpg
                            // and .../b/look1.jpg listed, index 0 is used.
                            if (((URI)imageUris.get(i)).toString().contains(fileName)) {
                                idx = i;
                                break;
                            }
                        }

                        // Items are appended in the order downloads finish, not in URI order.
                        if (lockLooksScrollView != null)
                            lookGridView.addItem(330, 400, path, (String)imageNames.get(idx), true);
                    }
                });
            }
        }
    }
}
