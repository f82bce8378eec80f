package technology.dubaileading.maccess;

/**
 * Holds the arguments for one project list request: URL and encoded query.
 */
class MyProjectListParams {
    String url;
    String pair;
    MyProjectListParams(String url, String pair) {
        this.url=url;
        this.pair=pair;
    }
}
