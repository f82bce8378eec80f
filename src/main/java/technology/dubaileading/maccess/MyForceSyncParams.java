/*
 * Holds a URL, an encoded query and the deleteusers flag together as one value.
 */
package technology.dubaileading.maccess;

class MyForceSyncParams {
    String url;
    String query;
    Boolean deleteusers;
    MyForceSyncParams(String url, String query, Boolean deleteusers) {
        this.url=url;
        this.query=query;
        this.deleteusers=deleteusers;
    }
}
