package base;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import util.SplitterInitializer;

/**
 * Base of the main screen: the stored theme, the context and the app's preferences.
 */
public class AppBaseActivity extends AppCompatActivity {

    protected Context context;
    protected SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        context = this;
        // The same prefs file the purchase screen writes "msg_val" to.
        prefs = getSharedPreferences("in.fenbevo.whatsapplongerstatus", MODE_PRIVATE);
        // Kept before super.onCreate, so it acts on the window before AppCompat's own setup runs.
        SplitterInitializer.configureWindow(this);
        super.onCreate(savedInstanceState);
    }
}
