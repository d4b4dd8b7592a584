package in.fenbevo.whatsapplongerstatus.activities;

import in.fenbevo.whatsapplongerstatus.R;

import yuku.ambilwarna.AmbilWarnaDialog;

/**
 * The colour picker's answer: the picked colour becomes the audio status screen's background.
 */
public class ColorSelectListener implements AmbilWarnaDialog.OnAmbilWarnaListener {
    private final AudioStatusActivity activity;

    public ColorSelectListener(AudioStatusActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onOk(AmbilWarnaDialog dialog, int color) {
        // Set on the view only; nothing here keeps it once the screen is remade.
        this.activity.findViewById(R.id.audio_root).setBackgroundColor(color);
    }

    @Override
    public void onCancel(AmbilWarnaDialog dialog) {
        // cancelled: the screen keeps its colour
    }
}
