/*
 * Stand-in for the ArcProgress view of the circleprogress library: the registry serves only
 * version 1.1.0, whose ArcProgress lacks setBottomTextColor and setTextValue. This small view has
 * just the members that DisplayActivity calls, and draws the arc of progress / max over arcAngle
 * with the text value and suffix in its middle and the bottom text below.
 */
package com.github.lzyzsd.circleprogress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class ArcProgress extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rectF = new RectF();

    private float strokeWidth = 10;
    private float textSize = 40;
    private float suffixTextSize = 15;
    private float bottomTextSize = 20;
    private int textColor = Color.WHITE;
    private int bottomTextColor = Color.WHITE;
    private int finishedStrokeColor = Color.WHITE;
    private int unfinishedStrokeColor = Color.GRAY;
    private float arcAngle = 288;
    private int max = 100;
    private int progress = 0;
    private String textValue = "0";
    private String suffixText = "";
    private String bottomText = "";

    /**
     * The attrs reach only View here; none of the library's own arc attributes are read from them,
     * so values set in layout XML have no effect and the field defaults above stand until the
     * setters are called, unlike the library's ArcProgress, which takes them from its styled
     * attributes.
     */
    public ArcProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setStrokeWidth(float strokeWidth) { this.strokeWidth = strokeWidth; invalidate(); }
    public void setTextSize(float textSize) { this.textSize = textSize; invalidate(); }
    public void setSuffixTextSize(float suffixTextSize) { this.suffixTextSize = suffixTextSize; invalidate(); }
    public void setBottomTextSize(float bottomTextSize) { this.bottomTextSize = bottomTextSize; invalidate(); }
    public void setTextColor(int textColor) { this.textColor = textColor; invalidate(); }
    public void setBottomTextColor(int bottomTextColor) { this.bottomTextColor = bottomTextColor; invalidate(); }
    public void setFinishedStrokeColor(int color) { this.finishedStrokeColor = color; invalidate(); }
    public void setUnfinishedStrokeColor(int color) { this.unfinishedStrokeColor = color; invalidate(); }
    public void setArcAngle(float arcAngle) { this.arcAngle = arcAngle; invalidate(); }
    public void setMax(int max) { this.max = max; invalidate(); }
    public void setProgress(int progress) { this.progress = Math.min(progress, max); invalidate(); }
    public void setTextValue(int value) { this.textValue = String.valueOf(value); invalidate(); }
    public void setSuffixText(String suffixText) { this.suffixText = suffixText; invalidate(); }
    public void setBottomText(String bottomText) { this.bottomText = bottomText; invalidate(); }

    @Override
    protected void onDraw(Canvas canvas) {
        float size = Math.min(getWidth(), getHeight());
        float left = (getWidth() - size) / 2f + strokeWidth / 2f;
        float top = (getHeight() - size) / 2f + strokeWidth / 2f;
        rectF.set(left, top, left + size - strokeWidth, top + size - strokeWidth);
        float startAngle = 270 - arcAngle / 2f;
        float finishedSweep = max > 0 ? progress / (float) max * arcAngle : 0;

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(unfinishedStrokeColor);
        canvas.drawArc(rectF, startAngle, arcAngle, false, paint);
        paint.setColor(finishedStrokeColor);
        canvas.drawArc(rectF, startAngle, finishedSweep, false, paint);

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(textColor);
        paint.setTextSize(textSize);
        float textWidth = paint.measureText(textValue);
        float baseline = rectF.centerY() + textSize / 3f;
        canvas.drawText(textValue, rectF.centerX() - textWidth / 2f, baseline, paint);
        paint.setTextSize(suffixTextSize);
        canvas.drawText(suffixText, rectF.centerX() + textWidth / 2f, baseline - textSize / 2f, paint);

        paint.setColor(bottomTextColor);
        paint.setTextSize(bottomTextSize);
        canvas.drawText(bottomText, rectF.centerX() - paint.measureText(bottomText) / 2f,
                rectF.bottom - bottomTextSize / 2f, paint);
    }
}
