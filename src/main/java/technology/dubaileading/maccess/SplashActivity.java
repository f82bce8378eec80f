/*
 * Shows a splash screen for three seconds while preparing the app. A background thread saves the
 * server host under "IP" and probes it over HTTPS. The local database is either updated once or
 * created on another thread, and then HomeActivity is opened. isServerReachable writes the same
 * fixed host on every path, so "IP" holds it whatever the probe returns, and onCreate does not use
 * the returned boolean.
 */
package technology.dubaileading.maccess;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import technology.dubaileading.maccess.utils.DataBaseHelper;

public class SplashActivity extends Activity {

    /**
     * Splash delay in milliseconds.
     */
    private static final int SPLASH_TIME_OUT=3000;

    /**
     * Returns true only when a network is connected and the HTTPS request answers HTTP 200. Any
     * other code, any exception or no active network returns false. It performs network I/O, so it
     * must not run on the main thread.
     */
    public static boolean isServerReachable(Context context) {

        ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = sharedPreferences.edit();
        // Written before the connectivity check so "IP" is set even without a network.
        editor.putString("IP", "portal.example");
        editor.commit();

        if (activeNetwork != null && activeNetwork.isConnected()) {

            try {
                URL url = new URL("https://portal.example");
                HttpURLConnection urlc = (HttpURLConnection) url.openConnection();
                // getResponseCode sends the request and blocks until a status arrives or an
                // exception is thrown.
                int responseCode = urlc.getResponseCode();
                urlc.disconnect();

                if(responseCode == HttpURLConnection.HTTP_OK){
                    editor.putString("IP", "portal.example");
                    editor.commit();
                    return true;
                }else {
                    editor.putString("IP", "portal.example");
                    editor.commit();
                    return false;
                }

            } catch (MalformedURLException e1) {
                editor.putString("IP", "portal.example");
                editor.commit();
                return false;
            }catch (IOException e) {
                editor.putString("IP", "portal.example");
                editor.commit();
                return false;
            }catch (Exception e) {
                editor.putString("IP", "portal.example");
                editor.commit();
                return false;
            }
        }
        editor.putString("IP", "portal.example");
        editor.commit();
        return false;
    }


    @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_splash);

            // This thread is not awaited, so HomeActivity may open before the probe finishes.
            new Thread(new Runnable() {
                public void run() {
                    isServerReachable(getApplicationContext());
                }
            }).start();

        final DataBaseHelper myDbHelper = DataBaseHelper.getInstance(getApplicationContext());

            // An existing database gets update_access_table once, with the DBUPDATED1 flag
            // stopping later runs.
            if(myDbHelper != null && myDbHelper.checkDataBase()) {

                Log.i("DATABASE", "DB Already available, no need to copy");
                SharedPreferences sharedPreferences= PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                boolean db_updated1=sharedPreferences.getBoolean("DBUPDATED1", false);
                if(false==db_updated1) {
                    myDbHelper.update_access_table();
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putBoolean("DBUPDATED1",true);
                    editor.commit();
                }
            }else {
                // Creating the database runs off the main thread and is not awaited, so the
                // three-second timer can fire before it completes.
                Thread thread = new Thread(new Runnable() {

                    @Override
                    public void run() {
                        loaddb(myDbHelper);

                    }
                });
                thread.start();
            }

            // Posted to the main thread's looper. finish removes the splash screen so Back does
            // not return to it.
            new Handler().postDelayed(new Runnable(){
                @Override
                public void run() {
                    Intent intent = new Intent();
                    intent.setClass(getApplicationContext(), HomeActivity.class);
                    startActivity(intent);
                    SplashActivity.this.finish();
                }
            }, SPLASH_TIME_OUT);
        }

    /**
     * An IOException becomes an Error; thrown on this worker thread, it is uncaught and ends the
     * app.
     */
    private void loaddb(DataBaseHelper myDbHelper){

        try {

            myDbHelper.createDataBase();
        } catch (IOException ioe) {

            throw new Error("Unable to create database");

        }
    }

}
