/*
 * Shows a dialog for picking a split time in seconds on a seek bar. The value is loaded from
 * private shared preferences, moved in steps of five and echoed on a label. Saving writes it back,
 * tells the listener and hides the dialog.
 */
package app.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.c_2;
import androidx.appcompat.widget.AppCompatSeekBar;

import java.util.Locale;

import app.R;
import app.listener.SplitTimeListener;

public class SplitTimeDialog extends c_2 {
    private Context context;
    private Button saveButton;
    private AppCompatSeekBar seekBar;
    private TextView label;
    /**
     * Holds the current choice in seconds; user moves keep it a multiple of five.
     */
    private int splitTime;

    private  SplitTimeListener listener;

    public SplitTimeDialog(Context context,SplitTimeListener listener) {
        super(context);
        this.context = context;
        this.listener = listener;
    }

    private void saveSplitTime(View view) {
        SharedPreferences.Editor editor = context.getSharedPreferences("in.fenbevo.whatsapplongerstatus", Context.MODE_PRIVATE).edit();
        // apply updates the in-memory preferences at once and writes them to disk in the
        // background.
        editor.putInt("split_time", splitTime).apply();
        listener.onSplitTimeSet(splitTime);
        // hide keeps the dialog and its views, so it can be shown again.
        hide();
    }

    private void initSeekBar() {
        SharedPreferences preferences = context.getSharedPreferences("in.fenbevo.whatsapplongerstatus", Context.MODE_PRIVATE);
        // The default of 60 seconds maps to progress 12.
        splitTime = preferences.getInt("split_time", 60);

        updateLabel();
        // each seek bar step is 5 seconds
        seekBar.setProgress(splitTime / 5);
        seekBar.setMax(18); // 18 * 5
        // With a minimum of 1, the bar spans 5 to 90 seconds.
        seekBar.setMin(1);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress set by code is ignored; only user moves change splitTime.
                if (fromUser) {
                    if (progress < 1) {
                        Toast.makeText(context, "Please enter number greater than 4", Toast.LENGTH_SHORT).show();
                    }
                    // Progress 7 gives 35 seconds.
                    splitTime = progress*5;
                    updateLabel();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    private void updateLabel() {
        // With 60, the label reads the split-time string, a colon, 60 and then the seconds string,
        // with the number formatted for the default locale.
        String text = String.format(Locale.getDefault(),
                "%s: %d %s",
                context.getString(R.string.spliTime),
                splitTime,
                context.getString(R.string.seconds));
        label.setText(text);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.split_time_dialog);

        seekBar = findViewById(R.id.set_split_time_seekBar);
        label = findViewById(R.id.set_split_time_label);
        saveButton = findViewById(R.id.save_split_time_button);

        // Runs after the findViewById calls because it uses the seek bar and the label.
        initSeekBar();
        saveButton.setOnClickListener(this::saveSplitTime);
    }
}
