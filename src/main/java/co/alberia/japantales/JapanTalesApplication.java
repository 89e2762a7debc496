package co.alberia.japantales;

import android.app.Application;

/**
 * Hands the application context to the helpers that are called without one.
 */
public class JapanTalesApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        ConnectivityUtil.init(this);
    }
}
