/*
 * Holds one phasor's label, pen type, pen width, magnitude percentage and angle, and gathers
 * phasors into a static list that getPhasors hands out once.
 */
package com.raldanex.peljni;

import java.util.ArrayList;

/**
 * A phasor to be drawn in the phasor diagram
 */
public class PELPhasor
{
	private String strLabel;
	private int nPenType;
	private int nPenWidth;
	private double fMagPercentage;
	private double fTheta;

	public static ArrayList<PELPhasor> phasorList;

	public PELPhasor(String label, int penType, int penWidth, double magnitude, double theta){
		setStrLabel(label);
		setnPenType(penType);
		setnPenWidth(penWidth);
		setfMagPercentage(magnitude);
		setfTheta(theta);
	}

	/**
	 * Creates the list only when none exists, so repeated calls keep phasors already gathered.
	 * addPhasorToList needs this first because phasorList starts null.
	 */
	public void createNewList(){
		if(phasorList == null){
			phasorList = new ArrayList<PELPhasor>();
		}
	}

	public void addPhasorToList(PELPhasor pel){
		phasorList.add(pel);
	}

    /**
     * Returns a copy and sets the shared list to null, so each batch is handed out once and the
     * next createNewList starts fresh. With no list it returns an empty list, never null.
     */
    public static ArrayList<PELPhasor> getPhasors(){
    	ArrayList<PELPhasor> res = null;
    	if(phasorList == null){
    		res = new ArrayList<PELPhasor>();
    	}
    	else{
    		//copy the collected phasors
    		res = new ArrayList<PELPhasor>(phasorList);
    		//clear the original list
    		phasorList = null;
    	}

    	return res;
    }

	public String getStrLabel() {
		return strLabel;
	}

	public int getnPenType() {
		return nPenType;
	}

	public int getnPenWidth() {
		return nPenWidth;
	}

	public double getfMagPercentage(){
		return fMagPercentage;
	}

	public double getfTheta() {
		return fTheta;
	}

	public void setStrLabel(String strLabel) {
		this.strLabel = strLabel;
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
