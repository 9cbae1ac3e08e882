/*
 * Caches the announcement text and teacher image views of one list row, looked up by id once when
 * the holder is built so binding code can reuse them.
 */
package zalrivel.benimhocam.models;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import zalrivel.benimhocam.R;

public class AnnouncementViewHolder extends RecyclerView.ViewHolder {
    public TextView announcement;
    public ImageView teacherImage;

    public AnnouncementViewHolder(View v) {
        super(v);
        announcement = (TextView) v.findViewById(R.id.hoca_duyurusu);
        teacherImage = (ImageView) v.findViewById(R.id.hoca_resmi);
    }
}
