/*
 * Fetches a popup description from a remote endpoint in the background and shows it as a
 * non-cancelable dialog whose positive button goes to PopupClickListener. The constructor calls
 * execute. doInBackground then requests fetchUrl with buildRequestUrl's query, parses the reply
 * into the shared fields, waits the given delay, and returns "OK" only when the popup should
 * appear. onPostExecute then shows the dialog on the UI thread. PopupClickListener reads context,
 * autoInstall and popupId from this task and calls its helper methods.
 */
package ir.lanvarix;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.provider.Settings;

import ir.crypto.StringCipher;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

public class PopupTask extends AsyncTask<String, Void, String> {
    Context context;


    String title;
    String text;
    String positiveLabel;
    String negativeLabel;
    String packageName;
    boolean autoInstall = false;
    String popupId;


    public PopupTask(Context context) {
        this.context = context;
        // Each new instance sends one request. An AsyncTask can run only once, so every popup
        // needs a fresh instance.
        this.execute(new String[]{""});
    }


    private void showDialog(String title, String text, String positiveLabel, String negativeLabel, String packageName) {
        try {
            new AlertDialog.Builder(context)
                    .setMessage(text)
                    .setTitle(title)
                    .setCancelable(false)
                    .setPositiveButton(positiveLabel, new PopupClickListener(this, packageName))
                    .setNegativeButton(negativeLabel, null)
                    .show();


        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    boolean isBazaarInstalled(Context context) {
        boolean isInstalled = false;
        boolean isOkay = false;
        try {
            // getPackageInfo throws when the package is absent, and the empty catch turns that
            // into false. A package that is present but has versionCode 0 also counts as not
            // installed.
            if (context.getPackageManager().getPackageInfo("com.farsitel.bazaar", 0).versionCode != 0) {
                isOkay = true;
            }
            isInstalled = isOkay;
        } catch (Exception e) {

        }

        return isInstalled;
    }


    // Returns false only for URLs and package names; anything else is treated as a developer id.
    boolean openDeveloper(String targetPackage) {
        boolean toreturn = true;
        // Example: "com.example.app" and "http..." return false. "" returns true without opening
        // anything, so the caller does nothing. "12345" opens that developer's page and returns
        // true.
        if (targetPackage.startsWith("http") || targetPackage.startsWith("com.")) {
            toreturn = false;
        } else if (targetPackage.equals("")) {


        } else {
            try {
                if (isBazaarInstalled(context)) {

                    Intent devPageIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("bazaar://collection?slug=by_author&aid=" + targetPackage));
                    context.startActivity(devPageIntent);
                } else {
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://cafebazaar.ir/developer/" + targetPackage)));
                }
            } catch (Exception e) {
            }
        }


        return toreturn;
    }

    String fetchUrl(String url) {
        String str;
        try {
            str = "";
            URL link = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) link.openConnection();
            conn.setRequestMethod("GET");
            conn.setReadTimeout(10000);

            conn.connect();
            int response = conn.getResponseCode();
            // A non-200 status or any exception yields "", which doInBackground treats as no
            // popup.
            if (response == HttpURLConnection.HTTP_OK) {
                InputStream is = conn.getInputStream();
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[1000];
                int count;
                try {
                    while ((count = is.read(buffer)) != -1) {


                        bytes.write(buffer, 0, count);
                    }
                } finally {
                    conn.disconnect();
                    is.close();
                }
                str = bytes.toString("UTF-8");
            } else {
                conn.disconnect();
                return "";
            }
            str = str.trim();
        } catch (Exception e) {
            return "";
        }
        return str;
    }


    public String buildRequestUrl() {

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String myUid = preferences.getString("MY_UUID", "");
        if (myUid.equals(""))
            preferences.edit().putString("MY_UUID", UUID.randomUUID().toString()).commit();
        int popupid = preferences.getInt("MY_PopupId", 0);
        String ret = "";
        try {
            String query = "?package=" + context.getPackageName();
            // If getPackageInfo fails, the whole query is dropped and "" is returned.
            query += "&version=" + context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            query += "&myversion=1";//version of myad
            query += "&androidid=" + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            query += "&uuid=" + preferences.getString("MY_UUID", "");
            query += "&popupId=" + popupid;
            ret = query;
        } catch (Exception e) {
        }

        return ret;

    }

    @Override
    protected String doInBackground(String... params) {
        String toreturn = null;

        String url = "Q3o0GLahFP87rXq/bNQppzly4LnzIs9ljYOVA364mXwos1rgfdPi66QzU9AMERF4";
        try {
            url = new StringCipher("scvb324rgdbf").decrypt(url);
        } catch (Exception e) {

        }
        try {
            String requestResult = fetchUrl(url + buildRequestUrl());
            // A reply starting with "1" carries tagged values. Each value is the text between the
            // end of the opening tag and the start of the closing tag; "<id>" has 4 characters, so
            // +4 skips it. A missing tag makes indexOf return -1 and substring throw, which the
            // catch logs, leaving toreturn null.
            if (requestResult.startsWith("1")) {
                popupId = requestResult.substring(requestResult.indexOf("<id>") + 4, requestResult.indexOf("</id>"));
                title = requestResult.substring(requestResult.indexOf("<title>") + 7, requestResult.indexOf("</title>"));
                text = requestResult.substring(requestResult.indexOf("<text>") + 6, requestResult.indexOf("</text>"));
                packageName = requestResult.substring(requestResult.indexOf("<pn>") + 4, requestResult.indexOf("</pn>"));
                final int duration = Integer.valueOf(requestResult.substring(requestResult.indexOf("<duration>") + 10, requestResult.indexOf("</duration>")));
                positiveLabel = requestResult.substring(requestResult.indexOf("<positive_>") + 11, requestResult.indexOf("</positive_>"));
                negativeLabel = requestResult.substring(requestResult.indexOf("<negative_>") + 11, requestResult.indexOf("</negative_>"));
                autoInstall = requestResult.substring(requestResult.indexOf("<AutoInstall>") + 13, requestResult.indexOf("</AutoInstall>")).equals("1");
                // duration is in seconds, so 5 gives a 5000 ms sleep on the background thread
                // before the MY_PopupId counter is incremented.
                Thread.sleep(duration * 1000);///converting seconds to millisecond
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                int popupid = preferences.getInt("MY_PopupId", 0);
                popupid = popupid + 1;
                preferences.edit().putInt("MY_PopupId", popupid).commit();
                // A popup for this app itself is shown only while "showStartUp" is true.
                if (packageName.equals(context.getPackageName())) {
                    if (preferences.getBoolean("showStartUp", true)) {
                        toreturn = "OK";
                    }
                } else {
                    toreturn = "OK";
                }

            } else if (requestResult.startsWith("0")) {

            } else if (requestResult.equals("")) {

            }


        } catch (Exception e) {
            e.printStackTrace();

        }
        return toreturn;
    }


    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        // A null result means no popup: the reply was "0" or empty, parsing failed, or
        // self-promotion was suppressed.
        if (result != null) {
            try {
                if (result.equals("OK")) {
                    showDialog(title, text, positiveLabel, negativeLabel, packageName);
                }
            } catch (Exception e) {

            }
        }
    }

}
