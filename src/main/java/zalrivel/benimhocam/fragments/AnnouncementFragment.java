/*
 * Shows one teacher's announcements in a list, plus a switch that turns that teacher's
 * notifications on or off. The lesson name in the fragment arguments picks the teacher. That
 * teacher's name then keys the server request, the local notification database and the preference
 * written when the switch flips. onCreateView resolves the teacher first, then reads the switch
 * state, then starts LoadAnnouncementsTask. The task fetches on a worker thread and, back on the
 * UI thread, copies its results into the static announcements list, which buildAnnouncementList
 * reverses into adapter rows.
 */
package zalrivel.benimhocam.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import zalrivel.benimhocam.R;
import zalrivel.benimhocam.adapters.AnnouncementAdapter;
import zalrivel.benimhocam.database.NotificationDatabase;
import zalrivel.benimhocam.models.TitledItem;
import zalrivel.benimhocam.utils.JsonParser;
import zalrivel.benimhocam.utils.StringConstants;

public class AnnouncementFragment extends Fragment {

    /**
     * Static, so one list is shared by every instance and outlives this fragment; each load fills
     * its own list and puts it here on the UI thread when it finishes.
     */
    public static ArrayList<String> announcements = new ArrayList<String>();
    private RecyclerView recyclerView;
    private Switch notificationSwitch;
    /**
     * Empty strings rather than null, so the equals check on notificationStatus still works when
     * the database has no row for the teacher.
     */
    private String lessonName = "", teacherName = "", notificationStatus = "";
    private JsonParser apiClient = new JsonParser();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.b6_duyuru, container, false);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        notificationSwitch = (Switch) rootView.findViewById(R.id.bildirim_sw);
        // The fragment must be created with arguments holding a "dersin_adi" string.
        lessonName = getArguments().getString("dersin_adi");
        // The teacher sits at the same index as the lesson in the parallel resource arrays
        String[] lessonNames = getContext().getResources().getStringArray(R.array.ders_isimleri);
        List<String> names = Arrays.asList(lessonNames);
        // indexOf gives -1 when the name is not in ders_isimleri, and the array access below would
        // then throw, so the argument must match an entry exactly; for example, a lesson at
        // position 2 takes the teacher at position 2 of hoca_isimleri.
        int lessonIndex = names.indexOf(lessonName);
        String[] teachers = getResources().getStringArray(R.array.hoca_isimleri);
        teacherName = teachers[lessonIndex];
        // Must come after the teacher lookup, because the database query uses teacherName.
        setupNotificationSwitch();

        // Started last, once teacherName is set, since doInBackground reads it on the worker
        // thread.
        new LoadAnnouncementsTask().execute();

        return rootView;
    }

    /**
     * onPreExecute and onPostExecute run on the UI thread and doInBackground on a worker thread;
     * the String result only signals success (non-null) or failure (null).
     */
    class LoadAnnouncementsTask extends AsyncTask<String, Void, String> {

        /**
         * Key of the integer status in the reply; 1 means an array of announcements follows.
         */
        String statusKey = "success";
        /**
         * This load's announcements, so loads running at the same time neither mix nor drop
         * each other's entries in the shared list.
         */
        ArrayList<String> loaded = new ArrayList<String>();

        protected void onPreExecute() {
            // Empties the shared list as soon as the load starts, before any reply arrives.
            announcements.clear();
        }

        protected String doInBackground(String... args) {
            ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("get_index", "hoca_duyuru"));
            params.add(new BasicNameValuePair("hoca_ismi", teacherName));
            JSONObject json = apiClient.makeRequest(StringConstants.apiUrl, "GET", params);
            // No parsed reply counts as failure and sends null to onPostExecute.
            if (json == null) return null;

            try {
                // getInt throws JSONException if the key is missing or not a number, which ends in
                // the null path below.
                int success = json.getInt(statusKey);
                if (success == 1) {
                    JSONArray jsonArray = json.getJSONArray(StringConstants.resultArrayKey);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject c = jsonArray.getJSONObject(i);
                        String announcement = c.getString("hoca_duyurusu");
                        loaded.add(announcement);
                    }
                } else {
                    // Any status other than 1 still counts as success, with this single
                    // placeholder shown as the only row.
                    loaded.add("Henüz Duyuru Yok");
                    Log.e("Kayit", "Kayit Yok");
                }
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
            // Not null, so onPostExecute knows the reply was read.
            return teacherName;
        }

        protected void onPostExecute(String result) {
            // Cleared again so the list holds only this load's entries, whatever another load put
            // there in the meantime.
            announcements.clear();
            // null means the request failed or the reply was malformed: no partial list, a toast.
            if (result == null) {
                Toast.makeText(recyclerView.getContext(), "İnternet Bağlantınızı Kontrol Ediniz", Toast.LENGTH_SHORT).show();
            } else {
                announcements.addAll(loaded);
            }
            // A new layout manager and adapter are built on every load, replacing the previous
            // ones; a span count of 1 makes the grid a single column.
            List<TitledItem> inputData = buildAnnouncementList();
            GridLayoutManager lLayout = new GridLayoutManager(getActivity(), 1);
            recyclerView.setHasFixedSize(true);
            recyclerView.setLayoutManager(lLayout);
            AnnouncementAdapter rcAdapter = new AnnouncementAdapter(getActivity(), inputData);
            recyclerView.setAdapter(rcAdapter);
        }
    }

    // Newest announcements first
    private List<TitledItem> buildAnnouncementList() {

        List<TitledItem> inputData = new ArrayList<>();
        if (announcements.size() != 0) {
            // Walks backwards, so announcements [a, b, c] become rows c, b, a, each titled with
            // teacherName; an empty list yields no rows.
            for (int i = announcements.size() - 1; i >= 0; i--) {
                inputData.add(new TitledItem(teacherName, announcements.get(i)));
            }
        }
        return inputData;
    }

    private void setupNotificationSwitch() {

        // Opened and closed within this method; the listener below opens its own instance for each
        // toggle.
        NotificationDatabase notificationDb = new NotificationDatabase(getContext());
        notificationDb.open();
        Cursor cursor = notificationDb.queryByTeacher(teacherName);
        getActivity().startManagingCursor(cursor);
        cursor.moveToFirst();

        // moveToFirst returns false on an empty cursor, so the loop runs only when the teacher has
        // rows; with several rows, the last row's value wins.
        if (cursor.moveToFirst()) {
            while (cursor.isAfterLast() == false) {
                notificationStatus = cursor.getString(cursor.getColumnIndex("switch_durumu"));
                cursor.moveToNext();
            }
        }
        getActivity().stopManagingCursor(cursor);
        cursor.close();
        notificationDb.close();

        // Set before the listener is attached below, so this initial state is not written back;
        // anything but "acik", including no row at all, leaves the switch off.
        if (notificationStatus.equals("acik")) {
            notificationSwitch.setChecked(true);
        } else {
            notificationSwitch.setChecked(false);
        }
        // The switch state is kept both in the database and in the default preferences
        notificationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                NotificationDatabase notificationDb = new NotificationDatabase(getContext());
                notificationDb.open();
                if (notificationSwitch.isChecked()) {
                    // The teacher name is the key in both stores, with "acik" for on and "kapali"
                    // for off.
                    notificationDb.updateSwitchState(teacherName, "acik");
                    saveSwitchState(teacherName, "acik", getContext());
                } else {
                    notificationDb.updateSwitchState(teacherName, "kapali");
                    saveSwitchState(teacherName, "kapali", getContext());
                }
                notificationDb.close();
            }
        });
    }

    /**
     * Stores value under key in the app's default shared preferences; commit writes synchronously
     * on the calling thread, and its boolean result is ignored.
     */
    private void saveSwitchState(String key, String value, Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        editor.commit();
    }

}
