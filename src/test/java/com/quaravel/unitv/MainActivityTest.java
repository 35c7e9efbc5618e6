/*
 * Builds MainActivity through setup and checks that its root holds exactly two views: the energy
 * background first and the looping video second, so the video draws above it.
 */
package com.quaravel.unitv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.ViewGroup;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  @Test
  public void startShowsTheEnergyBackgroundUnderTheVideo() {
    Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    ViewGroup content = activity.findViewById(android.R.id.content);
    // The layout root is the first child of the content frame that setContentView fills.
    ViewGroup raiz = (ViewGroup) content.getChildAt(0);

    assertEquals(2, raiz.getChildCount());
    assertTrue(raiz.getChildAt(0) instanceof EnergyBackgroundView);
    assertTrue(raiz.getChildAt(1) instanceof LoopingVideoBackgroundView);
  }
}
