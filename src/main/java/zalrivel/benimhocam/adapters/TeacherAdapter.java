package zalrivel.benimhocam.adapters;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.squareup.picasso.Picasso;

import java.util.List;

import zalrivel.benimhocam.R;
import zalrivel.benimhocam.database.NotificationDatabase;
import zalrivel.benimhocam.models.LessonInfo;
import zalrivel.benimhocam.models.TeacherViewHolder;
import zalrivel.benimhocam.utils.AppUtils;

/**
 * One row per teacher with a notification switch: title = teacher name, subtitle = stored switch
 * state ("acik"/"kapali"), image = teacher image.
 */
public class TeacherAdapter extends RecyclerView.Adapter<TeacherViewHolder> {
    private List<LessonInfo> teachers;
    private Context context;

    public TeacherAdapter(FragmentActivity context, List<LessonInfo> teachers) {
        this.teachers = teachers;
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return teachers.size();
    }

    @Override
    public TeacherViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.b1_bildirim_cv, parent, false);
        return new TeacherViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final TeacherViewHolder holder, int position) {
        final String teacherName = teachers.get(position).getTitle();
        holder.teacherName.setText(teacherName);
        Picasso.with(context).load(teachers.get(position).getImage()).into(holder.teacherImage);

        // The old listener is removed first, so setting the state of a reused row saves nothing.
        holder.notificationSwitch.setOnCheckedChangeListener(null);
        // Only the exact value "acik" counts as on.
        holder.notificationSwitch.setChecked(teachers.get(position).getSubtitle().equals("acik"));
        // The state is kept both in the database and in the default preferences under the teacher
        // name, which is what MyFirebaseMessagingService reads.
        holder.notificationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                NotificationDatabase notificationDb = new NotificationDatabase(context);
                notificationDb.open();
                if (isChecked) {
                    notificationDb.updateSwitchState(teacherName, "acik");
                    AppUtils.setPreference(teacherName, "acik", context);
                } else {
                    notificationDb.updateSwitchState(teacherName, "kapali");
                    AppUtils.setPreference(teacherName, "kapali", context);
                }
                notificationDb.close();
            }
        });
    }
}
