/*
 * Holds one phasor's display data: name label, angle label, an int angle, pen style and width,
 * magnitude, theta in radians and x and y components. Instances come only from the Builder, whose
 * values are copied once at build time. Unset fields stay null or zero, and nothing checks that
 * components, magnitude and theta agree. Every field can still be changed through setters after
 * construction.
 */
package com.raldanex.pel.realtime;

public class PhasorVector {

    private String mLabelName;
    private String mLabelAngle;
    private int mAngle;
    private PenType mPenType;
    private PenWidth mPenWidth;
    private double mMagnitude;
    private double mTheta;
    private double mXComponent;
    private double mYComponent;

    public enum PenType {
        SOLID_LINE, DOTTED_LINE;

        /**
         * Maps 0 to SOLID_LINE and 2 to DOTTED_LINE; every other value, 1 included, yields null,
         * so callers must handle a missing pen type.
         */
        public static PenType fromInt(int penType) {
            if (penType == 0) {
                return SOLID_LINE;
            }
            else if (penType == 2) {
                return DOTTED_LINE;
            }
            return null;
        }
    }

    public enum PenWidth {
        DEFAULT_WIDTH, HALF_WIDTH
    }

    /**
     * Copies the builder's values, so later builder calls do not alter this vector.
     */
    private PhasorVector(Builder builder) {
        this.mLabelName = builder.mLabelName;
        this.mLabelAngle = builder.mLabelAngle;
        this.mAngle = builder.mAngle;
        this.mPenType = builder.mPenType;
        this.mPenWidth = builder.mPenWidth;
        this.mMagnitude = builder.mMagnitude;
        this.mTheta = builder.mTheta;
        this.mXComponent = builder.mXComponent;
        this.mYComponent = builder.mYComponent;
    }

    public String getLabelName() {
        return mLabelName;
    }

    public String getLabelAngle() {
        return mLabelAngle;
    }

    public int getAngle() {
        return mAngle;
    }

    public void setLabelName(String name) {
        this.mLabelName = name;
    }

    /**
     * Writes the angle label returned by getLabelAngle, not the name.
     */
    public void setLabel(String label) {
        this.mLabelAngle = label;
    }

    public void setAngle(int angle) {
        this.mAngle = angle;
    }

    public PenType getPenType() {
        return mPenType;
    }

    public void setPenType(PenType penType) {
        this.mPenType = penType;
    }

    public PenWidth getPenWidth() {
        return mPenWidth;
    }

    public void setPenWidth(PenWidth penWidth) {
        this.mPenWidth = penWidth;
    }

    public double getMagnitude() {
        return mMagnitude;
    }

    public void setMagnitude(double mMagnitude) {
        this.mMagnitude = mMagnitude;
    }

    public double getTheta() {
        return mTheta;
    }

    public void setTheta(double mTheta) {
        this.mTheta = mTheta;
    }

    /**
     * Returns the x component given through Builder.setXComponent or setXMagnitude; it is stored,
     * not derived from magnitude and theta.
     */
    public double getXMagnitude() {
        return mXComponent;
    }

    public void setXMagnitude(double mXComponent) {
        this.mXComponent = mXComponent;
    }

    /**
     * Stored y component, likewise independent of magnitude and theta.
     */
    public double getYMagnitude() {
        return mYComponent;
    }

    public void setYMagnitude(double mYComponent) {
        this.mYComponent = mYComponent;
    }

    /**
     * Converts theta from radians with no wrapping: π/2 gives 90 and −π/4 gives −45.
     */
    public double calculateDegrees() {
        return mTheta * 180.0 / Math.PI;
    }

    /**
     * Each setter returns the builder for chaining; build can be called repeatedly, each time
     * giving a new vector with the builder's current values.
     */
    public static class Builder {
        private String mLabelName;
        private String mLabelAngle;
        private int mAngle;
        private PenType mPenType;
        private PenWidth mPenWidth;
        private double mMagnitude;
        private double mTheta;
        private double mXComponent;
        private double mYComponent;

        public Builder setLabelName(String labelName) {
            this.mLabelName = labelName;
            return this;
        }

        public Builder setLabelAngle(String labelAngle) {
            this.mLabelAngle = labelAngle;
            return this;
        }

        public Builder setAngle(int angle) {
            this.mAngle = angle;
            return this;
        }

        public Builder setPenType(PenType penType) {
            this.mPenType = penType;
            return this;
        }

        public Builder setPenWidth(PenWidth penWidth) {
            this.mPenWidth = penWidth;
            return this;
        }

        public Builder setMagnitude(double magnitude) {
            this.mMagnitude = magnitude;
            return this;
        }

        public Builder setTheta(double theta) {
            this.mTheta = theta;
            return this;
        }

        public Builder setXComponent(double x_component) {
            this.mXComponent = x_component;
            return this;
        }

        public Builder setYComponent(double y_component) {
            this.mYComponent = y_component;
            return this;
        }

        public PhasorVector build() {
            return new PhasorVector(this);
        }

    }
}
