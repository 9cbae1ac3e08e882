/*
 * Holds one teacher row's name label, picture and notification switch, each looked up by id once
 * in the constructor; no listener is attached to the switch here, so its behavior belongs to the
 * binding code.
 */
package zalrivel.benimhocam.models;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import zalrivel.benimhocam.R;

public class TeacherViewHolder extends RecyclerView.ViewHolder {
    public TextView teacherName;
    public ImageView teacherImage;
    public Switch notificationSwitch;

    public TeacherViewHolder(View v) {
        super(v);
        teacherName = (TextView) v.findViewById(R.id.hoca_ismi);
        teacherImage = (ImageView) v.findViewById(R.id.hoca_resmi);
        notificationSwitch = (Switch) v.findViewById(R.id.bildirim_sw);
    }
}
