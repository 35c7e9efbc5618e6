/*
 * Draws an animated background: a dark fill, a bitmap scaled to cover the view and centred, then
 * four curved tracks with a bright segment sliding along each. Paints are configured once in the
 * constructor. Each onDraw rebuilds the tracks from the current size, places each glow using the
 * uptime clock, and schedules the next frame about 32 ms later, so the animation keeps running for
 * as long as the view keeps drawing.
 */
package com.quaravel.unitv;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.View;

public class EnergyBackgroundView extends View {
    private final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint trilhaPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint energiaPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint brilhoPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final Bitmap fundo;

    public EnergyBackgroundView(Context context) {
        super(context);

        // decodeResource can return null, which is why onDraw checks fundo before scaling it.
        fundo = BitmapFactory.decodeResource(getResources(), R.drawable.unitv_fundo_energia);

        trilhaPaint.setColor(Color.argb(35, 0, 160, 255));
        trilhaPaint.setStyle(Paint.Style.STROKE);
        trilhaPaint.setStrokeWidth(dp(1.5f));
        trilhaPaint.setStrokeCap(Paint.Cap.ROUND);
        trilhaPaint.setStrokeJoin(Paint.Join.ROUND);

        energiaPaint.setColor(Color.argb(220, 90, 235, 255));
        energiaPaint.setStyle(Paint.Style.STROKE);
        energiaPaint.setStrokeWidth(dp(2.0f));
        energiaPaint.setStrokeCap(Paint.Cap.ROUND);
        energiaPaint.setStrokeJoin(Paint.Join.ROUND);

        brilhoPaint.setColor(Color.argb(150, 0, 190, 255));
        brilhoPaint.setStyle(Paint.Style.STROKE);
        brilhoPaint.setStrokeWidth(dp(5.0f));
        brilhoPaint.setStrokeCap(Paint.Cap.ROUND);
        brilhoPaint.setStrokeJoin(Paint.Join.ROUND);
        brilhoPaint.setShadowLayer(dp(9.0f), 0, 0, Color.rgb(0, 170, 255));

        // Paths drawn with a shadow layer, as brilhoPaint is, are rendered through the software
        // pipeline here so that the blurred halo reliably appears.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    private float dp(float valor) {
        return valor * getResources().getDisplayMetrics().density;
    }

    /**
     * Coordinates are fractions of w and h, so the tracks stretch with the view. Types 0 and 1 run
     * roughly left to right, and 2 and 3 run top to bottom. Any other value falls into the default
     * shape.
     */
    private Path criarTrilha(float w, float h, int tipo) {
        Path p = new Path();

        switch (tipo) {
            case 0:
                p.moveTo(w * 0.02f, h * 0.28f);
                p.cubicTo(w * 0.24f, h * 0.20f, w * 0.30f, h * 0.43f, w * 0.52f, h * 0.37f);
                p.cubicTo(w * 0.70f, h * 0.31f, w * 0.80f, h * 0.49f, w * 0.99f, h * 0.41f);
                break;

            case 1:
                p.moveTo(w * 0.04f, h * 0.66f);
                p.cubicTo(w * 0.25f, h * 0.76f, w * 0.40f, h * 0.57f, w * 0.59f, h * 0.66f);
                p.cubicTo(w * 0.77f, h * 0.75f, w * 0.85f, h * 0.60f, w * 0.98f, h * 0.68f);
                break;

            case 2:
                p.moveTo(w * 0.30f, h * 0.02f);
                p.cubicTo(w * 0.22f, h * 0.22f, w * 0.44f, h * 0.30f, w * 0.36f, h * 0.49f);
                p.cubicTo(w * 0.29f, h * 0.67f, w * 0.47f, h * 0.77f, w * 0.42f, h * 0.98f);
                break;

            default:
                p.moveTo(w * 0.72f, h * 0.02f);
                p.cubicTo(w * 0.81f, h * 0.22f, w * 0.61f, h * 0.34f, w * 0.72f, h * 0.51f);
                p.cubicTo(w * 0.82f, h * 0.69f, w * 0.65f, h * 0.82f, w * 0.76f, h * 0.98f);
                break;
        }

        return p;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float w = getWidth();
        float h = getHeight();

        canvas.drawColor(Color.rgb(10, 10, 12));

        if (fundo != null && w > 0f && h > 0f) {
            // Taking the larger ratio makes the image cover the whole view, cropping the overflow
            // equally on both sides. For a 1920x1080 view and a 1280x960 bitmap, the ratios are
            // 1.5 and 1.125, so the image becomes 1920x1440 with topo -180.
            float escala = Math.max(w / fundo.getWidth(), h / fundo.getHeight());
            float largura = fundo.getWidth() * escala;
            float altura = fundo.getHeight() * escala;
            float esquerda = (w - largura) / 2f;
            float topo = (h - altura) / 2f;

            RectF destino = new RectF(esquerda, topo, esquerda + largura, topo + altura);
            canvas.drawBitmap(fundo, null, destino, bitmapPaint);
        }

        long tempo = SystemClock.uptimeMillis();

        for (int i = 0; i < 4; i++) {
            Path trilha = criarTrilha(w, h, i);
            canvas.drawPath(trilha, trilhaPaint);

            PathMeasure medida = new PathMeasure(trilha, false);
            float comprimento = medida.getLength();

            // A zero-length track, as when the view has no size yet, would make the modulo below
            // yield NaN.
            if (comprimento <= 0f) {
                continue;
            }

            // Even tracks advance 1/7 px per ms and odd ones 1/9.
            float milissegundosPorPixel = (i % 2 == 0) ? 7.0f : 9.0f;
            // The i-based offset staggers the glows. For tempo 70000, i 2 and comprimento 1200:
            // 10000 + 648 = 10648, and 10648 % 1200 = 1048. The glow then spans 892 to 1048.
            float progresso = ((tempo / milissegundosPorPixel) + (i * comprimento * 0.27f)) % comprimento;
            float tamanhoBrilho = comprimento * 0.13f;

            float inicio = progresso - tamanhoBrilho;
            float fim = progresso;

            Path segmento = new Path();

            // For example, with progresso 50 and tamanhoBrilho 156, inicio is -106, so segments
            // 0–50 and 1094–1200 are combined.
            if (inicio < 0f) {
                // The glow wraps around: join the start of the path with its tail end.
                medida.getSegment(0f, fim, segmento, true);

                Path segmentoFinal = new Path();
                medida.getSegment(comprimento + inicio, comprimento, segmentoFinal, true);
                segmento.addPath(segmentoFinal);
            } else {
                medida.getSegment(inicio, fim, segmento, true);
            }

            // The wide shadowed stroke goes first so the thinner bright core sits on top of it.
            canvas.drawPath(segmento, brilhoPaint);
            canvas.drawPath(segmento, energiaPaint);
        }

        // This self-rescheduling gives roughly 30 frames per second.
        postInvalidateDelayed(32);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }
}
