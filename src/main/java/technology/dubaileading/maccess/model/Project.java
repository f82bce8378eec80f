package technology.dubaileading.maccess.model;

/**
 * A project the device can record attendance for.
 */
public class Project {
    public int id;
    /**
     * ProjectAdapter shows this as the row text.
     */
    public String name;
}
