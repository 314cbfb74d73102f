/*
 * Plain data holder for one snapshot of live readings. It has public fields only and no behaviour,
 * so whatever fills it writes the fields directly and readers pick them up by name. PELWrapper
 * passes an instance to the native startRealTime call together with the instrument and
 * realtime-view handles. Most quantities appear as preformatted text in a _Display field. Some
 * also carry a numeric _Value field for code that must compute or compare rather than show text.
 */
package com.raldanex.pel.peljni;

/**
 * Fields start as null for Strings and as 0 or 0.0 for numbers, so a reader cannot tell an unset
 * numeric field from a real zero reading without other state.
 */
public class PELRealtimeValues {
    /**
     * Display strings are ready to show; when a matching _Value field exists, read that instead of
     * parsing the text back into a number.
     */
    public String RMS_F_Display;
    public String RMS_U12_Display;
    public String RMS_U23_Display;
    public String RMS_U31_Display;
    public String RMS_V1_Display;
    public String RMS_V2_Display;
    public String RMS_V3_Display;
    public String RMS_VN_Display;
    public String RMS_I1_Display;
    public String RMS_I2_Display;
    public String RMS_I3_Display;
    public String RMS_IN_Display;
    public String RMS_U12_THD_Display;
    public String RMS_U23_THD_Display;
    public String RMS_U31_THD_Display;
    public String RMS_V1_THD_Display;
    public String RMS_V2_THD_Display;
    public String RMS_V3_THD_Display;
    public String RMS_I1_THD_Display;
    public String RMS_I2_THD_Display;
    public String RMS_I3_THD_Display;
    public String RMS_IN_THD_Display;
    public String RMS_V_Unb_Display;
    public String RMS_CFV1_Display;
    public String RMS_CFV2_Display;
    public String RMS_CFV3_Display;
    public String RMS_CFI1_Display;
    public String RMS_CFI2_Display;
    public String RMS_CFI3_Display;
    /**
     * These are text forms of angles; the numeric angles are the double fields further down, which
     * keep fractions an int would drop.
     */
    public String Phasor_V1Angle_Display;
    public String Phasor_V2Angle_Display;
    public String Phasor_V3Angle_Display;
    public String Phasor_I1Angle_Display;
    public String Phasor_I2Angle_Display;
    public String Phasor_I3Angle_Display;
    public String Phasor_U12U31Angle_Display;
    public String Phasor_U23U12Angle_Display;
    public String Phasor_U31U23Angle_Display;
    public String Phasor_V1I1Angle_Display;
    public String Phasor_V2I2Angle_Display;
    public String Phasor_V3I3Angle_Display;
    /**
     * Only P1 has its int value declared among the display fields; the P2, P3 and PT values sit
     * with the other int power values near the end, so code touching all power values must cover
     * both places.
     */
    public int Power_P1_Value;
    public String Power_P1_Display;
    public String Power_P2_Display;
    public String Power_P3_Display;
    public String Power_PT_Display;
    public String Power_QT_Display;
    public String Power_ST_Display;
    public String Power_PartialQ1_Display;
    public String Power_PartialQ2_Display;
    public String Power_PartialQ3_Display;
    public String Power_PartialQ4_Display;
    public String Power_Total_PLoad_Display;
    public String Power_Total_PSource_Display;
    public String Power_Total_SLoad_Display;
    public String Power_Total_SSource_Display;
    public String Power_Q1_Display;
    public String Power_Q2_Display;
    public String Power_Q3_Display;
   public String Power_TotalQ1_Display;
    public String Power_TotalQ2_Display;
    public String Power_TotalQ3_Display;
    public String Power_TotalQ4_Display;
    public String Power_S1_Display;
    public String Power_S2_Display;
    public String Power_S3_Display;
    /**
     * Int value fields hold whole numbers only; any fraction shown in the matching display string
     * is not kept here.
     */
    public int Power_S1_Value;
    public int Power_S2_Value;
    public int Power_S3_Value;

    public String Power_CosPhi1_Display;
    public String Power_CosPhiT_Display;
    public String Power_CosPhi2_Display;
    public String Power_CosPhi3_Display;
    public String Power_PF1_Display;
    public String Power_PF2_Display;
    public String Power_PF3_Display;
    public String Power_PFT_Display;
    public String Power_TanPhi_Display;
    public String Power_Partial_PLoad_Display;
    public String Power_Partial_PSource_Display;
    public String Power_Partial_SLoad_Display;
    public String Power_Partial_SSource_Display;
    public String DC_V1_Display;
    public String DC_V2_Display;
    public String DC_V3_Display;
    public String DC_VN_Display;
    public String DC_I1_Display;
    public String DC_I2_Display;
    public String DC_I3_Display;
    public String DC_IN_Display;
    public String DC_P1_Display;
    public String DC_P2_Display;
    public String DC_P3_Display;
    public String DC_PT_Display;
    public String DC_Total_P_Display;
    public String DC_Partial_P_Display;
    /**
     * DC power has numeric values for PT and the three single values P1 to P3, the same four that
     * have DC display strings apart from the total and partial ones.
     */
    public int DC_PT_Value;
    public int DC_P1_Value;
    public int DC_P2_Value;
    public int DC_P3_Value;
    /**
     * The phasor angles are the only double fields. U12, U23 and U31 have single numeric angles
     * here, but their display strings are pairwise (U12U31 and so on), so the two sets do not
     * match one to one.
     */
    public double Phasor_U12Angle_Value;
    public double Phasor_U23Angle_Value;
    public double Phasor_U31Angle_Value;
    public double Phasor_V1Angle_Value;
    public double Phasor_V2Angle_Value;
    public double Phasor_V3Angle_Value;
    public double Phasor_I1Angle_Value;
    public double Phasor_I2Angle_Value;
    public double Phasor_I3Angle_Value;
    /**
     * Q has int values for 1 to 3 and the total, but the per-quadrant and load/source Q figures
     * exist only as display strings.
     */
    public int Power_P2_Value;
    public int Power_P3_Value;
    public int Power_PT_Value;
    public int Power_Q1_Value;
    public int Power_Q2_Value;
    public int Power_Q3_Value;
    public int Power_QT_Value;
    public int Power_ST_Value;
}
