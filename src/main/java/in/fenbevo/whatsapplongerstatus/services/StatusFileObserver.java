package in.fenbevo.whatsapplongerstatus.services;

import android.os.FileObserver;

/**
 * Watches the status folder; a file created or moved in posts the service's notification.
 */
public class StatusFileObserver extends FileObserver {

    private final ObserverService service;

    public StatusFileObserver(ObserverService service, String path) {
        // Only new arrivals count; edits or deletions in the folder post nothing.
        super(path, FileObserver.CREATE | FileObserver.MOVED_TO);
        this.service = service;
    }

    /**
     * Runs on the observer's own thread, not the UI thread.
     */
    @Override
    public void onEvent(int event, String path) {
        // A null path carries no file name, so it posts nothing.
        if (path != null) {
            service.showNotification();
        }
    }
}
