/*
 * Shows the lyrics passed in the LYRICS extra and publishes the screen's play/pause button through
 * a static field, so code outside the activity can change its icon.
 */
package com.evvotia.mymusic.poprussia.russiamusic.simge;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ImageButton;
import android.widget.TextView;

/**
 * The player screen that the notification opens; PlayerService.pauseTrack sets its play/pause icon.
 */
public class PreviewActivity extends Activity {

    /**
     * Static and reassigned on every onCreate, so it points at the newest screen's button, and it
     * stays null until one screen is created.
     */
    public static ImageButton playPauseButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview);
        playPauseButton = (ImageButton) findViewById(R.id.play_pause);
        ((TextView) findViewById(R.id.lyrics)).setText(getIntent().getStringExtra("LYRICS"));
    }
}
