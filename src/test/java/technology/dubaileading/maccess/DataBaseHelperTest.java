/*
 * Calls DataBaseHelper directly on a fresh copy of the shipped database, with no activities
 * involved: access logs and their photo column, the rules for employee updates, and project
 * replacement. Each test calls AppTestSupport.freshDatabase, so rows from an earlier test never
 * carry over.
 */
package technology.dubaileading.maccess;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.sql.Timestamp;
import java.util.Date;
import java.util.List;

import technology.dubaileading.maccess.model.Access;
import technology.dubaileading.maccess.model.Employee;
import technology.dubaileading.maccess.model.Project;
import technology.dubaileading.maccess.utils.AttendHelper;
import technology.dubaileading.maccess.utils.DataBaseHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The database calls on the shipped schema.
 */
@RunWith(RobolectricTestRunner.class)
public class DataBaseHelperTest {

    @Test
    public void accessLogsByDateReadThePhotoColumn() throws Exception {
        DataBaseHelper db = AppTestSupport.freshDatabase();
        Access access = new Access();
        access.empid = "E1";
        access.entry = 1;
        access.time = new Timestamp(System.currentTimeMillis());
        access.photo = "photo-data";
        // add_access returns true when the row is stored, and the photo must come back through
        // every getAccessLogs overload.
        assertTrue(db.add_access(access));

        Date today = new Date();
        // The same row is read three ways: by day, by a date range plus employee id, and by the
        // int argument 10.
        assertEquals("photo-data", db.getAccessLogs(today).get(0).photo);
        assertEquals("photo-data", db.getAccessLogs(today, today, "E1").get(0).photo);
        assertEquals("photo-data", db.getAccessLogs(10).get(0).photo);
        // The epoch day has no rows, which shows that the date filter really filters.
        assertTrue(db.getAccessLogs(new Date(0)).isEmpty());
    }

    @Test
    public void employeeSyncUpdatesKnownAndInsertsOnlyNewOrActive() throws Exception {
        DataBaseHelper db = AppTestSupport.freshDatabase();
        db.add_employee(AppTestSupport.list(AppTestSupport.employee("E1", "Asha", "1234")));
        // E1 is marked as entered so the test can check that the update keeps the entry state.
        db.set_employee_entry("E1", 1);

        Employee changed = AppTestSupport.employee("E1", "Asha K", "4321");
        changed.status = AttendHelper.CHANGE;
        Employee fresh = AppTestSupport.employee("E2", "Ravi", "5555");
        fresh.status = AttendHelper.NEW;
        Employee unknownChange = AppTestSupport.employee("E3", "Mei", "6666");
        unknownChange.status = AttendHelper.CHANGE;
        // CHANGE updates a known employee and NEW inserts one, but a CHANGE for an unknown id such
        // as E3 is dropped rather than inserted.
        db.update_employee(AppTestSupport.list(changed, fresh, unknownChange));

        Employee stored = db.get_employee_compid("E1");
        assertEquals("Asha K", stored.name);
        // The changed row is stored as ACTIVE again, and its entry stays 1.
        assertEquals(AttendHelper.ACTIVE, stored.status);
        assertEquals(1, stored.entry);
        assertEquals("E1", db.get_compid_employee_pin("4321"));
        assertEquals("E2", db.get_compid_employee_pin("5555"));
        assertNull(db.get_compid_employee_pin("6666"));
        // Two rows remain, E1 and E2, because E3 was never added.
        assertEquals(2, db.get_employee_all().size());

        db.deleteUsers();
        assertTrue(db.get_employee_all().isEmpty());
    }

    @Test
    public void projectsAreReplacedAndReadBack() throws Exception {
        DataBaseHelper db = AppTestSupport.freshDatabase();
        Project project = new Project();
        project.id = 12;
        project.name = "Site A";
        Project unnamed = new Project();
        // The Project with neither an id nor a name is skipped on insert, so only Site A with id
        // 12 is stored.
        db.add_projects(AppTestSupport.list(project, unnamed));

        List<Project> projects = db.getProjects();
        assertEquals(1, projects.size());
        assertEquals(12, projects.get(0).id);
        assertEquals("Site A", projects.get(0).name);
        db.deleteProjects();
        assertTrue(db.getProjects().isEmpty());
    }
}
