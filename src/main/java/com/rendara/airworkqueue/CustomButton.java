/*
 * Button that paints two horizontally centred lines over its normal drawing: a large label and,
 * below it, a smaller white sub-label. setInfo swaps the label and forces a redraw.
 */
package com.rendara.airworkqueue;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.Button;

public class CustomButton extends Button {


    public String label = "";
    public String subLabel = "";
    public CustomButton ( Context context ) {
        super( context );
    }

    public CustomButton ( Context context, AttributeSet attrs ) {
        super( context, attrs );
    }

    @Override
    public void onDraw ( Canvas canvas ) {
        super.onDraw( canvas );

        // Fresh paints are made on each draw; this one keeps Paint's default black colour at text
        // size 240.
        Paint paint = new Paint();

        paint.setTextSize( 240 );


        //Centre the textposition on Canvas
        float textWidth = paint.measureText(this.label);
        // Centring example: a 400-pixel-wide button and a 100-pixel label give x = (400-100)/2 =
        // 150; the label's baseline sits at the vertical middle.
        int textX = (int) (getWidth()-textWidth)/2;
        int textY =  getHeight()/2;

        canvas.drawText( this.label, textX, textY, paint );

        Paint paint2 = new Paint();

        paint2.setTextSize( 80 );
        paint2.setColor( Color.WHITE );

        //The text will be drawn exactly underneath the title text
        float textWidth2 = paint2.measureText(this.subLabel);
        int textX2 =  (int)(getWidth()-textWidth2)/2;
        // The sub-label's baseline is a fixed 120 pixels below the label's, whatever the button's
        // height.
        int textY2 =  getHeight()/2+120;

        canvas.drawText( this.subLabel, textX2, textY2, paint2 );

    }

    public void setInfo( String label){
        this.label = label;

        invalidate(); //Force a view to draw again
    }

}
