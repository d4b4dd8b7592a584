package startup;

import android.app.Application;
import android.content.Intent;

import in.fenbevo.whatsapplongerstatus.services.ObserverService;

/**
 * App start-up: starts the service that watches the status folder.
 */
public class AppInitializer {

    public static void init(Application application) {
        // Starting a service that is already running only delivers it another start command.
        application.startService(new Intent(application, ObserverService.class));
    }
}
