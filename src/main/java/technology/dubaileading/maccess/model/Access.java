package technology.dubaileading.maccess.model;

import java.sql.Timestamp;

/**
 * One attendance record of the access table: entry 1 is an entry, 0 an exit.
 */
public class Access {
    public int id;
    public String empid;
    public int status;
    public Timestamp time;
    public int entry;
    /**
     * Holds an AttendHelper mode such as AUTO or PIN.
     */
    public int mode;
    public int project_id;
    public double gps_latitude;
    public double gps_longitude;
    public String photo;
}
