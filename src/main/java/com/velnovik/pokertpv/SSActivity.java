/*
 * Defines an activity that only inflates a fullscreen layout on creation and has no other logic.
 */
package com.velnovik.pokertpv;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class SSActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_native_land_video_fullscreen_playing);
    }
}
