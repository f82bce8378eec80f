/*
 * Lists the projects saved in the local database and saves the tapped project's name and id in
 * preferences. onCreate hides the main layout and may create the project table, guarded by the
 * PROJECTDB flag. Each onResume calls get_projects, which sends the stored device id and token to
 * the xmlgetprojects endpoint through GetProjects. The callback always reveals the layout and
 * shows db.getProjects(); the response only decides which toast appears. Tapping a row saves
 * PROJECTNAME and PROJECTID and closes the screen.
 */
package technology.dubaileading.maccess;

import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.List;

import technology.dubaileading.maccess.model.Project;
import technology.dubaileading.maccess.model.ProjectList;
import technology.dubaileading.maccess.utils.DataBaseHelper;
import technology.dubaileading.maccess.utils.ProjectAdapter;

public class ProjectListActivity extends AppCompatActivity {

    LinearLayout mainlayout;
    ListView list;
    SharedPreferences sharedPreferences;
    /**
     * The click handler indexes this same list, so it must stay the list given to the adapter.
     */
    List<Project> prjlist;
    @Override


    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_project_list);
        TextView textView=findViewById(R.id.myTitle);
        if (textView != null) {
        Typeface myTypeface = Typeface.createFromAsset(getAssets(), "font/Gotham-Bold.ttf");
        textView.setTypeface(myTypeface);
        }
        sharedPreferences= PreferenceManager.getDefaultSharedPreferences(this);

        mainlayout=findViewById(R.id.mainlayout);
        list=findViewById(R.id.list);


        // Hidden until the first response callback makes it visible.
        mainlayout.setVisibility(View.GONE);
        // PROJECTDB defaults to true, so the table is only created when the flag was stored as
        // false.
        boolean db_installed=sharedPreferences.getBoolean("PROJECTDB", true);
        if(true != db_installed){
            DataBaseHelper dbHelper = DataBaseHelper.getInstance(getApplicationContext());
            dbHelper.create_project_table();
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("PROJECTDB",true);
            editor.commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so the list is refreshed each time the screen comes back.
        get_projects();
    }


    private void get_projects() {

        String ipAddress=sharedPreferences.getString("IP", null);
        // The token that login stores, sent with the device id.
        String token = sharedPreferences.getString("Token", null);
        String myurl="https://" + ipAddress + "/admin/Userxml/xmlgetprojects";
        Log.i("URL", myurl);

        String deviceid=sharedPreferences.getString("DeviceID", null);

        Uri.Builder builder = new Uri.Builder()
                .appendQueryParameter("deviceid", deviceid)
                .appendQueryParameter("token", token);
        final DataBaseHelper db = DataBaseHelper.getInstance(getApplicationContext());

        String query = builder.build().getEncodedQuery();
        MyProjectListParams myProjectListParams = new MyProjectListParams(myurl, query);
        // The callback sets view visibility and adapters directly, so it must be invoked on the
        // main thread.
        GetProjects getProjects = new GetProjects(new Callback() {
            @Override

            public void run(Object result) {
                mainlayout.setVisibility(View.VISIBLE);
                ProjectList prjlist_new=(ProjectList)result;
                if(prjlist_new != null && prjlist_new.msg != null) {
                    // Valid 1 with at least one project takes the silent path. In every branch the
                    // list shown comes from the database, not from prjlist_new. For example, valid
                    // 0 with msg "X" toasts "X, Showing Offline Saved Projects".
                    if((prjlist_new.valid == 1) && (prjlist_new.projects.size() > 0)){
                        prjlist=db.getProjects();
                        showlist();
                    }else{
                        Toast.makeText(getApplicationContext(), prjlist_new.msg + ", Showing Offline Saved Projects", Toast.LENGTH_SHORT).show();
                        prjlist=db.getProjects();
                        showlist();
                    }
                }else{
                    Toast.makeText(getApplicationContext(), "Network error, showing Offline Saved Projects", Toast.LENGTH_SHORT).show();
                    prjlist=db.getProjects();
                    showlist();
                }

            }},this);
        // Unlike the login request, this uses plain execute on the default executor.
        getProjects.execute(myProjectListParams);
    }

    private void showlist() {

        // A new adapter and click listener are set on each call, replacing the previous ones.
        ProjectAdapter projectAdapter = new ProjectAdapter(this, prjlist);
        list.setAdapter(projectAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {

                SharedPreferences.Editor editor;
                editor = sharedPreferences.edit();
                // position indexes prjlist, the same list the adapter shows; the numeric id is
                // stored as a string.
                editor.putString("PROJECTNAME", prjlist.get(position).name);
                editor.putString("PROJECTID", Integer.toString(prjlist.get(position).id));
                editor.commit();
                // Closing returns to the calling screen once the choice is committed.
                ProjectListActivity.this.finish();

            }
        });

    }

}
