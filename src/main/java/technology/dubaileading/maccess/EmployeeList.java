package technology.dubaileading.maccess;

import java.util.ArrayList;
import java.util.List;

import technology.dubaileading.maccess.model.Employee;

/**
 * The portal's employee sync reply: message code and the new, changed or removed employees.
 */
class EmployeeList {
    String msg;
    /**
     * Starts empty, so size() works even when the reply lists no employees.
     */
    List<Employee> editemp = new ArrayList<Employee>();
}
