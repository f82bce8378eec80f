package technology.dubaileading.maccess.model;

/**
 * One employee as stored in the employee table and sent by the portal.
 */
public class Employee {
    public String empcompid;
    public String name;
    public String designation;
    public String photo;
    public int status;
    /**
     * 1 after an entry; ReaderActivity flips it on every record.
     */
    public int entry;
    public int biotemplcount;
    public String pin;
    public String qr;
    public String taguid;
    /**
     * Base64 text. IrisCaptureVerifyActivity decodes it and treats null as having no template.
     */
    public String iristemplate;
    public boolean is_pin;
    public boolean is_qr;
    public boolean is_nfc;
    public boolean is_bio;
    public boolean is_iris;
    public boolean is_iristemplate;
    public int pinstatus;
    public int qrstatus;
    public int nfcstatus;
    public int irisstatus;
}
