/*
 * Draws a phasor diagram onto an Android Canvas: a centred circle with cross-hair axes, one
 * coloured arrow and label for each Phasor, and a table of names and angles in the top corners.
 * The owner sets context, font, density and rotation first, then calls
 * setCanvasSizeAndCalculateMax. That call fits a square drawing area into the canvas and scales
 * stroke, arrow and padding sizes against a 600-pixel reference. draw reads those scaled fields.
 * setPhasor replaces the vectors used by the next draw, and getRotatedTheta and getRotatedDegrees
 * flip angles when counterclockwise rotation is chosen.
 */
package com.raldanex.pel.realtime;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;

import com.raldanex.pel.R;
import com.raldanex.pel.devices.Phasor;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PhasorFrame {
    /**
     * Stroke, arrow and text sizes tuned for a 600-pixel drawing area;
     * calculateMaxCanvasAndUpdateStrokes scales the working copies below from these.
     */
    private final float mStrokeWidthCircleDefault = 5.0f;
    private final float mStrokeWidthQuadrantDefault = 1.0f;
    private final float mStrokeVectorDefault = 5.0f;
    private final int mArrowLengthDefault = 30;
    private final int mArrowWidthDefault = 20;
    private final float mTextSizeDefault = 18.0f;
    private final float mTextSizeLarge = 22.0f;
    private final int mTextPaddingDefault = 2;

    /**
     * Working sizes in pixels, rewritten on each size change; until then they hold the unscaled
     * defaults.
     */
    private float mStrokeWidthCircle = 5.0f;
    private float mStrokeWidthQuadrant = 1.0f;
    private float mStrokeVector = 5.0f;
    private int mArrowLength = 30;
    private int mArrowWidth = 20;
    private float mTextSize = 18.0f;
    /**
     * Room left outside the circle for labels; draw recomputes it from measured text width on
     * every call, overwriting the value set on size change.
     */
    private int mCirclePadding = (int)18.0f;
    private int mTextPadding = 2;

    /**
     * Pixels per density-independent pixel, used to turn the dp text sizes into pixels.
     */
    private float mPxInOneDp;
    private Size mCanvasSize;
    private Context mContext;
    private RealTimeOptions.ROTATION mRotation;
    private RealTimeOptions.FONT mFont;
    /**
     * Own set of vectors to draw; setPhasor swaps its contents, so the caller's set can change
     * later without affecting it. HashSet iteration order is unspecified, so vectors are drawn in
     * no fixed order.
     */
    private Set<Phasor> phasorVectors = new HashSet<>();

    public PhasorFrame() {
    }

    /**
     * Canvas width and height plus the side of the square drawing area; the max size stays 0 until
     * calculateMaxCanvasAndUpdateStrokes sets it.
     */
    public static class Size {

        private int mCanvasWidth;
        private int mCanvasHeight;
        private int mCanvasMaxSize;

        public Size(int width, int height ) {
            mCanvasWidth = width;
            mCanvasHeight = height;
        }

        public int getCanvasWidth() {
            return mCanvasWidth;
        }

        public void setCanvasWidth(int width) {
            mCanvasWidth = width;
        }

        public int getCanvasHeight() {
            return mCanvasHeight;
        }

        public void setCanvasHeight(int height) {
            mCanvasHeight = height;
        }

        public int getCanvasMaxSize() {
            return mCanvasMaxSize;
        }

        public void setCanvasMaxSize(int maxCanvasSize) {
            mCanvasMaxSize = maxCanvasSize;
        }
    }

    public Size getCanvasSize() {
        return mCanvasSize;
    }

    public void setCanvasSizeAndCalculateMax(Size size) {
        mCanvasSize = size;
        calculateMaxCanvasAndUpdateStrokes();
    }

    public void setRotation(RealTimeOptions.ROTATION rotation) {
        mRotation = rotation;
    }

    public void setFont(RealTimeOptions.FONT font) {
        mFont = font;
    }

    public void setPxInOneDp(float pixels) {
        mPxInOneDp = pixels;
    }

    /**
     * Angles grow clockwise on screen because the canvas y axis points down. For COUNTERCLOCKWISE
     * the angle is mirrored, so π/6 becomes 11π/6 and the vector appears above the x axis.
     * mRotation must be set before this is called.
     */
    public double getRotatedTheta(double theta) {
        if (mRotation.equals(RealTimeOptions.ROTATION.COUNTERCLOCKWISE)) {
            theta = 2 * Math.PI - theta;
        }
        return theta;
    }

    /**
     * Degree form of the same mirroring, used for the path rotation: 30 becomes 330.
     */
    public double getRotatedDegrees(double degrees) {
        if (mRotation.equals(RealTimeOptions.ROTATION.COUNTERCLOCKWISE)) {
            degrees = 360 - degrees;
        }
        return degrees;
    }

    public void setPhasor(Set<Phasor> phasorVectors) {
        this.phasorVectors.clear();
        this.phasorVectors.addAll(phasorVectors);
    }

    /**
     * Does nothing until a size is set; mFont must already be set, as the equals call on it would
     * throw on null.
     */
    public void calculateMaxCanvasAndUpdateStrokes() {

        if (mCanvasSize != null) {
            // The drawing area is a square on the shorter side, less half the current circle
            // stroke, which is the value left by the previous call (5 px on the first). Example:
            // 1080×800 gives (int)(800 − 2.5) = 797.
            int maxCanvasSize =  (int)(mCanvasSize.getCanvasWidth() > mCanvasSize.getCanvasHeight() ?
                    mCanvasSize.getCanvasHeight() - mStrokeWidthCircle/2.0 : mCanvasSize.getCanvasWidth() - mStrokeWidthCircle/2.0);
            mCanvasSize.setCanvasMaxSize(maxCanvasSize);
            // Each size scales linearly with the square: for 797 the circle stroke is 5 × 797 /
            // 600 ≈ 6.64 px. The int fields use integer division, so arrow length is 30 × 797 /
            // 600 = 39, arrow width 26 and text padding 2.
            mStrokeWidthCircle = mStrokeWidthCircleDefault * mCanvasSize.mCanvasMaxSize / 600;
            mStrokeWidthQuadrant = mStrokeWidthQuadrantDefault * mCanvasSize.mCanvasMaxSize / 600;
            mStrokeVector = mStrokeVectorDefault * mCanvasSize.mCanvasMaxSize / 600;
            mArrowLength = mArrowLengthDefault * mCanvasSize.mCanvasMaxSize / 600;
            mArrowWidth = mArrowWidthDefault * mCanvasSize.mCanvasMaxSize / 600;
            // Text size depends only on the font choice and screen density, 18 dp or 22 dp, not on
            // the canvas.
            if (mFont.equals(RealTimeOptions.FONT.NORMAL)) {
                mTextSize = mTextSizeDefault * mPxInOneDp;
            }
            else {
                mTextSize = mTextSizeLarge * mPxInOneDp;
            }
            mCirclePadding = (int)(mTextSize * mCanvasSize.mCanvasMaxSize / 600);
            mTextPadding = mTextPaddingDefault * mCanvasSize.mCanvasMaxSize / 600;
        }
    }

    public void setContext(Context context) {
        this.mContext = context;
    }

    /**
     * Renders a complete frame from resources, the scaled sizes and the current vector set. One
     * Paint is reused for every vector, so colour, dash and width carry over from the previous
     * vector when a label or pen setting matches no case below.
     */
    public void draw(Canvas canvas) {

        //Getting paint object for text
        Paint paintText = new Paint();
        paintText.setColor(mContext.getResources().getColor(R.color.phasor_text));
        paintText.setTextSize(mTextSize);
        paintText.setTypeface(Typeface.DEFAULT_BOLD);
        Rect paintTextBound = new Rect();

        //getting text
        String longestString = "U23";
        // 'U23' serves as a sample label width; the circle is shrunk by that width plus half the
        // stroke and one pixel so labels at the tips have room.
        paintText.getTextBounds(longestString, 0, longestString.length(), paintTextBound);
        //find new padding according to the text size
        mCirclePadding = (int)(Math.ceil(mStrokeWidthCircle/2) + paintTextBound.right - paintTextBound.left + 1);

        float angle = 0;
        int midX, midY, radius, effectiveRadius;
        float xCor, yCor;

        // calculate midX, midY, radius
        radius = (int)(mCanvasSize.getCanvasMaxSize() / 2.0);
        // The square is centred in the canvas: with max 797, half stroke ceil(3.32) = 4 and canvas
        // 1080×800, radius is 398, midX = (int)(402 + 283/2.0) = 543 and midY = (int)(402 + 3/2.0)
        // = 403.
        midX = (int)(radius + Math.ceil(mStrokeWidthCircle/2));
        midX = (int)(midX + (mCanvasSize.getCanvasWidth() - mCanvasSize.getCanvasMaxSize()) / 2.0);
        midY = (int)(radius + Math.ceil(mStrokeWidthCircle/2));
        midY = (int)(midY + (mCanvasSize.getCanvasHeight() - mCanvasSize.getCanvasMaxSize()) / 2.0);

        // The vector circle is inset by half the stroke and the label padding, but never below
        // half the radius, so large text on a small canvas still leaves a usable circle.
        effectiveRadius = radius - (int)(Math.ceil(mStrokeWidthCircle/2)) - mCirclePadding;
        if(effectiveRadius < (radius/2)) {
            effectiveRadius = radius/2;
        }

        //Draw background
        canvas.drawColor( mContext.getResources().getColor(R.color.phasor_background));

        // Outer circle
        final Paint paintStrokeCircle = new Paint();
        paintStrokeCircle.setStyle(Paint.Style.STROKE);
        paintStrokeCircle.setStrokeWidth(mStrokeWidthCircle);
        paintStrokeCircle.setColor(mContext.getResources().getColor(R.color.phasor_text));
        canvas.drawCircle(midX, midY, effectiveRadius, paintStrokeCircle);

        //Four Quadrant
        final Paint pQuadrant = new Paint(); // paint the lines
        pQuadrant.setStyle(Paint.Style.STROKE);
        pQuadrant.setStrokeWidth(mStrokeWidthQuadrant);
        // Color of quadrants Separator
        pQuadrant.setColor(mContext.getResources().getColor(R.color.phasor_quadrant_separator));
        // Horizontal and vertical axes across the circle's diameter, drawn as one path.
        Path p1 = new Path();  // for the quadrant lines
        p1.moveTo(midX, midY - effectiveRadius); // top line
        p1.lineTo(midX, midY + effectiveRadius);
        p1.moveTo(midX - effectiveRadius, midY); // left line
        p1.lineTo(midX + effectiveRadius, midY);
        canvas.drawPath(p1, pQuadrant);

        Paint p = new Paint();
        p.setStyle(Paint.Style.STROKE);
        // Color of hand
        p.setStrokeWidth(mStrokeWidthCircle);
        p.setColor(mContext.getResources().getColor(R.color.phasor_text));

        for (Phasor pv : this.phasorVectors){
            // The first digit in the label picks the colour set 1, 2 or 3; any other digit, or
            // none, keeps the previous vector's colour, which starts as phasor_text.
            Matcher m = Pattern.compile("(\\d)").matcher(pv.getLabelName());
            if(m.find()) {
                int channelNumber = Integer.parseInt(m.group().substring(0,1));
                switch(channelNumber) {
                    case 1:
                        p.setColor(mContext.getResources().getColor(R.color.phasor_vector_set_1));
                        break;
                    case 2:
                        p.setColor(mContext.getResources().getColor(R.color.phasor_vector_set_2));
                        break;
                    case 3:
                        p.setColor(mContext.getResources().getColor(R.color.phasor_vector_set_3));
                        break;
                }
            }
            // Reset to stroke because the previous vector's arrow head switched the shared paint
            // to fill.
            p.setStyle(Paint.Style.STROKE);
            if (pv.getPenType() == Phasor.PenType.SOLID) {
                p.setPathEffect(null);
            } else if (pv.getPenType() == Phasor.PenType.DOTTED)
            {
                // Dotted vectors use 10 px dashes with 10 px gaps; any other pen type keeps the
                // effect the paint last had.
                p.setPathEffect(new DashPathEffect(new float[]{10, 10}, 0));
            }
            // Handing the weight paint of hand
            if (pv.getPenWidth() == Phasor.PenWidth.THICK)
                p.setStrokeWidth(mStrokeVector);
            else if (pv.getPenWidth() == Phasor.PenWidth.THIN)
                p.setStrokeWidth(mStrokeVector/2);

            // Components of the hand tip on the effective radius
            double x = ((double) effectiveRadius * Math.cos(getRotatedTheta(pv.calculatePositiveTheta())));
            double y = ((double) effectiveRadius * Math.sin(getRotatedTheta(pv.calculatePositiveTheta())));

            // Draw of hand; it is laid along the x axis and rotated into place below
            Path mPath = new Path();
            mPath.moveTo(midX, midY);

            // The shaft is first laid horizontally to the right from the centre, magnitude ×
            // effectiveRadius long, so a magnitude of 1 reaches the circle; yCor stays at midY.
            xCor = Double.valueOf(midX + pv.getMagnitude() * (float) effectiveRadius).floatValue();
            yCor = Double.valueOf(midY + pv.getMagnitude() * (float) 0.0).floatValue();
            mPath.lineTo(xCor, yCor);

            // calculate length of hand
            double Magnitude = Math.sqrt(Math.pow((xCor - midX), 2) + Math.pow((yCor - midY), 2));

            // x and y above are the tip at full radius in the rotated direction. Scaled by
            // magnitude, they give the label anchors: voltage labels start at the tip, current
            // labels a third of the way along.
            float xCorText = Double.valueOf(midX + pv.getMagnitude() * (float)x).floatValue();
            float yCorText = Double.valueOf(midY + pv.getMagnitude() * (float)y).floatValue();

            float xCorAngle = Double.valueOf(midX + ((pv.getMagnitude()/3) * (float)x)).floatValue();
            float yCorAngle = Double.valueOf(midY + ((pv.getMagnitude()/3) * (float)y)).floatValue();

            // Rotation angle for the shaft, mirrored like theta so the rotated shaft points at the
            // tip computed above.
            angle = Double.valueOf(getRotatedDegrees(pv.calculateDegrees())).floatValue();

            // Arrow head
            Path mPath1 = new Path();
            // Triangle head with its point at the shaft end, mArrowLength back and mArrowWidth
            // wide; shafts shorter than the head get none, so a 20 px shaft with a 39 px head is
            // drawn bare.
            if (Magnitude >= mArrowLength)
            {
                mPath1.moveTo(xCor, yCor);
                mPath1.lineTo((xCor - mArrowLength), yCor + (mArrowWidth/2));
                mPath1.lineTo((xCor - mArrowLength), yCor - (mArrowWidth/2));
                mPath1.lineTo(xCor, yCor);
                mPath1.close();
            }
            Matrix mMatrix = new Matrix();
            RectF mRectF = new RectF();
            mPath.computeBounds(mRectF, true);
            // The shaft bounds' left-top corner is (midX, midY) when the magnitude is not
            // negative, so the shaft turns about the centre; the same matrix keeps the head on the
            // shaft.
            mMatrix.postRotate(angle, mRectF.left, mRectF.top);
            mPath.transform(mMatrix);
            if (Magnitude >= mArrowLength)
               mPath1.transform(mMatrix);
            canvas.drawPath(mPath, p);
            p.setStyle(Paint.Style.FILL);
            if (Magnitude >= mArrowLength)
            canvas.drawPath(mPath1, p);

            String text;

            text = pv.getLabelName();

            //get the rectangle for the given text with given pixels
            paintText.getTextBounds(text, 0, text.length(), paintTextBound);

            // Label background in the canvas colour masks axis and vector lines beneath the text.
            Paint paintRect = new Paint(); // paint the lines
            paintRect.setColor(mContext.getResources().getColor(R.color.phasor_background));
            paintRect.setStyle(Paint.Style.FILL);
            paintRect.setStrokeWidth(mTextSize);

            //calculate the position at which text has to be displayed so that it doesn't overlap with signal
            float currentAngle = angle;
            if (!text.startsWith("I"))
            {
                //voltage
                if (currentAngle < 90)
                {
                    //first quadrant
                    xCorText = xCorText + mTextPadding;
                    yCorText = yCorText + paintTextBound.height() + mTextPadding;
                }
                else if (currentAngle < 180)
                {
                    //fourth quadrant
                    xCorText = xCorText - paintTextBound.width() - mTextPadding;
                    yCorText = yCorText + paintTextBound.height() + mTextPadding;
                }
                else if (currentAngle < 270)
                {
                    //third quadrant
                    xCorText = xCorText - paintTextBound.width() - mTextPadding;
                    yCorText = yCorText - mTextPadding;

                }
                else
                {
                    //second quadrant
                    xCorText = xCorText + mTextPadding;
                    yCorText = yCorText - mTextPadding;
                }
            }
            else
            {
                //current
                xCorText = xCorAngle;
                yCorText = yCorAngle;
                // Current labels start at the third point and get an offset only below 270°; from
                // 270° on they stay at that point.
                if (currentAngle < 90)
                {
                    //first quadrant
                    yCorText = yCorText + paintTextBound.height();
                }
                else if (currentAngle < 180)
                {
                    //fourth quadrant
                    xCorText = xCorText - paintTextBound.width();
                    yCorText = yCorText + paintTextBound.height();
                }
                else if (currentAngle < 270)
                {
                    //third quadrant
                    xCorText = xCorText - paintTextBound.width();
                }
            }

            // Only the text's baseline origin is clamped to the canvas, not its measured box.
            if (xCorText<0) {
                xCorText = 0;
            } else if (xCorText > mCanvasSize.getCanvasWidth()) {
                xCorText = mCanvasSize.getCanvasWidth();
            }
            if (yCorText<0) {
                yCorText = 0;
            } else if (yCorText > mCanvasSize.getCanvasHeight()) {
                yCorText = mCanvasSize.getCanvasHeight();
            }

            // Text bounds are relative to the baseline origin, so origin plus bounds plus padding
            // gives the background box in canvas coordinates.
            float xVal1 = paintTextBound.left + xCorText - mTextPadding;
            float yVal1 = paintTextBound.top + yCorText - mTextPadding;
            float xVal2 = paintTextBound.right + xCorText + mTextPadding;
            float yVal2 = paintTextBound.bottom + yCorText + mTextPadding;

            canvas.drawRect(xVal1, yVal1, xVal2, yVal2, paintRect);
            canvas.drawText(text, xCorText, yCorText, paintText);
        }
        // The angle table is drawn last, on top of vectors and labels.
        DrawAngleInformation(canvas, paintText, midX, midY);
    }

    /*
     * This function draws the angles information on the top left/right corner
     * Displays as Angle of V1/A1 and so on
     */
    protected void DrawAngleInformation(Canvas canvas, Paint paintText, int midx, int midy)
    {
        // 'V12 355°' sizes a table column: each name starts at the column start and its angle text
        // is right-aligned to the column width, so both share a row.
        Rect paintTextBound = new Rect();
        Rect paintTextBound1 = new Rect();
        int xPos, yPos, paddingFromCorner, offsetFromCorner;

        String text = "V12 355°";
        paintText.getTextBounds(text, 0, text.length(), paintTextBound);
        Paint paintRect = new Paint();
        paintRect.setColor(mContext.getResources().getColor(R.color.phasor_background));
        paintRect.setStyle(Paint.Style.FILL);
        paintRect.setStrokeWidth(mTextSize);
        // Example: a 100 × 20 px template gives 10 px corner padding and a 25 px row step (20/4 +
        // 20).
        paddingFromCorner = paintTextBound.width()/10;
        offsetFromCorner = paintTextBound.height()/4 + paintTextBound.height();
        // Current labels use a right-hand column ending one padding from the right edge; voltages
        // use the left column.
        int startWidthI = mCanvasSize.getCanvasWidth() - paintTextBound.width() - paddingFromCorner;

        for (Phasor pv : this.phasorVectors)
        {
            Pattern p = Pattern.compile("(\\d)");
            String text1 = pv.getLabelName();
            String text2 = pv.getLabelAngle();
            paintText.getTextBounds(text2, 0, text2.length(), paintTextBound1);
            boolean bCurrent = text1.startsWith("I");

            Matcher m = p.matcher(text1);
            // The first digit picks the row: channel 1 at one row step, 2 at two, 3 at three. Any
            // other digit, or none, shares the fourth row.
            if (m.find())
            {
                int channelNumber = Integer.parseInt(m.group().substring(0, 1));
                switch (channelNumber)
                {
                    case 1:
                        yPos = offsetFromCorner;
                        break;
                    case 2:
                        yPos = offsetFromCorner * 2;
                        break;
                    case 3:
                        yPos = offsetFromCorner * 3;
                        break;
                    default:
                        yPos = offsetFromCorner * 4;
                        break;
                }
            }
            else
            {
                yPos = offsetFromCorner * 4;
            }
            if (bCurrent)
                xPos = startWidthI;
            else
                xPos = paddingFromCorner;

            canvas.drawText(text1, xPos, yPos, paintText);
            // Right-aligns the angle: with a 100 px template and a 30 px angle it starts 70 px
            // after the name's start.
            canvas.drawText(text2, xPos + paintTextBound.width() - paintTextBound1.width(), yPos, paintText);
        }
    }
}
