/*
 * Base list adapter that holds the context and one selected position; setSelectedPosition stores
 * -1 for any index outside 0 through getCount() - 1.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.livemakeup;

import android.content.Context;
import android.widget.BaseAdapter;

public abstract class SelectableAdapter extends BaseAdapter
{
    final Context context;
    private int selectedPosition;

    public SelectableAdapter(Context context)
    {
        this.context = context;
    }

    public int getSelectedPosition()
    {
        return this.selectedPosition;
    }

    public void setSelectedPosition(int position)
    {
        // With 5 items, 5 or -2 become -1 while 0 through 4 are kept; with no items, every
        // position becomes -1.
        if (position < 0 || position >= this.getCount())
        {
            position = -1;
        }

        this.selectedPosition = position;
    }
}
