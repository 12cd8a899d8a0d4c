/*
 * Shows a loaded ad in a plain Dialog once the load reports "OK". The inherited packageName and
 * popupId are copied into targetPackage and wallId, and a TextView with the ad's text gets a
 * WallClickListener that holds this wall.
 */
package ir.lanvarix;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

// Loads an ad as PopupTask does and shows it as a wall: a dialog whose view opens the ad's target when tapped.
public class MyWall extends PopupTask {
    String targetPackage;
    String wallId;
    Dialog dialog;

    public MyWall(Context context) {
        super(context);
    }

    @Override
    protected void onPostExecute(String result) {
        // Any other result shows nothing and leaves dialog as it was.
        if ("OK".equals(result)) {
            targetPackage = packageName;
            wallId = popupId;
            TextView view = new TextView(context);
            view.setText(text);
            view.setOnClickListener(new WallClickListener(this));
            dialog = new Dialog(context);
            dialog.setTitle(title);
            dialog.setContentView(view);
            dialog.show();
        }
    }
}
