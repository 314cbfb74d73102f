/*
 * Option values shared by the real-time screens, each enum pairing a name with an int read through
 * getValue.
 */
package com.raldanex.pel.realtime;

public class RealTimeOptions {
    public static int nMotorListNum;

    /**
     * START lets RealTimePage accept new data; PAUSE keeps the snapshot it already holds and adds
     * a pause marker.
     */
    public enum RUN {
        START(0),
        PAUSE(1);
        private int mValue;
        RUN(int value) {
            this.mValue = value;
        }
        public int getValue() {
            return mValue;
        }
    }

    public enum MOTOR {
        OFF(0),
        ON(1);
        private int mValue;
        MOTOR(int value) {
            this.mValue = value;
        }
        public int getValue() {
            return mValue;
        }
    }

    /**
     * NORMAL and HIGH select the normal or large text style.
     */
    public enum FONT {
        NORMAL(0),
        HIGH(1);
        private int mValue;
        FONT(int value) {
            this.mValue = value;
        }
        public int getValue() {
            return mValue;
        }
    }

    public enum ROTATION {
        COUNTERCLOCKWISE(0),
        CLOCKWISE(1);
        private int mValue;
        ROTATION(int value) {
            this.mValue = value;
        }
        public int getValue() {
            return mValue;
        }
    }
}
