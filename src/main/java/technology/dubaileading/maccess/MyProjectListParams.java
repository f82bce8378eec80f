/*
 * Pairs the project list URL and its encoded query for GetProjects.
 */
package technology.dubaileading.maccess;

class MyProjectListParams {
    String url;
    String query;
    MyProjectListParams(String url, String query) {
        this.url=url;
        this.query=query;
    }
}
