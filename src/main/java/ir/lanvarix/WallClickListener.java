/*
 * Handles a click on the wall the same way PopupClickListener handles the popup button. Unless
 * openDeveloper has already used the target, it opens a Bazaar or web URI for it, using
 * ACTION_INSERT only when both Bazaar and autoInstall are true. It then reports the click, with
 * the wall id, on a new thread.
 */
package ir.lanvarix;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import ir.crypto.StringCipher;

class WallClickListener implements View.OnClickListener {
    final MyWall wall;

    WallClickListener(MyWall wall) {
        this.wall = wall;
    }

    public void onClick(View v) {
        if (!wall.openDeveloper(wall.targetPackage)) {
            Uri packageUri;

            if (wall.targetPackage.startsWith("http:") || wall.targetPackage.startsWith("https:"))
                packageUri = Uri.parse(wall.targetPackage);
            else if (wall.isBazaarInstalled(wall.context))
                packageUri = Uri.parse("bazaar://details?id=" + wall.targetPackage);
            else
                packageUri = Uri.parse("http://cafebazaar.ir/app/" + wall.targetPackage);

            Intent myIntent = null;
            if (wall.isBazaarInstalled(wall.context)) {
                if (wall.autoInstall) {
                    myIntent = new Intent(Intent.ACTION_INSERT, packageUri);

                } else
                    myIntent = new Intent(Intent.ACTION_VIEW, packageUri);
            } else
                myIntent = new Intent(Intent.ACTION_VIEW, packageUri);


            wall.context.startActivity(myIntent);
            String url = "Q3o0GLahFP87rXq/bNQppzly4LnzIs9ljYOVA364mXwO6yMA/mL8UceUTCTj6elE";
            try {
                url = new StringCipher("scvb324rgdbf").decrypt(url);
            } catch (Exception ec) {

            }
            new Thread(new WallClickReporter(this, url + wall.buildRequestUrl() + "&wallid=" + wall.wallId)).start();
        }
        // The dialog is dismissed on every click, including when a developer page was opened
        // instead.
        wall.dialog.dismiss();
    }
}
