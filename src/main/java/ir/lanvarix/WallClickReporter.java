/*
 * Reports a wall click through the listener's wall, which is itself the task.
 */
package ir.lanvarix;

class WallClickReporter extends PopupClickReporter {
    WallClickReporter(WallClickListener listener, String url) {
        super(listener.wall, url);
    }
}
