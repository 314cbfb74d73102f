/*
 * Plain mutable record of one motor's data: fKW, fHP, nRPM, nIE, fEfficiency75 and the four
 * coefficients fCoefA0 to fCoefA3. The single constructor sets them all, and they stay public
 * fields with no checks or derived values.
 */
package com.raldanex.pel.realtime;

public class MotorInfo {

    public int nRPM;
    public int nIE;
    public double fKW;
    public double fHP;
    public double fEfficiency75;
    public double fCoefA0, fCoefA1, fCoefA2, fCoefA3;

    public MotorInfo(double fKW, double fHP, int nRPM, int nIE, double fEfficiency75, double fCoefA0, double fCoefA1, double fCoefA2, double fCoefA3) {
        this.fKW = fKW;
        this.fHP = fHP;
        this.nRPM = nRPM;
        this.nIE = nIE;
        this.fEfficiency75 = fEfficiency75;
        this.fCoefA0 = fCoefA0;
        this.fCoefA1 = fCoefA1;
        this.fCoefA2 = fCoefA2;
        this.fCoefA3 = fCoefA3;
    }
}
