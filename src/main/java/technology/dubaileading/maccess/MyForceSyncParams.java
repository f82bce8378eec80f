package technology.dubaileading.maccess;

/**
 * Holds the arguments for one force-sync request: URL, encoded query and whether users are
 * deleted.
 */
class MyForceSyncParams {
    String url;
    String pair;
    Boolean deleteusers;
    MyForceSyncParams(String url, String pair, Boolean deleteusers) {
        this.url=url;
        this.pair=pair;
        this.deleteusers=deleteusers;
    }
}
