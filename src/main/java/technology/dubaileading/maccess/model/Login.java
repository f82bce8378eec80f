package technology.dubaileading.maccess.model;

/**
 * The portal's login reply: message code ("S" on success), token, device id and project mode.
 */
public class Login {
    /**
     * Any code other than "S" means the login did not succeed.
     */
    public String msg;
    public String token;
    public String deviceid;
    public boolean isproject;
}
