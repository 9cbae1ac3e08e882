/*
 * Holds the views of one course row (video count, watched count, success rate and a layout),
 * resolved by id once in the constructor for reuse when the row is rebound.
 */
package zalrivel.benimhocam.models;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import zalrivel.benimhocam.R;

public class CourseViewHolder extends RecyclerView.ViewHolder {
    public TextView videoCount;
    public TextView watchedVideoCount;
    public TextView successRate;
    public LinearLayout lessonLayout;

    /**
     * findViewById returns null for an id missing from the inflated layout, so the row layout must
     * contain all four ids.
     */
    public CourseViewHolder(View v) {
        super(v);
        videoCount = (TextView) v.findViewById(R.id.video_sayisi);
        watchedVideoCount = (TextView) v.findViewById(R.id.izlenen_video_sayisi);
        successRate = (TextView) v.findViewById(R.id.basari_orani);
        lessonLayout = (LinearLayout) v.findViewById(R.id.ders_layout);
    }
}
