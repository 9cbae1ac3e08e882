/*
 * Binds a list of TitledItem announcements into RecyclerView cards: each card shows the item's
 * subtitle as its text and, when the title matches a teacher name, that teacher's image loaded
 * with Picasso. The teacher names and teacher images come from two resource arrays that are read
 * on every bind and must line up index by index.
 */
package zalrivel.benimhocam.adapters;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.squareup.picasso.Picasso;

import java.util.Arrays;
import java.util.List;

import zalrivel.benimhocam.R;
import zalrivel.benimhocam.models.AnnouncementViewHolder;
import zalrivel.benimhocam.models.TitledItem;

/**
 * One row per announcement: the title is the teacher name, the subtitle the announcement text.
 */
public class AnnouncementAdapter extends RecyclerView.Adapter<AnnouncementViewHolder> {
    /**
     * Held as given; the row count and each row's content are read from this list whenever the
     * RecyclerView asks.
     */
    private List<TitledItem> announcements;
    /**
     * Used both for the resource arrays and as Picasso's context.
     */
    private Context context;

    public AnnouncementAdapter(FragmentActivity context, List<TitledItem> announcements) {
        this.announcements = announcements;
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return announcements.size();
    }

    @Override
    public AnnouncementViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.a7_duyuru_cv, parent, false);
        return new AnnouncementViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(AnnouncementViewHolder holder, int position) {
        holder.announcement.setText(announcements.get(position).getSubtitle());
        // The teacher image sits at the teacher name's index in hoca_isimleri. The placeholder
        // title "Yok" is no teacher, so its row has no image.
        int index = Arrays.asList(context.getResources().getStringArray(R.array.hoca_isimleri))
                .indexOf(announcements.get(position).getTitle());
        if (index != -1) {
            // The image for name index i is entry i of hoca_resimleri; -1 is the id returned when
            // that entry holds no resource.
            TypedArray teacherImages = context.getResources().obtainTypedArray(R.array.hoca_resimleri);
            Picasso.with(context).load(teacherImages.getResourceId(index, -1)).into(holder.teacherImage);
            // The TypedArray is released right after its one id is read.
            teacherImages.recycle();
        } else {
            // Cleared because a reused holder would otherwise keep the image of the row it showed
            // before.
            holder.teacherImage.setImageDrawable(null);
        }
    }
}
