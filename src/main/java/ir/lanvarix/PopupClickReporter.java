/*
 * Holds one report URL and the task that fetches it, so the call can be handed on as a Runnable;
 * the listener constructor uses that listener's task.
 */
package ir.lanvarix;

// Sends a click report to the ad server, through the task's GET.
class PopupClickReporter implements Runnable {
    private final PopupTask task;
    private final String url;

    PopupClickReporter(PopupClickListener listener, String url) {
        this(listener.task, url);
    }

    PopupClickReporter(PopupTask task, String url) {
        this.task = task;
        this.url = url;
    }

    public void run() {
        task.fetchUrl(url);
    }
}
