/*
 * Bundles the login URL, the encoded query and the Login object that LoginActivity passes to
 * AsyncLogin.
 */
package technology.dubaileading.maccess;

import technology.dubaileading.maccess.model.Login;

class MyLoginParams {
    String url;
    String query;
    Login login;
    MyLoginParams(String url, String query, Login login) {
        this.url=url;
        this.query=query;
        this.login=login;
    }
}
