/*
 * Shows CourseItem lesson cards in a RecyclerView and, on a tap, replaces the content of
 * R.id.frame with the fragment from newFragment, passing the lesson's playlist id and name as
 * arguments. The card's own data comes from the list, but the arguments come from the playlistler
 * and ders_isimleri resource arrays at the card's position, so the list must be in the same order
 * as those arrays. A subclass changes only which screen opens by overriding newFragment.
 */
package zalrivel.benimhocam.adapters;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import zalrivel.benimhocam.R;
import zalrivel.benimhocam.fragments.LessonNotesFragment;
import zalrivel.benimhocam.models.CourseItem;
import zalrivel.benimhocam.models.CourseViewHolder;

/**
 * Lesson cards of the course notes; a tap opens the lesson's notes.
 */
public class CourseAdapter extends RecyclerView.Adapter<CourseViewHolder> {
    private List<CourseItem> courses;
    private Context context;
    /**
     * Runs the transaction that swaps the tapped lesson's screen into R.id.frame, so its activity
     * layout must contain that container.
     */
    private FragmentManager fragmentManager;

    public CourseAdapter(FragmentActivity context, List<CourseItem> courses, FragmentManager fragmentManager) {
        this.courses = courses;
        this.context = context;
        this.fragmentManager = fragmentManager;
    }

    @Override
    public int getItemCount() {
        return courses.size();
    }

    @Override
    public CourseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.a9_ders_cv, parent, false);
        return new CourseViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final CourseViewHolder holder, int position) {
        // The image is a drawable resource id, set as the card's background rather than into an
        // ImageView.
        holder.lessonLayout.setBackgroundResource(courses.get(position).getImage());
        // The counts are already strings, so they are shown exactly as stored, for example
        // "bilinmiyor" when no count is known.
        holder.videoCount.setText(courses.get(position).getVideoCount());
        holder.watchedVideoCount.setText(courses.get(position).getViewCount());
        holder.successRate.setText(courses.get(position).getSuccessRate());

        // The listener is set again on every bind, and the position is read when the tap happens
        // rather than at bind time.
        holder.lessonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The row position is taken as the lesson's index in playlistler and ders_isimleri.
                int position = holder.getAdapterPosition();
                Fragment fragment = newFragment();
                Bundle bundle = new Bundle();
                bundle.putString("playlistID", context.getResources().getStringArray(R.array.playlistler)[position]);
                bundle.putString("dersin_adi", context.getResources().getStringArray(R.array.ders_isimleri)[position]);
                fragment.setArguments(bundle);
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.frame, fragment);
                // Putting the replace on the back stack lets Back return to the card list.
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
            }
        });
    }

    /** The screen a tapped card opens. */
    protected Fragment newFragment() {
        // The default screen opened by a tap.
        return new LessonNotesFragment();
    }
}
