package com.raldanex.pel.devices;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Represents a phasor displayed on the phase diagram.
 */
public class Phasor implements Parcelable {

    /**
     * Text label drawn next to the phasor; must be non-null, because hashCode and equals call
     * methods on it.
     */
    private final String labelName;

    /**
     * Formatted angle label; must be non-null for the same reason as labelName.
     */
    private final String labelAngle;

    private final int angle;

    private final double magnitude;

    /**
     * Angle in radians, not bounded to one turn; calculatePositiveTheta handles negative values.
     */
    private final double theta;

    private final PenType type;

    private final PenWidth width;

    public Phasor(String labelName, String labelAngle, int angle, double magnitude,
                  double theta, PenType type, PenWidth width) {
        this.labelName = labelName;
        this.labelAngle = labelAngle;
        this.angle = angle;
        this.magnitude = magnitude;
        this.theta = theta;
        this.type = type;
        this.width = width;
    }

    /**
     * Get the name used to label the phasor.
     */
    public String getLabelName() {
        return labelName;
    }

    /**
     * Get the format value of the angle used to label the phasor.
     */
    public String getLabelAngle() {
        return labelAngle;
    }

    /**
     * Get the format value used to label the phasor.
     */
    public int getAngle() {
        return angle;
    }

    /**
     * Get the magnitude of the phasor.
     */
    public double getMagnitude() {
        return magnitude;
    }

    /**
     * Get the angle of the phasor in radians.
     */
    public double getTheta() {
        return theta;
    }

    /**
     * Get the width of the pen used to draw the phasor.
     */
    public PenWidth getPenWidth() {
        return width;
    }

    /**
     * Get the type of the pen used to draw the phasor.
     */
    public PenType getPenType() {
        return type;
    }

    /**
     * Get a hash code for this Phasor. Equal Phasors have equal, though maybe not unique,
     * hash codes.
     */
    @Override
    public int hashCode() {
        // Doubles are truncated to int, so phasors whose magnitude or theta differ only in the
        // fraction share a hash. Equal phasors still hash alike, since equals compares the exact
        // values.
        return labelName.hashCode() + labelAngle.hashCode() + angle + (int) magnitude
                + (int) theta + type.hashCode() + width.hashCode();
    }

    /**
     * Test whether two Phasors are equal. This includes checking whether they would be drawn
     * differently.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Phasor))
            return false;
        Phasor p = (Phasor) obj;
        // The pen fields are enums, so == is enough; any change in label, value or pen makes two
        // phasors unequal.
        return p.labelName.equals(labelName)
                && p.labelAngle.equals(labelAngle)
                && p.angle == angle
                && p.magnitude == magnitude
                && p.theta == theta
                && p.type == type
                && p.width == width;
    }

    /**
     * Convert theta values to degrees.
     */
    public double calculateDegrees(){
        // Example: theta = -π/2 becomes 3π/2, which gives 270 degrees.
        return calculatePositiveTheta() * 180.0 / Math.PI;
    }

    /**
     * Get theta adjusted by full turns when it is negative.
     */
    public double calculatePositiveTheta() {
        // A theta of zero or above is returned unchanged. Example: -π/2 gives adjustment 0 and t =
        // π/2, so phi = -π/2 + 2π = 3π/2.
        double phi = theta;
        if (theta < 0.0) {
            int adjustment = (int)Math.ceil(theta / (2.0 * Math.PI));
            double t = Math.abs(theta) % (2.0 * Math.PI);
            if (t > 0.0) {
                phi += -2.0 * Math.PI * adjustment + (t > 0.0 ? 2.0 * Math.PI : 0.0);
            }
        }
        return phi;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Write order must match the read order in Phasor(Parcel); a change to one needs the same
        // change to the other.
        out.writeString(labelName);
        out.writeString(labelAngle);
        out.writeInt(angle);
        out.writeDouble(magnitude);
        out.writeDouble(theta);
        // Enums go through Serializable and are cast back on read.
        out.writeSerializable(type);
        out.writeSerializable(width);
    }

    private Phasor(Parcel in) {
        labelName = in.readString();
        labelAngle = in.readString();
        angle = in.readInt();
        magnitude = in.readDouble();
        theta = in.readDouble();
        type = (PenType) in.readSerializable();
        width = (PenWidth) in.readSerializable();
    }

    public static final Creator<Phasor> CREATOR = new Creator<Phasor>() {
        @Override
        public Phasor createFromParcel(Parcel source) {
            return new Phasor(source);
        }

        @Override
        public Phasor[] newArray(int size) {
            return new Phasor[size];
        }
    };

    /**
     * Enumerates the different line styles used to draw phasors.
     */
    public static enum PenType {

        SOLID(0),

        /**
         * Code 1 has no PenType, so from(1) throws.
         */
        DOTTED(2);

        private final int type;

        PenType(int type) {
            this.type = type;
        }

        /**
         * Throws IllegalArgumentException for any code not listed above.
         */
        public static PenType from(int type) {
            for (PenType penType : values()) {
                if (penType.type == type)
                    return penType;
            }
            throw new IllegalArgumentException("Unknown pen type " + type);
        }
    }

    /**
     * Enumerates the different line weights used to draw phasors.
     */
    public static enum PenWidth {

        /**
         * Codes are THICK = 2 and THIN = 1; from() throws for any other value.
         */
        THICK(2), THIN(1);

        private final int type;

        PenWidth(int type) {
            this.type = type;
        }

        public static PenWidth from(int width) {
            for (PenWidth penWidth : values()) {
                if (penWidth.type == width)
                    return penWidth;
            }
            throw new IllegalArgumentException("Unknown pen width " + width);
        }
    }
}
