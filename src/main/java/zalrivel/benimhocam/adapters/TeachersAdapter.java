/*
 * Fills a grid with TeacherKey images and, on a tap, starts HocaDetayActivity with the teacher's
 * position, name and image id. The name is taken from the hoca_isimleri array at the row's
 * position, so the list must be in the same order as that array. The context serves both Picasso
 * and the activity start.
 */
package zalrivel.benimhocam.adapters;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.squareup.picasso.Picasso;

import java.util.List;

import zalrivel.benimhocam.R;
import zalrivel.benimhocam.activity.HocaDetayActivity;
import zalrivel.benimhocam.models.ImageViewHolder;
import zalrivel.benimhocam.models.TeacherKey;

/**
 * Grid of teacher images; a tap opens the teacher's detail page.
 */
public class TeachersAdapter extends RecyclerView.Adapter<ImageViewHolder> {
    private List<TeacherKey> teachers;
    private Context context;

    public TeachersAdapter(FragmentActivity context, List<TeacherKey> teachers) {
        this.teachers = teachers;
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return teachers.size();
    }

    @Override
    public ImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.b11_hoca_cv, parent, false);
        return new ImageViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final ImageViewHolder holder, int position) {
        // getImageId is a drawable resource id, which Picasso loads into the row's image.
        Picasso.with(context).load(teachers.get(position).getImageId()).into(holder.image);

        holder.image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The row position is also the teacher's index in hoca_isimleri and in
                // hocalar_sosyal_medya, which HocaDetayActivity reads it for.
                int position = holder.getAdapterPosition();
                String teacherName = context.getResources().getStringArray(R.array.hoca_isimleri)[position];
                Intent intent = new Intent(context, HocaDetayActivity.class);
                // The position travels as a string, so the receiving side has to parse it back to
                // a number.
                intent.putExtra("position", String.valueOf(position));
                intent.putExtra("hoca_ismi", teacherName);
                // The same name is also sent under hoca_url.
                intent.putExtra("hoca_url", teacherName);
                // The image id is read from the list entry at the same position as the name, so a
                // tap on the third image passes the third list entry and the third name.
                intent.putExtra("hoca_resmi", teachers.get(position).getImageId());
                context.startActivity(intent);
            }
        });
    }
}
