/*
 * Runs the login request off the main thread. It posts the prepared query and copies the message,
 * token, device id and project flag from the XML reply into the Login passed in. That same object
 * then goes to the callback on the main thread in onPostExecute.
 */
package technology.dubaileading.maccess;

import android.content.Context;
import android.os.AsyncTask;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import technology.dubaileading.maccess.model.Login;
import technology.dubaileading.maccess.utils.ServiceUtils;

/**
 * Posts the login query and fills the Login from the portal's reply; a failed request gives a
 * Login without a message.
 */
class AsyncLogin extends AsyncTask<MyLoginParams, Void, Login> {
    Callback callback;
    Context context;

    AsyncLogin(Callback callback, Context context) {
        this.callback = callback;
        this.context = context;
    }

    @Override
    protected Login doInBackground(MyLoginParams... params) {
        // The caller's Login is filled in place and returned, so any field the reply lacks keeps
        // the value it already had.
        Login login = params[0].login;
        try {
            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            parser.setInput(ServiceUtils.postQuery(params[0].url, params[0].query), null);
            for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
                if (eventType != XmlPullParser.START_TAG) {
                    continue;
                }
                if (parser.getName().equals("message")) {
                    login.msg = parser.nextText();
                } else if (parser.getName().equals("token")) {
                    login.token = parser.nextText();
                } else if (parser.getName().equals("deviceid")) {
                    login.deviceid = parser.nextText();
                } else if (parser.getName().equals("isproject")) {
                    // Only the exact text 1 sets the flag; 0, an empty element or true all give
                    // false.
                    login.isproject = parser.nextText().equals("1");
                }
            }
        } catch (Exception e) {
            // Fields parsed before the error stay set; clearing msg is the only mark of the
            // failure.
            login.msg = null;
        }
        return login;
    }

    @Override
    protected void onPostExecute(Login login) {
        callback.run(login);
    }
}
