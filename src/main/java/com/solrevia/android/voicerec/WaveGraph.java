/*
 * Plots a recorded 16-bit PCM sample sequence as a line graph. copyBuffer decodes bytes into the
 * shared mRecBuffer and calls invalidate, and draw then maps each sample to a height, offset so
 * that zero sits mid-view, while spreading samples evenly across the width.
 */
package com.solrevia.android.voicerec;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class WaveGraph extends View {
    Paint mPaintData   = new Paint();

    Paint mPaintBaseZero   = new Paint();
    Paint mPaintBaseLine   = new Paint();

    // original pcm sequence
    short mRecBuffer[]=new short[10000*16];
    /**
     * Count of valid samples in mRecBuffer; at zero, draw only renders the three base lines.
     */
    int mRecBufferSize=0;


    public WaveGraph(Context context) {
        super(context);
        initGraph();
    }

    public WaveGraph(Context context, AttributeSet attrs) {
        super(context, attrs);
        initGraph();
    }

    public WaveGraph(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initGraph();
    }

    /**
     * Every constructor calls this, so it replaces the paints made by the field initializers.
     */
    public void initGraph() {
        mPaintData = new Paint();
        mPaintData.setColor(Color.BLUE);

        mPaintBaseZero = new Paint();
        mPaintBaseZero.setColor(Color.BLACK);

        mPaintBaseLine = new Paint();
        mPaintBaseLine.setColor(Color.BLACK);

    }

    // decodes little-endian 16-bit pcm bytes into mRecBuffer
    public void copyBuffer( byte[] buffer, int size){

        mRecBufferSize=0;
        // Stepping by two with i<size-1 drops an odd trailing byte; size 5 yields two samples.
        for(int i=0; i<size-1; i+=2) {
            // The high byte fills the upper 8 bits and the low byte is masked to stop sign
            // extension, so bytes 0x34,0x12 give 0x1234.
            mRecBuffer[mRecBufferSize] = (short) ((buffer[i+1] << 8) & 0xFF00);
            mRecBuffer[mRecBufferSize]+= buffer[i] & 0xFF;
            mRecBufferSize++;
        }
        invalidate();   // redraw
    }

    @Override
    public void draw(Canvas canvas) {
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();

        // rescale height
        float vUnit=(float)(height/65536.0);

        canvas.drawLine(0, vUnit*(0), width, vUnit*(0), mPaintBaseLine);                //x1,y1,x2,y2,paint
        canvas.drawLine(0, vUnit*(65535), width, vUnit*(65535), mPaintBaseLine);
        canvas.drawLine(0, vUnit*(32768), width, vUnit*(32768), mPaintBaseZero);

        if(mRecBufferSize>0) {
            // At width 800 with 400 samples, each sample advances 2 px.
            float wUnit=(float)width/mRecBufferSize;

            float oldx, oldy;
            vUnit=height/65536.0f;
            // Adding 32768 shifts the signed range to 0..65535, so larger samples plot lower on
            // screen.
            oldx=0; oldy=vUnit*(mRecBuffer[0]+32768);
            // draw waveform
            for(int i=1; i<mRecBufferSize; i++) {
                float x=wUnit*i;
                float y= vUnit*(mRecBuffer[i]+32768f);
                canvas.drawLine(oldx,oldy, x, y, mPaintData);
                oldx=x;
                oldy=y;
            }
        }

        super.draw(canvas);
    }
}
