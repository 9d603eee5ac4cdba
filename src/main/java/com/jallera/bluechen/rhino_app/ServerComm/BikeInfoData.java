/*
 * Mutable holder for per-index odometer, time, current, speed, rpm and pedal torque statistics,
 * each in a lifetime and a trip variant, plus identity and version strings and battery charge
 * counters. BikeData.updateInfoData reads the int arrays at indexes 1 to 9 and the five battery
 * counters.
 */
package com.jallera.bluechen.rhino_app.ServerComm;

public class BikeInfoData {
	/**
	 * Ten slots, indexes 0 to 9; replacing an array with a shorter one makes updateInfoData throw
	 * at index 9.
	 */
	public int[] odo = new int[10];
	public int[] odoTime = new int[10];
	public int[] avgBattCurrent = new int[10];
	public int[] maxSpeed = new int[10];
	public int[] avgSpeed = new int[10];
	public int[] maxRpm = new int[10];
	public int[] avgRpm = new int[10];
	public int[] maxPedalTorque = new int[10];
	public int[] avgPedalTorque = new int[10];
	public int[] tripOdo = new int[10];
	public int[] tripOdoTime = new int[10];
	public int[] tripAvgBattCurrent = new int[10];
	public int[] tripMaxSpeed = new int[10];
	public int[] tripAvgSpeed = new int[10];
	public int[] tripMaxRpm = new int[10];
	public int[] tripAvgRpm = new int[10];
	public int[] tripMaxPedalTorque = new int[10];
	public int[] tripAvgPedalTorque = new int[10];
	public String frameNumber = "";
	public String dispHwVer = "";
	public String dispSwVer = "";
	public String drvHwVer = "";
	public String drvSwVer = "";
	public String batHwVer = "";
	public String batSwVer = "";
	public String batFccOld;
	public String tripSportDist = "";
	public String tripSportTime = "";
	public String tripSportAvgSpd = "";
	public String tripTourDist = "";
	public String tripTourTime = "";
	public String tripTourAvgSpd = "";
	public String tripEcoDist = "";
	public String tripEcoTime = "";
	public String tripEcoAvgSpd = "";
	public String tripAutoDist = "";
	public String tripAutoTime = "";
	public String tripAutoAvgSpd = "";
	public String batChgc = "";
	public String batChgfc = "";
	public String batFcc = "";
	public String batFcci = "";
	/**
	 * Copied into the payload unchanged, under keys equal to their own names.
	 */
	public int battAfterFullCharge;
	public int battAfterInitFullCharge;
	public int battCharge8590Count;
	public int battChargeFcciCount;
	public int battChargeCount;
	/**
	 * Sets every slot 0 to 9 of all eighteen arrays, and the five counters, to zero.
	 */
	public BikeInfoData(){
		for(int i=0; i<=9; i++){
			odo[i] = 0;
			odoTime[i] = 0;
			avgBattCurrent[i] = 0;
			maxSpeed[i] = 0;
			avgSpeed[i] = 0;
			maxRpm[i] = 0;
			avgRpm[i] = 0;
			maxPedalTorque[i] = 0;
			avgPedalTorque[i] = 0;
			tripOdo[i] = 0;
			tripOdoTime[i] = 0;
			tripAvgBattCurrent[i] = 0;
			tripMaxSpeed[i] = 0;
			tripAvgSpeed[i] = 0;
			tripMaxRpm[i] = 0;
			tripAvgRpm[i] = 0;
			tripMaxPedalTorque[i] = 0;
			tripAvgPedalTorque[i] = 0;
		}
		battAfterFullCharge = 0;
		battAfterInitFullCharge = 0;
		battCharge8590Count = 0;
		battChargeFcciCount = 0;
		battChargeCount = 0;
	}
}
