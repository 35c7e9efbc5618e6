/*
 * The launcher screen: the energy background fills it and the looping video lies on top, so the
 * background shows through until the video draws. The activity's lifecycle is handed on to the
 * video view, which pauses, resumes and releases its players.
 */
package com.quaravel.unitv;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

public class MainActivity extends Activity {

  private LoopingVideoBackgroundView video;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    FrameLayout raiz = new FrameLayout(this);
    raiz.addView(new EnergyBackgroundView(this));
    // Added second, so the video draws above the energy background.
    video = new LoopingVideoBackgroundView(this);
    raiz.addView(video);
    setContentView(raiz);
  }

  @Override
  protected void onResume() {
    super.onResume();
    video.resumePlayback();
  }

  @Override
  protected void onPause() {
    video.pausePlayback();
    super.onPause();
  }

  @Override
  protected void onDestroy() {
    video.releasePlayback();
    super.onDestroy();
  }
}
