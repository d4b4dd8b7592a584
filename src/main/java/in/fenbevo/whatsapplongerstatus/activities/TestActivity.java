/*
 * Runs an FFmpeg command typed into a text field through FFmpegKit and reports whether it
 * succeeded, was cancelled or failed, using a log entry and a toast. On failure, the session's
 * full output is also shown in a scrolling text view. onCreate must run before runCommand, because
 * runCommand reads the views that onCreate looks up.
 */
package in.fenbevo.whatsapplongerstatus.activities;

import android.os.Bundle;
import android.os.Environment;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.arthenica.ffmpegkit.FFmpegKit;
import com.arthenica.ffmpegkit.ReturnCode;

import in.fenbevo.whatsapplongerstatus.R;

public class TestActivity extends AppCompatActivity {

    private EditText commandInput;
    private TextView outputView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test);

        commandInput = findViewById(R.id.et_command);

        outputView = findViewById(R.id.tv_output);
        // Without this movement method a plain TextView cannot scroll, so long ffmpeg output would
        // be cut off at the view's height.
        outputView.setMovementMethod(new ScrollingMovementMethod());

        // Prefills the field with the external storage root path, so a command can be typed around
        // absolute file paths.
        commandInput.setText(Environment.getExternalStorageDirectory().toString());
    }

    public void runCommand(View view) {

        // The whole field is passed as a single command string, and FFmpegKit splits it into
        // arguments itself.
        String ffmpegCommand = commandInput.getText().toString();

        // ffmpeg runs on its own thread, so the UI stays responsive; its result is shown back on
        // the UI thread.
        FFmpegKit.executeAsync(ffmpegCommand, session -> runOnUiThread(() -> {
            // Any exception thrown while reporting the result is logged here, so it cannot escape
            // the UI-thread runnable.
            try{
                ReturnCode returnCode = session.getReturnCode();

                if (ReturnCode.isSuccess(returnCode)) {

                    // SUCCESS
                    Log.i("FFmpegKit", "Command execution completed successfully.");
                    Toast.makeText(TestActivity.this, "Command execution completed successfully.", Toast.LENGTH_SHORT).show();

                } else if (ReturnCode.isCancel(returnCode)) {

                    // CANCEL
                    Log.i("FFmpegKit", "Command execution cancelled by user.");
                    Toast.makeText(TestActivity.this, "Command execution cancelled by user.", Toast.LENGTH_SHORT).show();

                } else {

                    // FAILURE
                    Log.i("FFmpegKit", String.format("Command execution failed with rc=%s and the output below.", returnCode));
                    Log.d("FFmpegKit", session.getOutput());

                    Toast.makeText(TestActivity.this, "Command execution failed ", Toast.LENGTH_SHORT).show();
                    // Only this failure branch writes to the output view, so after a success or a
                    // cancel the view keeps whatever it showed before.
                    outputView.setText(session.getOutput());

                }
            }catch (Exception ex){

                Log.e("FFmpegKit", "Error executing FFmpeg");
                ex.printStackTrace();

            }
        }));



    }

}
