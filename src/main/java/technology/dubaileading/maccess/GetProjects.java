/*
 * Loads the device's project list in the background. It posts the query and reads the message, the
 * valid flag and the project entries from the XML reply. When valid is 1, it replaces the saved
 * projects with the new ones before the callback receives the list on the main thread. While
 * parsing, it keeps a current project that later id and name tags fill in.
 */
package technology.dubaileading.maccess;

import android.content.Context;
import android.os.AsyncTask;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import technology.dubaileading.maccess.model.Project;
import technology.dubaileading.maccess.model.ProjectList;
import technology.dubaileading.maccess.utils.DataBaseHelper;
import technology.dubaileading.maccess.utils.ServiceUtils;

/**
 * Fetches the device's projects from the portal and, on a valid reply, replaces the saved ones.
 * A failed request hands null to the callback.
 */
class GetProjects extends AsyncTask<MyProjectListParams, Void, ProjectList> {
    Callback callback;
    Context context;

    GetProjects(Callback callback, Context context) {
        this.callback = callback;
        this.context = context;
    }

    @Override
    protected ProjectList doInBackground(MyProjectListParams... params) {
        ProjectList projectList = new ProjectList();
        try {
            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            parser.setInput(ServiceUtils.postQuery(params[0].url, params[0].query), null);
            // Current project: id and name tags before the first project tag are ignored, and each
            // later one fills the most recent project. So
            // <project><id>4</id><name>A</name></project> yields one project with id 4 named A.
            Project project = null;
            for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
                if (eventType != XmlPullParser.START_TAG) {
                    continue;
                }
                if (parser.getName().equals("message")) {
                    projectList.msg = parser.nextText();
                } else if (parser.getName().equals("valid")) {
                    // Text that is not a number here, or in an id, throws NumberFormatException;
                    // the catch turns that into a null result, and nothing is saved.
                    projectList.valid = Integer.parseInt(parser.nextText());
                } else if (parser.getName().equals("project")) {
                    project = new Project();
                    projectList.projects.add(project);
                } else if (parser.getName().equals("id") && project != null) {
                    project.id = Integer.parseInt(parser.nextText());
                } else if (parser.getName().equals("name") && project != null) {
                    project.name = parser.nextText();
                }
            }
        } catch (Exception e) {
            return null;
        }
        // Only valid equal to 1 touches the database. The delete runs before the add so the
        // reply's projects replace the old ones instead of joining them, and a valid reply with no
        // project entries leaves none saved.
        if (projectList.valid == 1) {
            DataBaseHelper db = DataBaseHelper.getInstance(context);
            db.deleteProjects();
            db.add_projects(projectList.projects);
        }
        return projectList;
    }

    @Override
    protected void onPostExecute(ProjectList projectList) {
        // Receives null after a failed request, so the callback has to check for null before using
        // the list.
        callback.run(projectList);
    }
}
