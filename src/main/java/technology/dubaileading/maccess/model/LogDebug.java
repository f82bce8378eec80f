package technology.dubaileading.maccess.model;

/**
 * The log upload request: the device log file as Base64.
 */
public class LogDebug {
    /**
     * JsonUtils writes this under the key file.
     */
    private String file;

    public String getFile() {
        return file;
    }

    public void setFile(String file) {
        this.file = file;
    }
}
