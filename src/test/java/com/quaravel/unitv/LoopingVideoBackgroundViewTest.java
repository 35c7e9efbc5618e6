/*
 * Drives the looping video view through Robolectric's ShadowMediaPlayer. A create listener records
 * every player. The test hands each TextureView a surface by hand. Media info or an exception
 * registered for the raw loop video decides how long preparing takes, or whether setting the
 * source fails. The tests check that each layer gets its own muted, looping, started player, that
 * the lower layer covers and the upper one fits, that pause and resume reach both players even
 * while they prepare, that each release path ends the right players, and that a failing source
 * leaves the activity running.
 */
package com.quaravel.unitv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowMediaPlayer.State.END;
import static org.robolectric.shadows.ShadowMediaPlayer.State.PAUSED;
import static org.robolectric.shadows.ShadowMediaPlayer.State.PREPARED;
import static org.robolectric.shadows.ShadowMediaPlayer.State.STARTED;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.Gravity;
import android.view.TextureView;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LoopingVideoBackgroundViewTest {

  /**
   * Players in creation order; assertEstados reads the last two as the lower layer's, then the
   * upper one's.
   */
  private final List<MediaPlayer> players = new ArrayList<>();
  private DataSource video;
  private ActivityController<MainActivity> controller;
  private LoopingVideoBackgroundView view;
  private TextureView fundo;
  private TextureView principal;

  @Before
  public void iniciar() {
    // The shadow keys media info and exceptions by DataSource, so everything is registered against
    // this resource URI.
    Uri uri = Uri.parse("android.resource://" + RuntimeEnvironment.getApplication().getPackageName()
        + "/" + R.raw.unitv_fundo_loop);
    video = DataSource.toDataSource(RuntimeEnvironment.getApplication(), uri);
    // Registered before the activity is built, so players made during setup are recorded too.
    ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    ViewGroup content = controller.get().findViewById(android.R.id.content);
    // Child 1 of the root is the video view; inside it, child 0 is the lower layer and child 1 the
    // upper.
    view = (LoopingVideoBackgroundView) ((ViewGroup) content.getChildAt(0)).getChildAt(1);
    fundo = (TextureView) view.getChildAt(0);
    principal = (TextureView) view.getChildAt(1);
  }

  @Test
  public void playsBothLayersMutedAndLoopingCoveredAndFitted() {
    // Duration 1000 ms and a preparation delay of 0, so preparing finishes on the next idle.
    ShadowMediaPlayer.addMediaInfo(video, new MediaInfo(1000, 0));
    disponibilizarAmbas();
    shadowOf(Looper.getMainLooper()).idle();

    assertEquals(2, players.size());
    assertNotSame(players.get(0), players.get(1));
    for (MediaPlayer player : players) {
      assertEquals(STARTED, shadowOf(player).getState());
      assertTrue(player.isLooping());
      assertEquals(0f, shadowOf(player).getLeftVolume(), 0f);
      assertEquals(0f, shadowOf(player).getRightVolume(), 0f);
    }

    // Reads the size listener set on the upper layer's player by reflection and fires a 1920 by
    // 1080 frame, as a real player would.
    MediaPlayer.OnVideoSizeChangedListener tamanho =
        ReflectionHelpers.getField(players.get(1), "mOnVideoSizeChangedListener");
    tamanho.onVideoSizeChanged(players.get(1), 1920, 1080);

    int w = view.getWidth();
    int h = view.getHeight();
    RectF capa = new RectF(0, 0, w, h);
    // Maps the view's bounds through the lower layer's transform. The result must cover the view,
    // be centred, and keep a 16:9 shape. For a 480 by 800 view that is 1422 by 800, starting at
    // about -471.
    fundo.getTransform(new Matrix()).mapRect(capa);
    assertTrue(capa.left <= 0 && capa.top <= 0 && capa.right >= w && capa.bottom >= h);
    assertEquals(w, capa.left + capa.right, 0.01f);
    assertEquals(h, capa.top + capa.bottom, 0.01f);
    assertEquals(1920f / 1080f, capa.width() / capa.height(), 0.001f);

    // The smaller ratio shows the whole frame. For 480 by 800 this is min(0.25, 0.74) = 0.25,
    // giving 480 by 270, centred.
    float escala = Math.min(w / 1920f, h / 1080f);
    FrameLayout.LayoutParams ajuste = (FrameLayout.LayoutParams) principal.getLayoutParams();
    assertEquals(Math.round(1920 * escala), ajuste.width);
    assertEquals(Math.round(1080 * escala), ajuste.height);
    assertEquals(Gravity.CENTER, ajuste.gravity);
  }

  @Test
  public void pausesAndResumesBothPlayersEvenWhilePreparing() {
    // A 500 ms preparation delay makes the pause land while both players are still preparing.
    ShadowMediaPlayer.addMediaInfo(video, new MediaInfo(1000, 500));
    disponibilizarAmbas();
    controller.pause();
    // Preparing ends during the pause, so both players must wait at PREPARED rather than start.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    assertEstados(PREPARED, PREPARED);

    controller.resume();
    assertEstados(STARTED, STARTED);
    controller.pause();
    assertEstados(PAUSED, PAUSED);
    controller.resume();
    assertEstados(STARTED, STARTED);
  }

  @Test
  public void releasesEachLayerAloneAllOnReleaseAndBothOnDestroy() {
    ShadowMediaPlayer.addMediaInfo(video, new MediaInfo(1000, 0));
    disponibilizarAmbas();
    shadowOf(Looper.getMainLooper()).idle();

    // Destroying only the lower surface ends that layer's player; the upper one keeps playing.
    fundo.getSurfaceTextureListener().onSurfaceTextureDestroyed(new SurfaceTexture(0));
    assertEstados(END, STARTED);

    view.releasePlayback();
    assertEstados(END, END);
    // New surfaces after a release create two fresh players, which prepare but start only on
    // resumePlayback.
    disponibilizarAmbas();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(4, players.size());
    assertEstados(PREPARED, PREPARED);

    view.resumePlayback();
    assertEstados(STARTED, STARTED);
    controller.pause().stop().destroy();
    assertEstados(END, END);
  }

  @Test
  public void aFailingDataSourceLeavesNoPlayerAndTheActivityRunsOn() {
    // Makes setting this source throw an IOException.
    ShadowMediaPlayer.addException(video, new IOException("unreadable"));
    disponibilizarAmbas();
    shadowOf(Looper.getMainLooper()).idle();

    // Both players are still created, both must end up released, and the full lifecycle must then
    // run without throwing.
    assertEquals(2, players.size());
    assertEstados(END, END);
    controller.pause().resume().pause().stop().destroy();
  }

  /** Does the device's part: Robolectric gives no TextureView a surface. */
  private void disponibilizarAmbas() {
    // The lower layer first, so its player is created first.
    for (TextureView camada : new TextureView[] {fundo, principal}) {
      camada.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 1, 1);
    }
  }

  /** Checks the two newest players, the lower layer's first. */
  private void assertEstados(ShadowMediaPlayer.State fundoEsperado, ShadowMediaPlayer.State principalEsperado) {
    // Needs at least two recorded players.
    int n = players.size();
    assertEquals(fundoEsperado, shadowOf(players.get(n - 2)).getState());
    assertEquals(principalEsperado, shadowOf(players.get(n - 1)).getState());
  }
}
