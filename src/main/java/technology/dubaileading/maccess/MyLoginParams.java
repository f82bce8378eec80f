package technology.dubaileading.maccess;

import technology.dubaileading.maccess.model.Login;

/**
 * Holds the arguments for one login request: URL, encoded query and the Login to fill.
 */
class MyLoginParams {
    String url;
    String pair;
    Login login;
    MyLoginParams(String url, String pair, Login login) {
        this.url=url;
        this.pair=pair;
        this.login=login;
    }
}
