/*
 * Holds the views of one video row (name, success rate, watch-status icon, thumbnail and two
 * cards), each resolved by id once in the constructor for reuse when the row is rebound.
 */
package zalrivel.benimhocam.models;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import zalrivel.benimhocam.R;

public class VideoViewHolder extends RecyclerView.ViewHolder {
    public TextView videoName;
    public TextView successRate;
    public ImageView watchStatus;
    public ImageView videoImage;
    /**
     * Two card layouts in the same row; the holder only stores them and changes no visibility.
     */
    public LinearLayout mainCard, loadCard;

    public VideoViewHolder(View v) {
        super(v);
        videoName = (TextView) v.findViewById(R.id.video_ismi);
        successRate = (TextView) v.findViewById(R.id.basari_orani);
        watchStatus = (ImageView) v.findViewById(R.id.izlenme_durumu);
        videoImage = (ImageView) v.findViewById(R.id.video_resmi);
        mainCard = (LinearLayout) v.findViewById(R.id.AnaCard);
        loadCard = (LinearLayout) v.findViewById(R.id.LoadCard);
    }
}
