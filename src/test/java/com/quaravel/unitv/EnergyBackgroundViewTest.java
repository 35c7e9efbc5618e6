/*
 * Checks, with native graphics so that drawing yields real pixels, that the energy background
 * paints its image and keeps animating. The test draws the view once, confirms the first frame is
 * queued on the main looper 32 ms ahead, runs the looper past that time, and expects the redrawn
 * pixels to differ.
 */
package com.quaravel.unitv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EnergyBackgroundViewTest {

  /** The solid colour of the placeholder unitv_fundo_energia.png. */
  private static final int COR_DA_IMAGEM = Color.rgb(40, 22, 63);

  @Test
  public void drawsTheImageAndKeepsTheGlowsMoving() {
    // setup() takes the activity through create, start and resume, so the view is laid out with a
    // real size, which desenhar needs.
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    ViewGroup content = activity.findViewById(android.R.id.content);
    View energia = ((ViewGroup) content.getChildAt(0)).getChildAt(0);

    Bitmap antes = desenhar(energia);
    // The top right corner lies away from all four tracks.
    int x = energia.getWidth() * 92 / 100;
    int y = energia.getHeight() * 8 / 100;
    // The exact colour holds only where no glow covers the image.
    assertEquals(COR_DA_IMAGEM, antes.getPixel(x, y));

    Duration proximoQuadro = shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime();
    // The earliest queued main-looper task must fall exactly 32 ms from now, which pins the frame
    // delay.
    assertEquals(SystemClock.uptimeMillis() + 32, proximoQuadro.toMillis());

    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(32));
    // Running that frame must change at least one pixel.
    assertFalse(antes.sameAs(desenhar(energia)));
  }

  /**
   * createBitmap rejects a zero width or height, so call this only after layout.
   */
  private static Bitmap desenhar(View view) {
    Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
    view.draw(new Canvas(bitmap));
    return bitmap;
  }
}
