package technology.dubaileading.maccess.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The portal's project list reply: message code, valid flag (1 when valid) and the projects.
 */
public class ProjectList {
    public String msg;
    public int valid;
    /**
     * Starts as an empty list, so a new instance never holds null here.
     */
    public List<Project> projects = new ArrayList<Project>();
}
