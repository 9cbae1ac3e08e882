/*
 * Holds the views of one lesson-note row: success rate, note name, read-status icon, teacher
 * picture, two cards and a "more" control, each looked up by id once in the constructor.
 */
package zalrivel.benimhocam.models;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import zalrivel.benimhocam.R;

public class LessonNoteViewHolder extends RecyclerView.ViewHolder {
    public TextView successRate;
    public TextView noteName;
    public ImageView readStatus;
    public ImageView teacherImage;
    /**
     * Two separate card layouts inside the same row; the holder only stores them and changes no
     * visibility.
     */
    public LinearLayout mainCard, loadCard;
    /**
     * A LinearLayout used as a tappable area; no click listener is attached here.
     */
    public LinearLayout moreButton;

    public LessonNoteViewHolder(View v) {
        super(v);
        successRate = (TextView) v.findViewById(R.id.basari_orani);
        noteName = (TextView) v.findViewById(R.id.ders_notu_ismi);
        readStatus = (ImageView) v.findViewById(R.id.okunma_durumu);
        teacherImage = (ImageView) v.findViewById(R.id.hoca_resmi);
        mainCard = (LinearLayout) v.findViewById(R.id.AnaCard);
        loadCard = (LinearLayout) v.findViewById(R.id.LoadCard);
        moreButton = (LinearLayout) v.findViewById(R.id.daha_fazla);
    }
}
