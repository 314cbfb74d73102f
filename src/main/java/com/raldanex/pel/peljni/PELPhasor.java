/*
 * Holds one phasor to draw, with its label text, angle, pen type, pen width, magnitude percentage
 * and theta, plus a static list that collects phasors into a batch. Callers add to the list after
 * createNewList, and getPhasors hands over a copy and clears the list, so each batch is delivered
 * once.
 */
package com.raldanex.pel.peljni;

import java.util.ArrayList;

public class PELPhasor {
    /**
     * Shared by all instances and null whenever no batch is pending.
     */
    static public ArrayList<PELPhasor> phasorList;
    private String strLabelName;
    private String strLabelAngle;
    private int nAngle;
    private int nPenType;
    private int nPenWidth;
    private double fMagPercentage;
    private double fTheta;


    public PELPhasor(String strLabelName, String strLabelAngle, int nAngle, int nPenType, int nPenWidth, double fMagPercentage, double fTheta) {

        setStrLabelName(strLabelName);
        setStrLabelAngle(strLabelAngle);
        setnAngle(nAngle);
        setnPenType(nPenType);
        setnPenWidth(nPenWidth);
        setfMagPercentage(fMagPercentage);
        setfTheta(fTheta);

    }

    public void createNewList(){
        // An unconsumed list is kept, so new phasors are appended to it instead of starting fresh.
        if( phasorList == null ) {
            phasorList = new ArrayList<PELPhasor>();
        }
    }

    public void addPhasorToList(PELPhasor newPhasor){
       // Requires createNewList first, because the list is null after every getPhasors call.
       phasorList.add(newPhasor);
    }

    public static ArrayList<PELPhasor> getPhasors(){
        // Never returns null; when no batch is pending, the caller gets an empty list.
        if( phasorList == null ) {
            return new ArrayList<PELPhasor>();
        } else {
            ArrayList<PELPhasor> temp = new ArrayList<>(phasorList);
            // Clearing the reference makes the next call return empty until another batch is
            // built.
            phasorList = null;
            return temp;
        }
    }

    public String getStrLabelName() {
        return strLabelName;
    }

    public String getStrLabelAngle() {
        return strLabelAngle;
    }

    public int getnAngle() {
        return nAngle;
    }

    public int getnPenType() {
        return nPenType;
    }

    public int getnPenWidth() {
        return nPenWidth;
    }

    public double getfMagPercentage() {
        return fMagPercentage;
    }

    public double getfTheta() {
        return fTheta;
    }


    public void setStrLabelName(String strLabelName) {
        this.strLabelName = strLabelName;
    }

    public void setStrLabelAngle(String strLabelAngle) {
        this.strLabelAngle = strLabelAngle;
    }

    public void setnAngle(int nAngle) {
        this.nAngle = nAngle;
    }

    public void setnPenType(int nPenType) {
        this.nPenType = nPenType;
    }

    public void setnPenWidth(int nPenWidth) {
        this.nPenWidth = nPenWidth;
    }

    public void setfMagPercentage(double fMagPercentage) {
        this.fMagPercentage = fMagPercentage;
    }

    public void setfTheta(double fTheta) {
        this.fTheta = fTheta;
    }
}
