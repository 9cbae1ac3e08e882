/*
 * Keeps a reference to the single image view of a list row, found by id once when the holder is
 * created.
 */
package zalrivel.benimhocam.models;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import zalrivel.benimhocam.R;

public class ImageViewHolder extends RecyclerView.ViewHolder {
    public ImageView image;

    public ImageViewHolder(View v) {
        super(v);
        image = (ImageView) v.findViewById(R.id.hoca_img);
    }
}
