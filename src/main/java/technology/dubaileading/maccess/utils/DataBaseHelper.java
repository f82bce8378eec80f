/*
 * Keeps one SQLite database that ships as an app asset and serves three tables from it:
 * projectnew, employee and access. getInstance hands out one shared helper. createDataBase copies
 * the asset over the file Android creates, and checkDataBase only tests whether that file exists,
 * so a caller checks first and copies only when the file is missing. Employee rows are built from
 * Employee objects with a status rule for each credential (pin, qr, nfc, iris). Each insert or
 * sync update sets the five *_server_status columns to 0, so getSyncEmployee returns those rows
 * until update_employee_server_status sets the columns to 1. Access rows record entry and exit
 * events; check_last_access first adds an automatic exit when an employee's last log is an entry.
 * All readers map columns by position, so the column order of the copied tables is part of the
 * contract between writers and readers.
 */
package technology.dubaileading.maccess.utils;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import technology.dubaileading.maccess.model.Access;
import technology.dubaileading.maccess.model.Employee;
import technology.dubaileading.maccess.model.Project;

/**
 * Helper class to communicate with SQLite database
 */

public class DataBaseHelper extends SQLiteOpenHelper {

    private final int INACTIVE = 0;
    private final int ACTIVE = 1;

    //The Android's default system path of your application database.
    private static String DB_PATH = "";

    /**
     * Names both the asset file that copyDataBase reads and the database file under the app's
     * database directory, so one rename changes both sides of the copy.
     */
    private static final String DB_NAME = "tacloudpro.s3db";
    /**
     * Used for asset and database-path lookups. The singleton keeps whatever context the first
     * getInstance call passed for as long as sInstance lives.
     */
    private final Context myContext;

    /**
     * Created on the first getInstance call; every later call returns this object and ignores the
     * context it was given.
     */
    private static DataBaseHelper sInstance;
    SharedPreferences sha;

    /**
     * Passes version 1 and no cursor factory to SQLiteOpenHelper. The absolute path of DB_NAME is
     * stored in the static DB_PATH here, so copyDataBase can only write to the right place after
     * an instance has been built.
     */
    private DataBaseHelper(final Context context) {
        super(context, DB_NAME, null, 1);
        this.myContext = context;
        final File databasePath = context.getDatabasePath(DB_NAME);
        DB_PATH = databasePath.getAbsolutePath();
    }

    /**
     * Builds the helper lazily on first use. Example: call A passes context X and creates the
     * helper; call B passes context Y and gets the same helper, which still holds X.
     */
    public static DataBaseHelper getInstance(final Context context) {
        if (null == sInstance) {
            sInstance = new DataBaseHelper(context);
        }
        return sInstance;
    }

    /**
     * Runs on every open of the connection that getReadableDatabase or getWritableDatabase
     * returns.
     */
    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        // With write-ahead logging off, SQLite keeps committed changes in the main database file,
        // using a rollback journal rather than a separate -wal file.
        db.disableWriteAheadLogging();
    }

    /**
     * Creates a empty database on the system and rewrites it with your own database.
     */
    public void createDataBase() throws IOException {

        // Opening the database makes Android create the database directory and an empty file at
        // DB_PATH, so the FileOutputStream in copyDataBase has a parent directory to write into.
        // The close right after releases the file before its bytes are overwritten.
        this.getReadableDatabase();
        this.close();
        try {

            // Replaces the whole file with the asset bytes, so any rows written to the database
            // file before this call are lost.
            copyDataBase();

        } catch (IOException e) {

            // The IOException is rethrown as java.lang.Error, so a caller that catches only
            // Exception or IOException does not stop it.
            throw new Error("Error copying database");

        }
        // Closes again after the copy, so the next getWritableDatabase call reopens the database
        // from the copied file and not from a handle opened before the copy.
        this.close();
    }

    /**
     * Check if the database already exist to avoid re-copying the file each time you open the application.
     *
     * @return true if it exists, false if it doesn't
     */
    public boolean checkDataBase() {

        // Looks at the same path the constructor stored in DB_PATH.
        final File file = this.myContext.getDatabasePath(DB_NAME);
        // Only the file's presence is tested, so any file at that path returns true, including an
        // empty one that getReadableDatabase created.
        return file.exists();

    }

    /**
     * Copies your database from your local assets-folder to the just created empty database in the system folder, from where it can be accessed and handled.
     * This is done by transferring bytestream.
     */
    private void copyDataBase() throws IOException {
        //Open your local db as the input stream
        final InputStream myInput = myContext.getAssets().open(DB_NAME);
        //Open the empty db as the output stream
        final OutputStream myOutput = new FileOutputStream(DB_PATH);
        //transfer bytes from the inputfile to the outputfile
        final byte[] buffer = new byte[1024];
        // Holds the byte count from each read. It is reused for the write, so only the filled part
        // of the buffer is copied.
        int length;
        // Copies in 1024-byte chunks until read reports end of stream. Example: a 2500-byte asset
        // is written as 1024, 1024 and then 452 bytes.
        while ((length = myInput.read(buffer)) > 0) {
            myOutput.write(buffer, 0, length);
        }
        //Close the streams
        myOutput.flush();
        myOutput.close();
        myInput.close();
    }

    /**
     * update access table empid string column
     */
    public void update_access_table() {

        // Adds empidstr to access. add_access and update_prev_access_logs write that column, so
        // the column must exist, either from the asset or from this call, before those inserts can
        // succeed.
        final SQLiteDatabase db = this.getWritableDatabase();
        try {
            // SQLite rejects adding a column that already exists. The catch below turns that into
            // a printed stack trace, so calling this method on every start is harmless once the
            // column is present.
            db.execSQL("ALTER TABLE access ADD COLUMN empidstr VARCHAR(100)");

        } catch (final Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * project list table create
     */
    public void create_project_table() {

        // Uses the shared writable handle; the table is created only while that handle is open.
        final SQLiteDatabase db = this.getWritableDatabase();
        if (true == db.isOpen()) {

            // Create tables again
            db.execSQL("CREATE TABLE IF NOT EXISTS projectnew(id INTEGER PRIMARY KEY,name VARCHAR(100),dbid VARCHAR(10))");

        }
    }
    /**
     * insert project list
     */
    public boolean add_projects(final List<Project> projectlist) {

        // Writes each project as one row in projectnew. Projects with a null name are skipped.
        final SQLiteDatabase db = this.getWritableDatabase();
        if (true == db.isOpen()) {

            try {
                // One ContentValues serves every project. Each iteration puts the same two keys
                // again, so values from the previous project are always overwritten and need no
                // clearing.
                final ContentValues values = new ContentValues();
                for (int i = 0; i < projectlist.size(); i++) {
                    if (null != projectlist.get(i).name) {
                        values.put("name", projectlist.get(i).name);
                        values.put("dbid", Integer.toString(projectlist.get(i).id));
                        // insertOrThrow throws on failure, for example when projectnew does not
                        // exist. Control then moves to the catch below.
                        db.insertOrThrow("projectnew", null, values);
                    }
                }

            } catch (Exception e) {
                // Creates the table and then inserts the whole list again from index 0 with
                // insert, which returns -1 instead of throwing. Example: a list of three with the
                // table missing fails on the first row, and the catch then inserts all three.
                this.create_project_table();
                final ContentValues values = new ContentValues();
                for (int i = 0; i < projectlist.size(); i++) {
                    if (null != projectlist.get(i).name) {
                        values.put("name", projectlist.get(i).name);
                        values.put("dbid", Integer.toString(projectlist.get(i).id));
                        db.insert("projectnew", null, values);
                    }
                }
            }
        }
        // Returns true on every path, including when the database is not open.
        return true;
    }
    /**
     * get project list
     */
    public List<Project> getProjects() {
        // Returns an empty list when the database is not open, when the table is empty, or when
        // the first row fails to parse.
        final List<Project> projectList = new ArrayList<Project>();
        final SQLiteDatabase db = this.getWritableDatabase();
        try {
            if (true == db.isOpen()) {
                // WHERE 1 is always true, so every project row is returned.
                final String selectQuery = "Select * FROM  projectnew WHERE 1";
                final Cursor cursor = db.rawQuery(selectQuery, null);
                try {
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            do {
                                final Project project = new Project();
                                project.name = cursor.getString(1);
                                // dbid is stored as text and parsed back to an int. A non-numeric
                                // value throws NumberFormatException. The finally closes the
                                // cursor, and the empty catch below returns the projects read
                                // before that row.
                                project.id = Integer.parseInt(cursor.getString(2));
                                projectList.add(project);
                            } while (cursor.moveToNext());
                        }

                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }

            }
        } catch (Exception e) {

        }
        return projectList;
    }
    /**
     * delete project list
     */
    public void deleteProjects() {

        // Clears the project list, typically before add_projects writes a fresh one.
        final SQLiteDatabase db = this.getWritableDatabase();

        try {
            if (true == db.isOpen()) {
                // A delete with no where clause removes every row.
                db.delete("projectnew", null, null); // Deleting all  from table
            }

        } catch (Exception e) {
            // Reached when the delete throws, for example because projectnew does not exist. The
            // table is created, so in both cases the method leaves an empty projectnew behind.
            this.create_project_table();
        }

    }

    /**
     * insert all project member from array.
     */

    public boolean add_employee(final List<Employee> employeeList) {

        // Inserts only employees whose compid is not stored yet; existing rows are never changed
        // here.
        final SQLiteDatabase db = this.getWritableDatabase();
        if (true == db.isOpen()) {

            final ContentValues values = new ContentValues();
            for (int i = 0; i < employeeList.size(); i++) {
                // start each employee with empty values
                values.clear();
                // An employee without empcompid is skipped, since compid is the key every lookup
                // and update uses.
                if (null != employeeList.get(i).empcompid) {

                    // Uses the overload that takes the open handle, so no second database handle
                    // is requested for each list element.
                    if (false == this.is_exist(employeeList.get(i).empcompid, db)) {

                        // pin, qr, taguid and iristemplate are put only when non-null. The clear
                        // above therefore matters: without it, a value from the previous employee
                        // would be written into this employee's row.
                        values.put("compid", employeeList.get(i).empcompid);

                        if (null != employeeList.get(i).name) {
                            values.put("name", employeeList.get(i).name);
                        }
                        if (null != employeeList.get(i).designation) {
                            values.put("designation", employeeList.get(i).designation);
                        }
                        // NEW and CHANGE are both stored as ACTIVE; any other status is stored
                        // unchanged.
                        if (employeeList.get(i).status == AttendHelper.NEW
                                || employeeList.get(i).status == AttendHelper.CHANGE) {
                            values.put("status", AttendHelper.ACTIVE);
                        } else {
                            values.put("status", employeeList.get(i).status);
                        }
                        // A new row starts with entry 0 and biotmplcount 0.
                        values.put("entry", 0);
                        values.put("biotmplcount", 0);

                        // A given pin is stored with pinstatus ACTIVE. With no pin but is_pin set,
                        // the status is still ACTIVE and the pin column is left unset. With
                        // neither, the status is INACTIVE. The qr block below follows the same
                        // rule.
                        if (null != employeeList.get(i).pin) {
                            values.put("pin", employeeList.get(i).pin);
                            values.put("pinstatus", AttendHelper.ACTIVE);
                        } else if (true == employeeList.get(i).is_pin) {
                            values.put("pinstatus", AttendHelper.ACTIVE);
                        } else {
                            values.put("pinstatus", AttendHelper.INACTIVE);
                        }
                        if (null != employeeList.get(i).qr) {
                            values.put("qr", employeeList.get(i).qr);
                            values.put("qrstatus", AttendHelper.ACTIVE);
                        } else if (true == employeeList.get(i).is_qr) {
                            values.put("qrstatus", AttendHelper.ACTIVE);
                        } else {
                            values.put("qrstatus", AttendHelper.INACTIVE);
                        }
                        // NFC differs from pin and qr: is_nfc without a taguid gives UNREG rather
                        // than ACTIVE. Example: is_nfc true and taguid null give nfcstatus UNREG
                        // until update_employee_nfc_status stores a tag and sets ACTIVE.
                        if (null != employeeList.get(i).taguid) {
                            values.put("taguid", employeeList.get(i).taguid);
                            values.put("nfcstatus", AttendHelper.ACTIVE);
                        } else if (true == employeeList.get(i).is_nfc) {
                            values.put("nfcstatus", AttendHelper.UNREG);
                        } else {
                            values.put("nfcstatus", AttendHelper.INACTIVE);
                        }
                        // Iris follows the NFC rule: a stored template gives ACTIVE, and the
                        // is_iris flag alone gives UNREG.
                        if (null != employeeList.get(i).iristemplate) {
                            // is_iristemplate is put here only when a template exists. The
                            // unconditional put further down writes the same key with the same
                            // value, so the result is identical either way.
                            values.put("is_iristemplate", employeeList.get(i).is_iristemplate);
                            values.put("iristemplate", employeeList.get(i).iristemplate);
                            values.put("irisstatus", AttendHelper.ACTIVE);
                        } else if (true == employeeList.get(i).is_iris) {
                            values.put("irisstatus", AttendHelper.UNREG);
                        } else {
                            values.put("irisstatus", AttendHelper.INACTIVE);
                        }
                        values.put("is_pin", employeeList.get(i).is_pin);
                        values.put("is_qr", employeeList.get(i).is_qr);
                        values.put("is_nfc", employeeList.get(i).is_nfc);
                        values.put("is_bio", employeeList.get(i).is_bio);
                        values.put("is_iristemplate", employeeList.get(i).is_iristemplate);
                        values.put("is_iris", employeeList.get(i).is_iris);

                        // All five sync flags start at 0, so getSyncEmployee returns the new row
                        // until update_employee_server_status marks it synced.
                        values.put("emp_server_status", 0);
                        values.put("pin_server_status", 0);
                        values.put("qr_server_status", 0);
                        values.put("nfc_server_status", 0);
                        values.put("iris_server_status", 0);
                        // Inserting Row
                        db.insert("employee", null, values);
                    }
                }
            }

        }
        // Returns true on every path, including when the database is not open or no row was
        // inserted.
        return true;
    }

    /**
     * update existing or insert new project members from array.
     */

    public boolean update_employee(final List<Employee> employeeList, Context context) {

        // Updates employees that already exist and inserts unknown ones. A Toast is shown for each
        // update, so this overload needs a Context and a thread that can show toasts.
        final SQLiteDatabase db = this.getWritableDatabase();
        if (true == db.isOpen()) {

            final ContentValues values = new ContentValues();
            for (int i = 0; i < employeeList.size(); i++) {
                // start each employee with empty values
                values.clear();
                if (null != employeeList.get(i).empcompid) {
                    // For an existing row, entry and biotmplcount are not put, so the update keeps
                    // their stored values. is_bio is not put either, so it keeps its stored value
                    // too.
                    if (true == this.is_exist(employeeList.get(i).empcompid, db)) {

                        values.put("compid", employeeList.get(i).empcompid);

                        if (null != employeeList.get(i).name) {
                            values.put("name", employeeList.get(i).name);
                        }
                        if (null != employeeList.get(i).designation) {
                            values.put("designation", employeeList.get(i).designation);
                        }
                        // The update path maps NEW and CHANGE to ACTIVE, the same rule as
                        // add_employee.
                        if (employeeList.get(i).status == AttendHelper.NEW
                                || employeeList.get(i).status == AttendHelper.CHANGE) {
                            values.put("status", AttendHelper.ACTIVE);
                        } else {
                            values.put("status", employeeList.get(i).status);
                        }

                        if (null != employeeList.get(i).pin) {
                            values.put("pin", employeeList.get(i).pin);
                            values.put("pinstatus", AttendHelper.ACTIVE);
                        } else if (true == employeeList.get(i).is_pin) {
                            values.put("pinstatus", AttendHelper.ACTIVE);
                        } else {
                            values.put("pinstatus", AttendHelper.INACTIVE);
                        }
                        if (null != employeeList.get(i).qr) {
                            values.put("qr", employeeList.get(i).qr);
                            values.put("qrstatus", AttendHelper.ACTIVE);
                        } else if (true == employeeList.get(i).is_qr) {
                            values.put("qrstatus", AttendHelper.ACTIVE);
                        } else {
                            values.put("qrstatus", AttendHelper.INACTIVE);
                        }
                        if (null != employeeList.get(i).taguid) {
                            values.put("taguid", employeeList.get(i).taguid);
                            values.put("nfcstatus", AttendHelper.ACTIVE);
                        } else if (true == employeeList.get(i).is_nfc) {
                            values.put("nfcstatus", AttendHelper.UNREG);
                        } else {
                            values.put("nfcstatus", AttendHelper.INACTIVE);
                        }
                        if (null != employeeList.get(i).iristemplate) {
                            values.put("is_iristemplate", employeeList.get(i).is_iristemplate);
                            values.put("iristemplate", employeeList.get(i).iristemplate);
                            values.put("irisstatus", AttendHelper.ACTIVE);
                        } else if (true == employeeList.get(i).is_iris) {
                            values.put("irisstatus", AttendHelper.UNREG);
                        } else {
                            values.put("irisstatus", AttendHelper.INACTIVE);
                        }
                        values.put("is_pin", employeeList.get(i).is_pin);
                        values.put("is_qr", employeeList.get(i).is_qr);
                        values.put("is_nfc", employeeList.get(i).is_nfc);
                        values.put("is_iristemplate", employeeList.get(i).is_iristemplate);
                        values.put("is_iris", employeeList.get(i).is_iris);

                        // Resetting the sync flags makes getSyncEmployee return the updated row
                        // again.
                        values.put("emp_server_status", 0);
                        values.put("pin_server_status", 0);
                        values.put("qr_server_status", 0);
                        values.put("nfc_server_status", 0);
                        values.put("iris_server_status", 0);

                        // Matches compid exactly. That agrees with is_exist, which only returns
                        // true when the stored compid equals the argument exactly.
                        int updatedRows = db.update("employee", values, "compid = ?", new String[]{employeeList.get(i).empcompid});


                        // Toast.makeText throws when called on a thread without a Looper. Example
                        // text for compid E12 with one row changed: "EMPID Updated:E12Response
                        // id:1".
                        Toast.makeText(context, "EMPID Updated:" + employeeList.get(i).empcompid + "Response id:" + updatedRows, Toast.LENGTH_LONG).show();

                    } else {
                        // Unknown employees are inserted only with status NEW or ACTIVE, so a
                        // CHANGE or any other status for a missing compid writes nothing. Unlike
                        // add_employee, this insert stores the status as given, so NEW stays NEW.
                        if (employeeList.get(i).status == AttendHelper.NEW
                                || employeeList.get(i).status == AttendHelper.ACTIVE) {
                            values.put("compid", employeeList.get(i).empcompid);

                            if (null != employeeList.get(i).name) {
                                values.put("name", employeeList.get(i).name);
                            }
                            if (null != employeeList.get(i).designation) {
                                values.put("designation", employeeList.get(i).designation);
                            }

                            values.put("status", employeeList.get(i).status);

                            values.put("entry", 0);
                            values.put("biotmplcount", 0);

                            if (null != employeeList.get(i).pin) {
                                values.put("pin", employeeList.get(i).pin);
                                values.put("pinstatus", AttendHelper.ACTIVE);
                            } else if (true == employeeList.get(i).is_pin) {
                                values.put("pinstatus", AttendHelper.ACTIVE);
                            } else {
                                values.put("pinstatus", AttendHelper.INACTIVE);
                            }
                            if (null != employeeList.get(i).qr) {
                                values.put("qr", employeeList.get(i).qr);
                                values.put("qrstatus", AttendHelper.ACTIVE);
                            } else if (true == employeeList.get(i).is_qr) {
                                values.put("qrstatus", AttendHelper.ACTIVE);
                            } else {
                                values.put("qrstatus", AttendHelper.INACTIVE);
                            }
                            if (null != employeeList.get(i).taguid) {
                                values.put("taguid", employeeList.get(i).taguid);
                                values.put("nfcstatus", AttendHelper.ACTIVE);
                            } else if (true == employeeList.get(i).is_nfc) {
                                values.put("nfcstatus", AttendHelper.UNREG);
                            } else {
                                values.put("nfcstatus", AttendHelper.INACTIVE);
                            }
                            // is_iristemplate is put only inside this branch, so a row inserted
                            // without a template leaves that column to the table's default.
                            if (null != employeeList.get(i).iristemplate) {
                                values.put("is_iristemplate", employeeList.get(i).is_iristemplate);
                                values.put("iristemplate", employeeList.get(i).iristemplate);
                                values.put("irisstatus", AttendHelper.ACTIVE);
                            } else if (true == employeeList.get(i).is_iris) {
                                values.put("irisstatus", AttendHelper.UNREG);
                            } else {
                                values.put("irisstatus", AttendHelper.INACTIVE);
                            }
                            values.put("is_pin", employeeList.get(i).is_pin);
                            values.put("is_qr", employeeList.get(i).is_qr);
                            values.put("is_nfc", employeeList.get(i).is_nfc);
                            // is_bio is written only on insert, never on the update path above.
                            values.put("is_bio", employeeList.get(i).is_bio);
                            values.put("is_iris", employeeList.get(i).is_iris);

                            values.put("emp_server_status", 0);
                            values.put("pin_server_status", 0);
                            values.put("qr_server_status", 0);
                            values.put("nfc_server_status", 0);
                            values.put("iris_server_status", 0);
                            db.insert("employee", null, values);
                        }
                    }

                }
            }

        }
        // Returns true on every path.
        return true;
    }

    /**
     * update existing or insert new project members from array.
     */


    public boolean update_employee(final List<Employee> employeeList) {

        // Same update-or-insert rules as the overload above, without the Toast, so it can run off
        // the main thread.
        final SQLiteDatabase db = this.getWritableDatabase();
        if (true == db.isOpen()) {

            final ContentValues values = new ContentValues();
            for (int i = 0; i < employeeList.size(); i++) {
                // start each employee with empty values
                values.clear();
                if (null != employeeList.get(i).empcompid) {
                    // is_exist uses trim(compid) in its query but also needs the stored value to
                    // equal the argument exactly, so only an exact compid reaches this update
                    // path.
                    if (true == this.is_exist(employeeList.get(i).empcompid, db)) {

                        values.put("compid", employeeList.get(i).empcompid);

                        if (null != employeeList.get(i).name) {
                            values.put("name", employeeList.get(i).name);
                        }
                        if (null != employeeList.get(i).designation) {
                            values.put("designation", employeeList.get(i).designation);
                        }
                        if (employeeList.get(i).status == AttendHelper.NEW
                                || employeeList.get(i).status == AttendHelper.CHANGE) {
                            values.put("status", AttendHelper.ACTIVE);
                        } else {
                            values.put("status", employeeList.get(i).status);
                        }

                        if (null != employeeList.get(i).pin) {
                            values.put("pin", employeeList.get(i).pin);
                            values.put("pinstatus", AttendHelper.ACTIVE);
                        } else if (true == employeeList.get(i).is_pin) {
                            values.put("pinstatus", AttendHelper.ACTIVE);
                        } else {
                            values.put("pinstatus", AttendHelper.INACTIVE);
                        }
                        if (null != employeeList.get(i).qr) {
                            values.put("qr", employeeList.get(i).qr);
                            values.put("qrstatus", AttendHelper.ACTIVE);
                        } else if (true == employeeList.get(i).is_qr) {
                            values.put("qrstatus", AttendHelper.ACTIVE);
                        } else {
                            values.put("qrstatus", AttendHelper.INACTIVE);
                        }
                        if (null != employeeList.get(i).taguid) {
                            values.put("taguid", employeeList.get(i).taguid);
                            values.put("nfcstatus", AttendHelper.ACTIVE);
                        } else if (true == employeeList.get(i).is_nfc) {
                            values.put("nfcstatus", AttendHelper.UNREG);
                        } else {
                            values.put("nfcstatus", AttendHelper.INACTIVE);
                        }
                        if (null != employeeList.get(i).iristemplate) {
                            values.put("is_iristemplate", employeeList.get(i).is_iristemplate);
                            values.put("iristemplate", employeeList.get(i).iristemplate);
                            values.put("irisstatus", AttendHelper.ACTIVE);
                        } else if (true == employeeList.get(i).is_iris) {
                            values.put("irisstatus", AttendHelper.UNREG);
                        } else {
                            values.put("irisstatus", AttendHelper.INACTIVE);
                        }
                        values.put("is_pin", employeeList.get(i).is_pin);
                        values.put("is_qr", employeeList.get(i).is_qr);
                        values.put("is_nfc", employeeList.get(i).is_nfc);
                        values.put("is_iristemplate", employeeList.get(i).is_iristemplate);
                        values.put("is_iris", employeeList.get(i).is_iris);

                        values.put("emp_server_status", 0);
                        values.put("pin_server_status", 0);
                        values.put("qr_server_status", 0);
                        values.put("nfc_server_status", 0);
                        values.put("iris_server_status", 0);

                        // updatedRows counts the rows whose compid matches exactly; entry,
                        // biotmplcount and is_bio keep their stored values.
                        int updatedRows = db.update("employee", values, "compid = ?", new String[]{employeeList.get(i).empcompid});

                        // When the first update reports no changed rows, the same update runs once
                        // more with the same arguments. The second count is stored but not
                        // returned.
                        if (updatedRows <= 0) {
                            updatedRows = db.update("employee", values, "compid = ?", new String[]{employeeList.get(i).empcompid});
                        }

                    } else {
                        // As in the other overload, only NEW or ACTIVE employees are inserted when
                        // compid is unknown, and their status is stored unmapped.
                        if (employeeList.get(i).status == AttendHelper.NEW
                                || employeeList.get(i).status == AttendHelper.ACTIVE) {
                            values.put("compid", employeeList.get(i).empcompid);

                            if (null != employeeList.get(i).name) {
                                values.put("name", employeeList.get(i).name);
                            }
                            if (null != employeeList.get(i).designation) {
                                values.put("designation", employeeList.get(i).designation);
                            }

                            values.put("status", employeeList.get(i).status);

                            values.put("entry", 0);
                            values.put("biotmplcount", 0);

                            if (null != employeeList.get(i).pin) {
                                values.put("pin", employeeList.get(i).pin);
                                values.put("pinstatus", AttendHelper.ACTIVE);
                            } else if (true == employeeList.get(i).is_pin) {
                                values.put("pinstatus", AttendHelper.ACTIVE);
                            } else {
                                values.put("pinstatus", AttendHelper.INACTIVE);
                            }
                            if (null != employeeList.get(i).qr) {
                                values.put("qr", employeeList.get(i).qr);
                                values.put("qrstatus", AttendHelper.ACTIVE);
                            } else if (true == employeeList.get(i).is_qr) {
                                values.put("qrstatus", AttendHelper.ACTIVE);
                            } else {
                                values.put("qrstatus", AttendHelper.INACTIVE);
                            }
                            if (null != employeeList.get(i).taguid) {
                                values.put("taguid", employeeList.get(i).taguid);
                                values.put("nfcstatus", AttendHelper.ACTIVE);
                            } else if (true == employeeList.get(i).is_nfc) {
                                values.put("nfcstatus", AttendHelper.UNREG);
                            } else {
                                values.put("nfcstatus", AttendHelper.INACTIVE);
                            }
                            if (null != employeeList.get(i).iristemplate) {
                                values.put("is_iristemplate", employeeList.get(i).is_iristemplate);
                                values.put("iristemplate", employeeList.get(i).iristemplate);
                                values.put("irisstatus", AttendHelper.ACTIVE);
                            } else if (true == employeeList.get(i).is_iris) {
                                values.put("irisstatus", AttendHelper.UNREG);
                            } else {
                                values.put("irisstatus", AttendHelper.INACTIVE);
                            }
                            values.put("is_pin", employeeList.get(i).is_pin);
                            values.put("is_qr", employeeList.get(i).is_qr);
                            values.put("is_nfc", employeeList.get(i).is_nfc);
                            values.put("is_bio", employeeList.get(i).is_bio);
                            values.put("is_iris", employeeList.get(i).is_iris);

                            values.put("emp_server_status", 0);
                            values.put("pin_server_status", 0);
                            values.put("qr_server_status", 0);
                            values.put("nfc_server_status", 0);
                            values.put("iris_server_status", 0);
                            db.insert("employee", null, values);
                        }
                    }

                }
            }

        }
        // Returns true on every path.
        return true;
    }


    /**
     * Inserts one employee using the same status rules as the list version. The five
     * *_server_status columns are not put, so the new row takes whatever defaults the table
     * defines for them.
     */
    public boolean add_employee(final Employee employee) {

        final SQLiteDatabase db = this.getWritableDatabase();
        if (true == db.isOpen()) {

            final ContentValues values = new ContentValues();
            // A null empcompid skips the insert, and the method still returns true.
            if (null != employee.empcompid) {

                // Exact compid match only, so a compid already present leaves the stored row
                // unchanged.
                if (false == this.is_exist(employee.empcompid, db)) {

                    values.put("compid", employee.empcompid);

                    if (null != employee.name) {
                        values.put("name", employee.name);
                    }
                    if (null != employee.designation) {
                        values.put("designation", employee.designation);
                    }
                    // NEW and CHANGE become ACTIVE, matching add_employee(List).
                    if (employee.status == AttendHelper.NEW
                            || employee.status == AttendHelper.CHANGE) {
                        values.put("status", AttendHelper.ACTIVE);
                    } else {
                        values.put("status", employee.status);
                    }
                    values.put("entry", 0);
                    values.put("biotmplcount", 0);

                    if (null != employee.pin) {
                        values.put("pin", employee.pin);
                        values.put("pinstatus", AttendHelper.ACTIVE);
                    } else if (true == employee.is_pin) {
                        values.put("pinstatus", AttendHelper.ACTIVE);
                    } else {
                        values.put("pinstatus", AttendHelper.INACTIVE);
                    }
                    if (null != employee.qr) {
                        values.put("qr", employee.qr);
                        values.put("qrstatus", AttendHelper.ACTIVE);
                    } else if (true == employee.is_qr) {
                        values.put("qrstatus", AttendHelper.ACTIVE);
                    } else {
                        values.put("qrstatus", AttendHelper.INACTIVE);
                    }
                    // A flag without a value gives UNREG for NFC here, as in the list version.
                    if (null != employee.taguid) {
                        values.put("taguid", employee.taguid);
                        values.put("nfcstatus", AttendHelper.ACTIVE);
                    } else if (true == employee.is_nfc) {
                        values.put("nfcstatus", AttendHelper.UNREG);
                    } else {
                        values.put("nfcstatus", AttendHelper.INACTIVE);
                    }
                    if (null != employee.iristemplate) {
                        values.put("is_iristemplate", employee.is_iristemplate);
                        values.put("iristemplate", employee.iristemplate);
                        values.put("irisstatus", AttendHelper.ACTIVE);
                    } else if (true == employee.is_iris) {
                        values.put("irisstatus", AttendHelper.UNREG);
                    } else {
                        values.put("irisstatus", AttendHelper.INACTIVE);
                    }
                    values.put("is_pin", employee.is_pin);
                    values.put("is_qr", employee.is_qr);
                    values.put("is_nfc", employee.is_nfc);
                    values.put("is_bio", employee.is_bio);
                    values.put("is_iris", employee.is_iris);

                    // Inserting Row
                    db.insert("employee", null, values);
                }

            }
        }
        // Returns true on every path.
        return true;
    }

    /**
     * set entry flag of an employee
     */
    public boolean set_employee_entry(final String empcompid, final int entry) {

        // Sets the entry flag on the row whose compid equals the argument exactly.
        final SQLiteDatabase db = this.getWritableDatabase();
        if (true == db.isOpen()) {
            final ContentValues values = new ContentValues();

            values.put("entry", entry);
            // A null empcompid becomes the text "null" through String.valueOf, so it matches only
            // a row whose compid is literally that text.
            int updatedRows = db.update("employee", values, "compid = ?", new String[]{String.valueOf(empcompid)});
            // Returns false only when the database is open and no row matched; when the database
            // is not open, the method still returns true.
            if (updatedRows <= 0) {
                return false;
            }
        }
        return true;
    }


    /**
     * is_exist
     */
    public boolean is_exist(final String tagid) {
        // Checks whether any employee holds the given NFC tag. Column 4 is taguid, as
        // get_employee_all maps it.
        boolean flag = false;

        final SQLiteDatabase db = this.getWritableDatabase();

        if (true == db.isOpen()) {
            final String selectQuery = "Select * FROM  employee WHERE taguid = ?";

            final Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(tagid)});
            try {
                // Needs a row and an exact match in column 4. Example: tag T1 stored and T1 passed
                // gives true; no row, or a null stored taguid, gives false.
                flag = cursor != null && cursor.moveToFirst() && cursor.getString(4).equals(tagid);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return flag;
    }

    /**
     * check for duplicate employee names
     */
    public boolean is_duplicate_name() {
        // Reports whether at least two employee rows share a name.
        boolean flag = false;

        final SQLiteDatabase db = this.getWritableDatabase();

        if (true == db.isOpen()) {
            // Groups rows by name and keeps groups with more than one non-null name. Rows with a
            // null name count 0 in count(name), so they never make the result true.
            final String selectQuery = "Select count(name) From employee Group by name Having (count(name) > 1)";

            final Cursor cursor = db.rawQuery(selectQuery, null);
            try {
                // Any returned group means a duplicate exists. Example: names A, A and B give one
                // group, A with 2, so the result is true.
                flag = cursor != null && cursor.moveToFirst();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return flag;
    }

    /**
     * is_exist by emp company id
     */
    public boolean is_exist(final String empcompid, final SQLiteDatabase db) {
        // Takes the caller's open handle so loops can check many ids on one handle. Column 7 is
        // compid, as get_employee_all maps it.
        boolean flag = false;

        // The query trims the stored compid, but the check below also needs the untrimmed stored
        // value to equal the argument.
        final String selectQuery = "Select * FROM  employee WHERE trim(compid) = ?";

        final Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(empcompid)});
        try {
            // Example: stored " E1 " and argument "E1" match the query, but " E1 " differs from
            // "E1", so the result is false. Stored "E1" with argument "E1" gives true.
            flag = cursor != null && cursor.moveToFirst() && cursor.getString(7).equals(empcompid);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return flag;
    }

    /**
     * get_employee_all
     */
    public List<Employee> get_employee_all() {
        // Reads every employee into a list; an empty table or a database that is not open gives an
        // empty list.
        final List<Employee> employeeList = new ArrayList<Employee>();

        final String selectQuery = "Select * FROM  employee ";

        final SQLiteDatabase db = this.getWritableDatabase();
        if (true == db.isOpen()) {
            final Cursor cursor = db.rawQuery(selectQuery, null);
            try {
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        do {
                            final Employee employee = new Employee();
                            // Column positions: 1 name, 2 designation, 3 status, 4 taguid, 5
                            // template count, 6 entry, 7 compid and 8 pin, then the flags at 9 to
                            // 12. Positions 13 to 16 and 22 are not read into Employee.
                            employee.name = cursor.getString(1);
                            employee.designation = cursor.getString(2);
                            employee.status = cursor.getInt(3);
                            employee.taguid = cursor.getString(4);
                            employee.biotemplcount = cursor.getInt(5);
                            employee.entry = cursor.getInt(6);
                            employee.empcompid = cursor.getString(7);
                            employee.pin = cursor.getString(8);
                            employee.is_pin = cursor.getInt(9) > 0;
                            employee.is_qr = cursor.getInt(10) > 0;
                            employee.is_nfc = cursor.getInt(11) > 0;
                            employee.is_bio = cursor.getInt(12) > 0;

                            // Positions 17, 18 and 19 hold the pin, qr and nfc statuses; 20 is the
                            // qr value.
                            employee.pinstatus = cursor.getInt(17);
                            employee.qrstatus = cursor.getInt(18);
                            employee.nfcstatus = cursor.getInt(19);
                            employee.qr = cursor.getString(20);

                            // Iris columns sit out of order: 21 is_iris, 23 irisstatus, 24
                            // is_iristemplate and 25 the template text.
                            employee.is_iris = cursor.getInt(21) > 0;
                            employee.is_iristemplate = cursor.getInt(24) > 0;
                            employee.irisstatus = cursor.getInt(23);
                            employee.iristemplate = cursor.getString(25);

                            // Adding user to list
                            employeeList.add(employee);
                        } while (cursor.moveToNext());
                    }

                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        return employeeList;
    }

    /**
     * employees not yet synced to server
     */
    public List<Employee> getSyncEmployee() {
        // Lists employees that still need to go to the server. A row counts if any one of its five
        // sync flags is 0.
        final List<Employee> employeeList = new ArrayList<Employee>();

        final String selectQuery = "Select * FROM  employee WHERE emp_server_status = 0 or pin_server_status = 0 or qr_server_status = 0 or nfc_server_status = 0 or iris_server_status = 0";

        final SQLiteDatabase db = this.getWritableDatabase();
        if (true == db.isOpen()) {
            final Cursor cursor = db.rawQuery(selectQuery, null);
            try {
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        do {
                            final Employee employee = new Employee();
                            employee.name = cursor.getString(1);
                            employee.designation = cursor.getString(2);
                            // Every returned employee reports ACTIVE whatever its stored status
                            // is, so a stored status of 3 is still sent as ACTIVE.
                            employee.status = AttendHelper.ACTIVE;
                            employee.iristemplate = cursor.getString(25);
                            employee.taguid = cursor.getString(4);
                            employee.biotemplcount = cursor.getInt(5);
                            employee.entry = cursor.getInt(6);
                            employee.empcompid = cursor.getString(7);
                            employee.pin = cursor.getString(8);
                            employee.is_pin = cursor.getInt(9) > 0;
                            employee.is_qr = cursor.getInt(10) > 0;
                            employee.is_nfc = cursor.getInt(11) > 0;
                            employee.is_bio = cursor.getInt(12) > 0;

                            employee.pinstatus = cursor.getInt(17);
                            employee.qrstatus = cursor.getInt(18);
                            employee.nfcstatus = cursor.getInt(19);
                            employee.qr = cursor.getString(20);

                            employee.is_iris = cursor.getInt(21) > 0;
                            employee.is_iristemplate = cursor.getInt(24) > 0;

                            employee.irisstatus = cursor.getInt(23);

                            // Adding user to list
                            employeeList.add(employee);
                        } while (cursor.moveToNext());
                    }

                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        return employeeList;
    }


    /**
     * get_employee_pin
     */
    public Employee get_employee_pin(final String pin) {

        // Always returns an Employee object. When no row matches or the database is not open, its
        // fields stay at Employee's defaults, which is how a caller sees that the pin was not
        // found.
        final Employee employee = new Employee();

        final String selectQuery = "Select * FROM  employee WHERE pin = ?";

        final SQLiteDatabase db = this.getWritableDatabase();
        if (true == db.isOpen()) {
            // With several employees on the same pin, only the first row the query returns is
            // used.
            final Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(pin)});
            try {
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        employee.name = cursor.getString(1);
                        employee.designation = cursor.getString(2);
                        employee.status = cursor.getInt(3);
                        employee.taguid = cursor.getString(4);
                        employee.biotemplcount = cursor.getInt(5);
                        employee.entry = cursor.getInt(6);
                        employee.empcompid = cursor.getString(7);
                        // pin comes from the argument rather than from column 8; both are equal
                        // for a matching row.
                        employee.pin = pin;
                        employee.is_pin = cursor.getInt(9) > 0;
                        employee.is_qr = cursor.getInt(10) > 0;
                        employee.is_nfc = cursor.getInt(11) > 0;
                        employee.is_bio = cursor.getInt(12) > 0;

                        employee.pinstatus = cursor.getInt(17);
                        employee.qrstatus = cursor.getInt(18);
                        employee.nfcstatus = cursor.getInt(19);
                        employee.qr = cursor.getString(20);

                        employee.is_iris = cursor.getInt(21) > 0;
                        employee.is_iristemplate = cursor.getInt(24) > 0;
                        employee.irisstatus = cursor.getInt(23);
                        employee.iristemplate = cursor.getString(25);

                    }

                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        return employee;
    }

    /**
     * get_employee_compid
     */
    public Employee get_employee_compid(final String empcompid) {

        // Finds an employee by trimmed compid and returns a default Employee when none matches.
        final Employee employee = new Employee();

        final String selectQuery = "Select * FROM  employee WHERE trim(compid) = ?";

        final SQLiteDatabase db = this.getWritableDatabase();
        if (true == db.isOpen()) {
            final Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(empcompid)});
            try {
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        employee.name = cursor.getString(1);
                        employee.designation = cursor.getString(2);
                        employee.status = cursor.getInt(3);
                        employee.taguid = cursor.getString(4);
                        employee.biotemplcount = cursor.getInt(5);
                        employee.entry = cursor.getInt(6);
                        // empcompid is set to the argument, not read from column 7. Example:
                        // stored " E5" found with argument "E5" returns "E5".
                        employee.empcompid = empcompid;
                        employee.pin = cursor.getString(8);
                        employee.is_pin = cursor.getInt(9) > 0;
                        employee.is_qr = cursor.getInt(10) > 0;
                        employee.is_nfc = cursor.getInt(11) > 0;
                        employee.is_bio = cursor.getInt(12) > 0;

                        employee.pinstatus = cursor.getInt(17);
                        employee.qrstatus = cursor.getInt(18);
                        employee.nfcstatus = cursor.getInt(19);
                        employee.qr = cursor.getString(20);

                        employee.is_iris = cursor.getInt(21) > 0;
                        employee.is_iristemplate = cursor.getInt(24) > 0;
                        employee.irisstatus = cursor.getInt(23);
                        employee.iristemplate = cursor.getString(25);


                    }

                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        return employee;
    }


    /**
     * get_employee_tagid
     */
    public Employee get_employee_tagid(final String taguid) {

        // Finds an employee by exact taguid; with no match, the fields stay at Employee's
        // defaults.
        final Employee employee = new Employee();

        final String selectQuery = "Select * FROM  employee WHERE taguid = ?";

        final SQLiteDatabase db = this.getWritableDatabase();
        if (true == db.isOpen()) {
            final Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(taguid)});
            try {
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        employee.name = cursor.getString(1);
                        employee.designation = cursor.getString(2);
                        employee.status = cursor.getInt(3);
                        // taguid is taken from the argument, which equals column 4 for any row the
                        // query matched.
                        employee.taguid = taguid;
                        employee.biotemplcount = cursor.getInt(5);
                        employee.entry = cursor.getInt(6);
                        employee.empcompid = cursor.getString(7);
                        employee.pin = cursor.getString(8);
                        employee.is_pin = cursor.getInt(9) > 0;
                        employee.is_qr = cursor.getInt(10) > 0;
                        employee.is_nfc = cursor.getInt(11) > 0;
                        employee.is_bio = cursor.getInt(12) > 0;

                        employee.pinstatus = cursor.getInt(17);
                        employee.qrstatus = cursor.getInt(18);
                        employee.nfcstatus = cursor.getInt(19);
                        employee.qr = cursor.getString(20);

                        employee.is_iris = cursor.getInt(21) > 0;
                        employee.is_iristemplate = cursor.getInt(24) > 0;
                        employee.irisstatus = cursor.getInt(23);
                        employee.iristemplate = cursor.getString(25);
                    }

                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        return employee;
    }

    /**
     * Returns the compid (column 7) of the first employee with this exact pin, or null when there
     * is none or the database is not open.
     */
    public String get_compid_employee_pin(final String pin) {

        String compid = null;

        final String selectQuery = "Select * FROM  employee WHERE pin = ?";

        final SQLiteDatabase db = this.getWritableDatabase();
        if (true == db.isOpen()) {
            final Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(pin)});
            try {
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        compid = cursor.getString(7);
                    }

                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        return compid;
    }

    /**
     * Like the pin lookup, but the stored qr is trimmed before it is compared with the argument.
     */
    public String get_compid_employee_qr(final String qr) {

        String compid = null;

        final String selectQuery = "Select * FROM  employee WHERE trim(qr) = ?";

        final SQLiteDatabase db = this.getWritableDatabase();
        if (true == db.isOpen()) {
            final Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(qr)});
            try {
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        compid = cursor.getString(7);
                    }

                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        return compid;
    }

    /**
     * Looks up by trimmed compid and returns the stored, untrimmed value. Example: stored " E7"
     * and argument "E7" return " E7"; no match returns null.
     */
    public String get_compid_employee_qr_empid(final String empid) {

        String compid = null;

        final String selectQuery = "Select * FROM  employee WHERE trim(compid) = ?";

        final SQLiteDatabase db = this.getWritableDatabase();
        if (true == db.isOpen()) {
            final Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(empid)});
            try {
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        compid = cursor.getString(7);
                    }

                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        return compid;
    }

    /**
     * Returns the compid of the first employee holding this exact taguid, or null.
     */
    public String get_compid_employee_tagid(final String taguid) {

        String compid = null;

        final String selectQuery = "Select * FROM  employee WHERE taguid = ?";

        final SQLiteDatabase db = this.getWritableDatabase();
        if (true == db.isOpen()) {
            final Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(taguid)});
            try {
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        compid = cursor.getString(7);
                    }

                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        return compid;
    }

    /**
     * delete an employee and its access logs.
     */
    public void deleteEmployee(String compid) {


        // Removes the employee's access logs first and then the employee row. Both deletes need an
        // exact match, and they run as two separate statements with no surrounding transaction.
        final SQLiteDatabase db = this.getWritableDatabase();
        if (true == db.isOpen()) {
            // Matches the empid column of access, not empidstr.
            db.delete("access", "empid = ?", new String[]{String.valueOf(compid)});
            db.delete("employee", "compid = ?", new String[]{String.valueOf(compid)});
        }
    }
    /**
     * delete all employees.
     */
    public void deleteUsers() {
        // Removes every employee row; access rows are kept.
        final SQLiteDatabase db = this.getWritableDatabase();
        if (true == db.isOpen()) {
            db.delete("employee", null, null);
        }
    }
    /**
     * delete employees with status 3 that are synced to server.
     */
    public void deleteEmployee() {

        // Removes only rows whose status is 3 and whose emp_server_status is 1, so rows still
        // waiting to sync are kept even with that status.
        final SQLiteDatabase db = this.getWritableDatabase();
        if (true == db.isOpen()) {
            db.delete("employee", "status = 3 AND emp_server_status = 1", null);
        }
    }

    /**
     * check last access log is entry or exit
     */
    public Employee check_last_access(final String empcompid) {

        // Adds an automatic exit when the employee's last log is an entry, then returns the
        // employee's stored data.
        final Employee employee = new Employee();
        final SQLiteDatabase db = this.getWritableDatabase();
        if (true == db.isOpen()) {
            // Must run before the employee read. After it, the newest access row for this employee
            // is never an open entry, so the caller can log a fresh entry.
            update_prev_access_logs(empcompid, db);
            final String selectQuery = "Select * FROM  employee WHERE trim(compid) = ?";

            final Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(empcompid)});
            try {
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        employee.name = cursor.getString(1);
                        employee.designation = cursor.getString(2);
                        // status is always returned as 0 here, whatever the row holds.
                        employee.status = 0;
                        employee.taguid = cursor.getString(4);
                        employee.biotemplcount = cursor.getInt(5);
                        employee.entry = cursor.getInt(6);
                        employee.empcompid = empcompid;
                        employee.pin = cursor.getString(8);
                        employee.is_pin = cursor.getInt(9) > 0;
                        employee.is_qr = cursor.getInt(10) > 0;
                        employee.is_nfc = cursor.getInt(11) > 0;
                        employee.is_bio = cursor.getInt(12) > 0;

                        employee.pinstatus = cursor.getInt(17);
                        employee.qrstatus = cursor.getInt(18);
                        employee.nfcstatus = cursor.getInt(19);
                        employee.qr = cursor.getString(20);
                        employee.is_iris = cursor.getInt(21) > 0;
                        employee.is_iristemplate = cursor.getInt(24) > 0;
                        employee.irisstatus = cursor.getInt(23);
                        employee.iristemplate = cursor.getString(25);

                    }

                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        // When no employee matches, the object keeps Employee's defaults, but the exit insert
        // above may already have run.
        return employee;
    }

    /**
     * access logs
     */
    public boolean add_access(final Access access) {
        // Stores one access event. The result is false only when the insert returns -1; when the
        // database is not open, it stays true.
        boolean flag = true;
        final SQLiteDatabase db = this.getWritableDatabase();
        if (true == db.isOpen()) {

            final ContentValues values = new ContentValues();

            // access.time must be non-null, since toString is called on it for the time column.
            values.put("entry", access.entry);
            // Timestamp.toString gives zero-padded yyyy-mm-dd hh:mm:ss.f text. The date-range
            // queries below compare that text directly.
            values.put("time", access.time.toString());
            // The same employee id goes into both empidstr and empid. Readers prefer empidstr and
            // fall back to empid, and the per-employee queries match on empid.
            values.put("empidstr", access.empid);
            values.put("status", access.status);
            values.put("mode", access.mode);

            // Projects with id 0 or less are stored as "0".
            if (access.project_id > 0)
                values.put("project_id", access.project_id);
            else
                values.put("project_id", "0");

            if (null != access.photo)
                values.put("photo", access.photo);

            // Coordinates are stored only when positive; zero or negative values leave the column
            // unset.
            if (0.0 < access.gps_latitude)
                values.put("gps_latitude", access.gps_latitude);
            if (0.0 < access.gps_longitude)
                values.put("gps_longitude", access.gps_longitude);


            values.put("empid", access.empid);

            // Inserting Row
            final long id = db.insert("access", null, values);
            // SQLiteDatabase.insert returns -1 instead of throwing on failure, for example when
            // the empidstr column does not exist.
            if (-1 == id) {
                flag = false;
            }
        }
        return flag;
    }

    /**
     * Returns up to limit access rows in the order SQLite returns them.
     */
    public List<Access> getAccessLogs(final int limit) {
        final List<Access> accessList = new ArrayList<>();
// Select All Query
        final String selectQuery = "SELECT  * FROM  access LIMIT " + limit;


        final SQLiteDatabase db = this.getWritableDatabase();

        if (true == db.isOpen()) {

            final Cursor cursor = db.rawQuery(selectQuery, null);
            try {
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        do {
                            final Access access = new Access();
                            // Access column positions: 0 id, 1 empid, 2 status, 3 time, 4 entry, 5
                            // mode, 6 project_id, 7 and 8 gps, 10 photo, 11 empidstr.
                            access.id = cursor.getInt(0);
                            access.empid = cursor.getString(11);
                            access.status = cursor.getInt(2);

                            final String date = cursor.getString(3);
                            try {
                                // A time that Timestamp.valueOf cannot parse throws. The catch
                                // below skips only that row. Example: limit 50 with one bad time
                                // returns 49 logs.
                                access.time = Timestamp.valueOf(date);
                                access.entry = cursor.getInt(4);
                                access.mode = cursor.getInt(5);
                                access.project_id = cursor.getInt(6);
                                access.gps_latitude = cursor.getDouble(7);
                                access.gps_longitude = cursor.getDouble(8);

                                access.photo = cursor.getString(10);

                                // Falls back to the empid column when empidstr is null.
                                if (null == access.empid) {
                                    access.empid = cursor.getString(1);
                                }

                                // Rows with neither id are left out of the list.
                                if (null != access.empid) {
                                    accessList.add(access);
                                }
                            } catch (Exception e) {
                            }

                        } while (cursor.moveToNext());
                    }

                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        return accessList;
    }


    /**
     * Returns every access row. It has no per-row catch, so one unparsable or null time makes the
     * whole call throw after the finally closes the cursor.
     */
    public List<Access> getAccessLogs() {
        final List<Access> accessList = new ArrayList<>();
// Select All Query
        final String selectQuery = "SELECT  * FROM  access ";


        final SQLiteDatabase db = this.getWritableDatabase();

        if (true == db.isOpen()) {

            final Cursor cursor = db.rawQuery(selectQuery, null);
            try {
                if (cursor != null) {
                    // moveToFirst already fails on an empty cursor, so the count test adds no
                    // extra case.
                    if (cursor.moveToFirst() && cursor.getCount() > 0) {
                        do {
                            final Access access = new Access();
                            access.id = cursor.getInt(0);
                            access.empid = cursor.getString(11);
                            access.status = cursor.getInt(2);
                            final String date = cursor.getString(3);
                            access.time = Timestamp.valueOf(date);
                            access.entry = cursor.getInt(4);
                            access.mode = cursor.getInt(5);
                            access.project_id = cursor.getInt(6);
                            access.gps_latitude = cursor.getDouble(7);
                            access.gps_longitude = cursor.getDouble(8);

                            access.photo = cursor.getString(10);

                            if (null == access.empid) {
                                access.empid = cursor.getString(1);
                            }

                            if (null != access.empid) {
                                accessList.add(access);
                            }
                        } while (cursor.moveToNext());
                    }

                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        return accessList;
    }

    /**
     * selected employee last access log
     */
    public Project last_access_log(final String empcompid) {

        // Returns the project id (column 6) and text column 9 of this employee's newest log, by
        // highest id. With no log, the Project keeps its defaults.
        final Project project = new Project();
        // Matches on the empid column; rows that only have empidstr set are not found.
        final String selectQuery = "SELECT  * FROM  access where empid=? ORDER BY id DESC LIMIT 1";


        final SQLiteDatabase db = this.getWritableDatabase();

        if (true == db.isOpen()) {

            // String.valueOf turns a null argument into the text "null".
            final Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(empcompid)});
            try {
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        project.id = cursor.getInt(6);
                        project.name = cursor.getString(9);
                    }

                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        return project;
    }


    /**
     * get prev selected employee last access log and insert exit if it`s entry
     */
    private void update_prev_access_logs(final String empcompid, SQLiteDatabase db) {

        // Called only from check_last_access, with that method's open handle. Entry and the other
        // fields are read from a row only when the cursor finds one.
        Access access = new Access();
        // The newest row is chosen by highest id, which is insertion order.
        final String selectQuery = "SELECT  * FROM  access where empid=? ORDER BY id DESC LIMIT 1";

        if (true == db.isOpen()) {

            final Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(empcompid)});
            try {
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        access.id = cursor.getInt(0);
                        access.empid = cursor.getString(11);
                        access.status = cursor.getInt(2);
                        final String date = cursor.getString(3);
                        // A null or malformed stored time throws here, and the exception leaves
                        // check_last_access after the finally closes the cursor.
                        access.time = Timestamp.valueOf(date);
                        access.entry = cursor.getInt(4);
                        access.mode = cursor.getInt(5);
                        access.project_id = cursor.getInt(6);
                        access.gps_latitude = cursor.getDouble(7);
                        access.gps_longitude = cursor.getDouble(8);

                        access.photo = cursor.getString(10);

                        if (null == access.empid) {
                            access.empid = cursor.getString(1);
                        }

                    }

                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            // Only an open entry, one with entry 1, triggers the automatic exit. Any other value
            // leaves the log unchanged.
            if (1 == access.entry) {
                // insert exit record (entry zero)
                final ContentValues values = new ContentValues();

                // The exit reuses the entry's own time, so the automatic exit has the same
                // timestamp as the entry it closes.
                values.put("time", access.time.toString());
                // empid is written to both id columns so readers and per-employee queries find the
                // new row the same way as rows from add_access.
                values.put("empid", access.empid);
                values.put("empidstr", access.empid);
                values.put("status", access.status);
                values.put("entry", 0);
                // Mode AUTO marks the row as system-generated; status, project, photo and positive
                // coordinates are copied from the entry.
                values.put("mode", AttendHelper.AUTO);

                if (access.project_id > 0)
                    values.put("project_id", access.project_id);
                else
                    values.put("project_id", "0");

                if (null != access.photo)
                    values.put("photo", access.photo);

                if (0.0 < access.gps_latitude)
                    values.put("gps_latitude", access.gps_latitude);
                if (0.0 < access.gps_longitude)
                    values.put("gps_longitude", access.gps_longitude);


                // Inserting Row
                db.insert("access", null, values);
            }
        }

    }

    /**
     * logs
     */

    public List<Access> getAccessLogs(final Date date) {
        // Returns all access rows whose time falls on the given calendar day.
        final List<Access> accessList = new ArrayList<Access>();

        // Locale.US keeps the digits ASCII so they compare against the stored text. The day comes
        // from the device's default time zone.
        final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        final String _date = format.format(date);
        // The range works as a text comparison because stored times are zero-padded yyyy-mm-dd
        // hh:mm:ss.f text with at most nine fraction digits, so the range from 00:00:00 to
        // 23:59:59.999999999 holds every time of the day.
        final String selectQuery = "SELECT  * FROM  access where time BETWEEN '" + _date + " 00:00:00' AND '" + _date + " 23:59:59.999999999'";

        final SQLiteDatabase db = this.getWritableDatabase();

        if (true == db.isOpen()) {

            final Cursor cursor = db.rawQuery(selectQuery, null);
            try {
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        do {
                            final Access access = new Access();
                            access.id = cursor.getInt(0);
                            // Same column map and empid fallback as the other readers. An
                            // unparsable time makes the whole call throw.
                            access.empid = cursor.getString(11);
                            access.status = cursor.getInt(2);
                            final String sdate = cursor.getString(3);
                            access.time = Timestamp.valueOf(sdate);
                            access.entry = cursor.getInt(4);
                            access.mode = cursor.getInt(5);
                            access.project_id = cursor.getInt(6);
                            access.gps_latitude = cursor.getDouble(7);
                            access.gps_longitude = cursor.getDouble(8);

                            access.photo = cursor.getString(10);

                            if (null == access.empid) {
                                access.empid = cursor.getString(1);
                            }

                            if (null != access.empid) {
                                accessList.add(access);
                            }

                        } while (cursor.moveToNext());
                    }

                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

        }
        return accessList;
    }

    /**
     * fetch all access logs between start date and end date
     */
    public List<Access> getAccessLogs(final Date _st_date, final Date _edt_date, String empid) {
        // Returns one employee's access rows from the start of the first day to the end of the
        // last day, both inclusive.
        final List<Access> accessList = new ArrayList<Access>();

        final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        // Both dates are formatted the same way, so the range compares as text. If the start day
        // is after the end day, BETWEEN matches nothing and the list is empty.
        final String st_date = format.format(_st_date);
        final String edt_date = format.format(_edt_date);

        // The employee id is bound as a parameter; the two dates come from SimpleDateFormat
        // output.
        final String selectQuery = "SELECT  * FROM  access where empid=?  AND time BETWEEN '" + st_date + " 00:00:00' AND '" + edt_date + " 23:59:59.999999999'";

        final SQLiteDatabase db = this.getWritableDatabase();

        if (true == db.isOpen()) {

            final Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(empid)});
            try {
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        do {
                            final Access access = new Access();
                            access.id = cursor.getInt(0);

                            access.empid = cursor.getString(11);
                            access.status = cursor.getInt(2);
                            final String sdate = cursor.getString(3);
                            access.time = Timestamp.valueOf(sdate);
                            access.entry = cursor.getInt(4);
                            access.mode = cursor.getInt(5);
                            access.project_id = cursor.getInt(6);
                            access.gps_latitude = cursor.getDouble(7);
                            access.gps_longitude = cursor.getDouble(8);

                            access.photo = cursor.getString(10);

                            if (null == access.empid) {
                                access.empid = cursor.getString(1);
                            }

                            // Every matching row is added. The empid filter in the query already
                            // requires a non-null empid, so the fallback above has no effect on
                            // the result.
                            accessList.add(access);

                        } while (cursor.moveToNext());
                    }

                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

        }
        return accessList;
    }

    /**
     * delete all access logs array.
     */
    public void deleteAccessLogs(final List<Access> accessLog_array) {
        // Removes each given log by its id, one delete per element; an empty list deletes nothing.
        final SQLiteDatabase db = this.getWritableDatabase();
        if (true == db.isOpen()) {
            for (int i = 0; i < accessLog_array.size(); i++) {

                // Only the id of each Access is used; the other fields are ignored.
                db.delete("access", "id = \"" + accessLog_array.get(i).id + "\"", null);

            }
        }
    }

    /**
     * UPDATE ALL server status in employee table
     */
    public boolean update_employee_server_status(String compid) {
        // Marks every sync flag of the employee as 1, so getSyncEmployee stops returning the row.
        // It returns true whenever the database is open, even if no row matched.
        boolean flag = true;
        final SQLiteDatabase db = this.getWritableDatabase();
        if (true == db.isOpen()) {
            final ContentValues values = new ContentValues();
            values.put("emp_server_status", 1);
            values.put("pin_server_status", 1);
            values.put("qr_server_status", 1);
            values.put("nfc_server_status", 1);
            values.put("iris_server_status", 1);

            // Exact compid match; a compid stored with extra spaces would not be marked.
            db.update("employee", values, "compid = ?", new String[]{String.valueOf(compid)});

        } else {
            flag = false;
        }
        return flag;
    }

    /**
     * UPDATE NFC STATUS in employee table
     */
    public boolean update_employee_nfc_status(String compid, String taguid) {
        // Stores the scanned tag, sets NFC to ACTIVE and resets nfc_server_status to 0, so the row
        // is returned by getSyncEmployee again.
        boolean flag = false;
        final SQLiteDatabase db = this.getWritableDatabase();
        if (true == db.isOpen()) {
            final ContentValues values = new ContentValues();
            values.put("nfcstatus", AttendHelper.ACTIVE);
            values.put("nfc_server_status", 0);
            values.put("taguid", taguid);

            db.update("employee", values, "compid = ?", new String[]{String.valueOf(compid)});
            // true means only that the update ran on an open database, not that a row changed.
            flag = true;
        }
        return flag;
    }
    /**
     * UPDATE PIN in employee table
     */
    public boolean update_employee_pin(String compid, String pin) {
        // Changes only the pin; pinstatus and pin_server_status keep their stored values, so this
        // change alone does not mark the row for sync.
        boolean flag = true;
        final SQLiteDatabase db = this.getWritableDatabase();
        if (true == db.isOpen()) {
            final ContentValues values = new ContentValues();
            values.put("pin", pin);


            db.update("employee", values, "compid = ?", new String[]{String.valueOf(compid)});

        } else {
            flag = false;
        }
        return flag;
    }

    /**
     * update_employee_iris_status in employee table
     */
    public boolean update_employee_iris_status(String compid, String iristemplate) {
        // Stores the iris template, sets irisstatus ACTIVE and resets iris_server_status to 0 so
        // the change is picked up by getSyncEmployee.
        boolean flag = false;
        final SQLiteDatabase db = this.getWritableDatabase();
        if (true == db.isOpen()) {
            final ContentValues values = new ContentValues();
            values.put("irisstatus", AttendHelper.ACTIVE);
            values.put("iris_server_status", 0);
            values.put("iristemplate", iristemplate);

            db.update("employee", values, "compid = ?", new String[]{String.valueOf(compid)});

            flag = true;
        }
        return flag;
    }

    /**
     * Tables come from the copied asset, plus create_project_table and update_access_table, so
     * nothing is created here.
     */
    @Override
    public void onCreate(final SQLiteDatabase db) {
        // This method is unused.
    }

    /**
     * The helper is built with version 1, and schema additions run through create_project_table
     * and update_access_table rather than an upgrade step.
     */
    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        // This method is unused.
    }

}
