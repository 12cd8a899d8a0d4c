/*
 * Handles the popup's positive button. Unless PopupTask.openDeveloper has already opened a
 * developer page, it builds a store or web URI for the target and starts an activity for it. It
 * then reports the click on a background thread. A click for the app's own package also sets
 * "showStartUp" to false, which PopupTask.doInBackground checks before it shows that popup again.
 */
package ir.lanvarix;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import ir.crypto.StringCipher;

class PopupClickListener implements DialogInterface.OnClickListener {
    private final String targetpackage;
    final PopupTask task;

    PopupClickListener(PopupTask task, String targetPackage) {
        this.task = task;
        targetpackage = targetPackage;
    }

    public void onClick(DialogInterface dialog, int which) {
        // openDeveloper returns false only for values starting with "http" or "com.", so only
        // those reach this path. Any other non-empty value has already launched a developer page.
        if (!task.openDeveloper(targetpackage)) {
            Uri packageUri;
            if (targetpackage.startsWith("http:") || targetpackage.startsWith("https:"))
                packageUri = Uri.parse(targetpackage);
            else if (task.isBazaarInstalled(task.context))
                packageUri = Uri.parse("bazaar://details?id=" + targetpackage);
            else
                packageUri = Uri.parse("http://cafebazaar.ir/app/" + targetpackage);
            Intent myIntent = null;
            // For the app's own package, ACTION_EDIT is used when Bazaar is present and
            // ACTION_VIEW otherwise. The preference write below stops later popups that promote
            // this same app.
            if (targetpackage.equals(task.context.getPackageName())) {
                if (task.isBazaarInstalled(task.context)) {
                    myIntent = new Intent(Intent.ACTION_EDIT, packageUri);
                } else {
                    myIntent = new Intent(Intent.ACTION_VIEW, packageUri);
                }
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(task.context);
                preferences.edit().putBoolean("showStartUp", false).commit();
            } else {
                if (task.isBazaarInstalled(task.context)) {
                    if (task.autoInstall)
                        myIntent = new Intent(Intent.ACTION_INSERT, packageUri);
                    else
                        myIntent = new Intent(Intent.ACTION_VIEW, packageUri);
                }
                else
                    myIntent = new Intent(Intent.ACTION_VIEW, packageUri);


            }
            task.context.startActivity(myIntent);
            String url = "Q3o0GLahFP87rXq/bNQppzly4LnzIs9ljYOVA364mXwO6yMA/mL8UceUTCTj6elE";
            try {
                url = new StringCipher("scvb324rgdbf").decrypt(url);
            } catch (Exception e) {

            }
            new Thread(new PopupClickReporter(this, url + task.buildRequestUrl() + "&popupid=" + task.popupId)).start();
        }


    }

}
