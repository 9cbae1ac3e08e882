package zalrivel.benimhocam.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import java.util.List;

import zalrivel.benimhocam.fragments.LessonTabsFragment;
import zalrivel.benimhocam.models.CourseItem;

/**
 * Lesson cards of the video lessons, as the course cards; a tap opens the lesson's video and
 * announcement tabs.
 */
public class LessonAdapter extends CourseAdapter {

    public LessonAdapter(FragmentActivity context, List<CourseItem> courses, FragmentManager fragmentManager) {
        super(context, courses, fragmentManager);
    }

    @Override
    protected Fragment newFragment() {
        return new LessonTabsFragment();
    }
}
