/*
 * Keeps only the newest capture array and redraws on each update. Sample i is drawn at x =
 * i·width/(n−1), so the first point sits at 0 and the last at the full width.
 */
package com.velrazo.musicplayer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws the last waveform capture of the Visualizer as a line across the view's width, centred on
 * its height. The samples are unsigned 8-bit, so 128 is silence.
 */
public class VisualizerView extends View {
    private byte[] bytes;
    private Paint paint = new Paint();

    public VisualizerView( Context context, AttributeSet attrs ) {
        super( context, attrs );
        paint.setColor( Color.rgb( 0, 160, 230 ) );
        paint.setStrokeWidth( 2f );
    }

    public void updateVisualizer( byte[] bytes ) {
        this.bytes = bytes;
        invalidate();
    }

    @Override
    protected void onDraw( Canvas canvas ) {
        super.onDraw( canvas );
        if ( bytes == null ) {
            return;
        }
        // With 1024 samples the step is width/1023, giving 1023 segments.
        float step = (float) getWidth() / ( bytes.length - 1 );
        for ( int i = 0; i < bytes.length - 1; i++ ) {
            canvas.drawLine( i * step, getY( bytes[i] ), ( i + 1 ) * step, getY( bytes[i + 1] ), paint );
        }
    }

    private float getY( byte sample ) {
        // The & 0xFF reads the byte as 0..255. A sample of 255 gives height/256, near the top, and
        // 0 gives exactly height, the bottom.
        return getHeight() / 2f - ( ( sample & 0xFF ) - 128 ) * getHeight() / 256f;
    }
}
