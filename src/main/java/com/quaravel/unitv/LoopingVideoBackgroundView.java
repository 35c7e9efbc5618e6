/*
 * Plays the same muted, looping raw video on two stacked TextureViews. The lower layer is scaled
 * to cover the whole view and blurred on API 31 and above. The upper layer is resized to fit
 * inside the view and centered. Each TextureView's surface callbacks create, re-lay out and
 * release that layer's own MediaPlayer, so the two layers start and stop independently. Both
 * layers share one video size, which is written by whichever player reports it, and every report
 * re-lays out both layers. querReproduzir holds the latest pause or resume request, so a player
 * that finishes preparing later still obeys it.
 */
package com.quaravel.unitv;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RenderEffect;
import android.graphics.Shader;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.widget.FrameLayout;

/**
 * Usa duas superfícies com o mesmo vídeo em loop: uma superfície borrada em
 * cobertura total e outra ajustada e centralizada por cima.
 */
public class LoopingVideoBackgroundView extends FrameLayout {

  private final Context context;
  private final TextureView fundo;
  private final TextureView principal;

  private MediaPlayer playerFundo;
  private MediaPlayer playerPrincipal;
  private Surface surfaceFundo;
  private Surface surfacePrincipal;
  /**
   * Shared by both layers and 0 until a player reports a size; ajustarVideo does nothing while it
   * is 0.
   */
  private int larguraVideo;
  private int alturaVideo;
  private boolean preparadoFundo;
  private boolean preparadoPrincipal;
  /**
   * Starts true so each player plays as soon as it is prepared; pausePlayback and releasePlayback
   * clear it.
   */
  private boolean querReproduzir = true;

  public LoopingVideoBackgroundView(Context context) {
    super(context);
    this.context = context.getApplicationContext();
    fundo = new TextureView(context);
    principal = new TextureView(context);

    fundo.setOpaque(false);
    principal.setOpaque(false);

    addView(fundo, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    // Added second, so the fitted layer draws above the blurred one.
    addView(principal, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

    // RenderEffect exists only from API 31, so on older devices the background layer stays sharp.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      fundo.setRenderEffect(RenderEffect.createBlurEffect(28f, 28f, Shader.TileMode.CLAMP));
    }

    fundo.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
      @Override public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        iniciarPlayer(surface, true);
      }
      @Override public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        ajustarVideo(true);
        // The fitted layer has a fixed size, so only this full-size layer sees the view resized.
        ajustarVideo(false);
      }
      @Override public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        liberarPlayer(true);
        // Returning true lets the TextureView release the SurfaceTexture after this layer's player
        // and Surface are gone.
        return true;
      }
      @Override public void onSurfaceTextureUpdated(SurfaceTexture surface) {}
    });

    principal.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
      @Override public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        iniciarPlayer(surface, false);
      }
      @Override public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        ajustarVideo(false);
      }
      @Override public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        liberarPlayer(false);
        return true;
      }
      @Override public void onSurfaceTextureUpdated(SurfaceTexture surface) {}
    });
  }

  private void iniciarPlayer(SurfaceTexture surfaceTexture, boolean camadaFundo) {
    // Discards any player left from an earlier surface of this layer, so a recreated surface never
    // ends up with two players.
    liberarPlayer(camadaFundo);

    try {
      Surface surface = new Surface(surfaceTexture);
      MediaPlayer player = new MediaPlayer();
      player.setSurface(surface);
      player.setVolume(0f, 0f);
      player.setLooping(true);

      // Stored before prepareAsync so the catch, or a later surface destruction, can release
      // exactly this player and surface.
      if (camadaFundo) {
        surfaceFundo = surface;
        playerFundo = player;
      } else {
        surfacePrincipal = surface;
        playerPrincipal = player;
      }

      Uri video = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.unitv_fundo_loop);
      player.setOnPreparedListener(mp -> {
        if (camadaFundo) { preparadoFundo = true; } else { preparadoPrincipal = true; }
        // Zero sizes are ignored so they do not wipe a size the other player already set.
        if (mp.getVideoWidth() > 0 && mp.getVideoHeight() > 0) {
          larguraVideo = mp.getVideoWidth();
          alturaVideo = mp.getVideoHeight();
        }
        // Both layers are adjusted because the size is shared and the other layer may have been
        // waiting for it.
        ajustarVideo(true);
        ajustarVideo(false);
        if (querReproduzir) {
          try { mp.start(); } catch (IllegalStateException ignorado) {}
        }
      });
      player.setOnVideoSizeChangedListener((mp, w, h) -> {
        larguraVideo = w;
        alturaVideo = h;
        ajustarVideo(true);
        ajustarVideo(false);
      });
      // Returning true marks errors as handled, so MediaPlayer does not go on to report
      // completion.
      player.setOnErrorListener((mp, what, extra) -> true);
      player.setDataSource(context, video);
      player.prepareAsync();
    } catch (Exception erro) {
      // A setup failure leaves this layer with no player rather than a half-built one.
      liberarPlayer(camadaFundo);
    }
  }

  private void ajustarVideo(boolean camadaFundo) {
    TextureView target = camadaFundo ? fundo : principal;
    // Until both sizes are known nothing is done; the next size or prepare callback retries.
    if (larguraVideo <= 0 || alturaVideo <= 0 || getWidth() <= 0 || getHeight() <= 0) return;

    float escalaLarguraBase = (float) getWidth() / larguraVideo;
    float escalaAlturaBase = (float) getHeight() / alturaVideo;

    if (camadaFundo) {
      // Cover: the larger scale fills both axes and the excess is centered off-screen. For a
      // 1920x1080 video in a 1080x1920 view, the scales are 0.5625 and 1.778, so the width becomes
      // 3413 and the x offset is about -1167.
      float escala = Math.max(escalaLarguraBase, escalaAlturaBase);
      Matrix matriz = new Matrix();
      matriz.setScale(larguraVideo * escala / getWidth(), alturaVideo * escala / getHeight());
      matriz.postTranslate(
          (getWidth() - (larguraVideo * escala)) / 2f,
          (getHeight() - (alturaVideo * escala)) / 2f
      );
      target.setTransform(matriz);
    } else {
      // Fit: the smaller scale keeps the whole frame visible. With the same video and view, 0.5625
      // gives 1080x608, which Gravity.CENTER centers vertically.
      float escala = Math.min(escalaLarguraBase, escalaAlturaBase);
      // Clamped to at least 1 pixel so a tiny view never gets a zero-size layer.
      int larguraFinal = Math.max(1, Math.round(larguraVideo * escala));
      int alturaFinal = Math.max(1, Math.round(alturaVideo * escala));
      FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
          larguraFinal,
          alturaFinal,
          Gravity.CENTER
      );
      target.setLayoutParams(params);
      // The view is already sized to the video, so an identity transform clears any earlier
      // scaling.
      target.setTransform(new Matrix());
    }
  }

  public void pausePlayback() {
    querReproduzir = false;
    pausar(playerFundo, preparadoFundo);
    pausar(playerPrincipal, preparadoPrincipal);
  }

  /**
   * Players still preparing are skipped, and illegal-state errors are swallowed.
   */
  private void pausar(MediaPlayer player, boolean preparado) {
    try { if (player != null && preparado && player.isPlaying()) player.pause(); }
    catch (IllegalStateException ignorado) {}
  }

  /**
   * Setting the flag also makes players that are still preparing start once they are ready.
   */
  public void resumePlayback() {
    querReproduzir = true;
    reproduzir(playerFundo, preparadoFundo);
    reproduzir(playerPrincipal, preparadoPrincipal);
  }

  private void reproduzir(MediaPlayer player, boolean preparado) {
    try { if (player != null && preparado && !player.isPlaying()) player.start(); }
    catch (IllegalStateException ignorado) {}
  }

  /**
   * A layer whose surface becomes available again gets a new player, but that player waits for
   * resumePlayback.
   */
  public void releasePlayback() {
    querReproduzir = false;
    liberarPlayer(true);
    liberarPlayer(false);
  }

  /**
   * Fields are cleared first, and listeners are detached before stop, so late callbacks cannot
   * touch a discarded player. Stop and release are in separate try blocks so a failed stop never
   * skips release.
   */
  private void liberarPlayer(boolean camadaFundo) {
    MediaPlayer player = camadaFundo ? playerFundo : playerPrincipal;
    Surface surface = camadaFundo ? surfaceFundo : surfacePrincipal;
    if (camadaFundo) {
      playerFundo = null;
      surfaceFundo = null;
      preparadoFundo = false;
    } else {
      playerPrincipal = null;
      surfacePrincipal = null;
      preparadoPrincipal = false;
    }
    if (player != null) {
      try {
        player.setOnPreparedListener(null);
        player.setOnVideoSizeChangedListener(null);
        player.setOnErrorListener(null);
        player.stop();
      } catch (Exception ignorado) {}
      try { player.release(); } catch (Exception ignorado) {}
    }
    if (surface != null) {
      try { surface.release(); } catch (Exception ignorado) {}
    }
  }
}
