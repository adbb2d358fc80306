package ru.pelraro.mrgservice;

import android.app.Activity;
import android.content.Context;

/**
 * The SDK's entry point: the game starts it with its activity and the SDK server's address.
 */
public class MRGService {
    private static MRGService self;

    private Activity currentActivity;
    private Context appContext;
    private String serverAddress;

    public static synchronized MRGService instance() {
        if (self == null) {
            self = new MRGService();
        }

        return self;
    }

    /**
     * Keeps the activity, the app context and the server address, then creates the billing
     * client and connects it.
     */
    public void start(Activity activity, String serverAddress) {
        MRGSLog.function(true);
        this.currentActivity = activity;
        this.appContext = activity.getApplicationContext();
        this.serverAddress = serverAddress;
        MRGSGoogleBillingV2.instance().init(appContext);
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    Context getAppContext() {
        return appContext;
    }

    String getServerAddress() {
        return serverAddress;
    }
}
