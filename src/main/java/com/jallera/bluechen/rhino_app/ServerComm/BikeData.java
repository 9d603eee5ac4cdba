/*
 * Turns the bike data holders into JSON objects for upload: lifetime and trip statistics from
 * BikeInfoData, one live sample from BikeUserData, and the error log from BikeErrorData. Each
 * static method builds a fresh JSONObject from public array and field values and returns it
 * without sending anything, so the caller passes the result on to the HTTP layer. The info and
 * user payloads are stamped with the phone clock at build time.
 */
package com.jallera.bluechen.rhino_app.ServerComm;

import org.json.JSONArray;
import org.json.JSONObject;

public class BikeData{
	
	/**
	 * Writes eighteen keys per index, each named by appending L and the index, so index 3 yields
	 * odoL3, tripMaxSpeedL3 and so on; every array must have at least ten slots or index 9 throws.
	 */
	public static JSONObject updateInfoData(BikeInfoData mBikeInfoData) throws Exception{
		JSONObject payload = new JSONObject();
		
		// Runs from 1 to 9 inclusive, so slot 0 of these arrays is never sent.
		for(int i=1; i<=9; i++){
			payload.put("odoL"+i, mBikeInfoData.odo[i]);
			payload.put("odoTimeL"+i, mBikeInfoData.odoTime[i]);
			payload.put("avgBattCurrentL"+i, mBikeInfoData.avgBattCurrent[i]);
			payload.put("maxSpeedL"+i, mBikeInfoData.maxSpeed[i]);
			payload.put("avgSpeedL"+i, mBikeInfoData.avgSpeed[i]);
			payload.put("maxRpmL"+i, mBikeInfoData.maxRpm[i]);
			payload.put("avgRpmL"+i, mBikeInfoData.avgRpm[i]);
			payload.put("maxPedalTorqueL"+i, mBikeInfoData.maxPedalTorque[i]);
			payload.put("avgPedalTorqueL"+i, mBikeInfoData.avgPedalTorque[i]);
			
			payload.put("tripOdoL"+i, mBikeInfoData.tripOdo[i]);
			payload.put("tripOdoTimeL"+i, mBikeInfoData.tripOdoTime[i]);
			payload.put("tripAvgBattCurrentL"+i, mBikeInfoData.tripAvgBattCurrent[i]);
			payload.put("tripMaxSpeedL"+i, mBikeInfoData.tripMaxSpeed[i]);
			payload.put("tripAvgSpeedL"+i, mBikeInfoData.tripAvgSpeed[i]);
			payload.put("tripMaxRpmL"+i, mBikeInfoData.tripMaxRpm[i]);
			payload.put("tripAvgRpmL"+i, mBikeInfoData.tripAvgRpm[i]);
			payload.put("tripMaxPedalTorqueL"+i, mBikeInfoData.tripMaxPedalTorque[i]);
			payload.put("tripAvgPedalTorqueL"+i, mBikeInfoData.tripAvgPedalTorque[i]);
		}
		
		payload.put("battAfterFullCharge", mBikeInfoData.battAfterFullCharge);
		payload.put("battAfterInitFullCharge", mBikeInfoData.battAfterInitFullCharge);
		payload.put("battCharge8590Count", mBikeInfoData.battCharge8590Count);
		payload.put("battChargeFcciCount", mBikeInfoData.battChargeFcciCount);
		payload.put("battChargeCount", mBikeInfoData.battChargeCount);
		
		// Milliseconds since the epoch from the phone clock, not a server time.
		Long startTime = System.currentTimeMillis();
		payload.put("localUpdatedAt", startTime);
		return payload;
	}
	
	/**
	 * Wraps the single sample in a one-element userData array and stamps both the outer object and
	 * the sample with the same time value.
	 */
	public static JSONObject updateUserData(BikeUserData mBikeUserData) throws Exception{
		JSONObject payload = new JSONObject();
		JSONArray userDataArray = new JSONArray();
		JSONObject payloadUserData = new JSONObject();
		
		Long startTime = System.currentTimeMillis();
		payload.put("localUpdatedAt", startTime);
		
		payloadUserData.put("speed", mBikeUserData.speed);
		payloadUserData.put("current", mBikeUserData.current);
		payloadUserData.put("rpm", mBikeUserData.rpm);
		payloadUserData.put("torque", mBikeUserData.torque);
		payloadUserData.put("latitude", mBikeUserData.latitude);
		payloadUserData.put("longitude", mBikeUserData.longitude);
		payloadUserData.put("assistLevel", mBikeUserData.assistLevel);
		payloadUserData.put("informationSetting", mBikeUserData.informationSetting);
		payloadUserData.put("batt", mBikeUserData.batt);
		payloadUserData.put("battPerc", mBikeUserData.battPerc);
		payloadUserData.put("localUpdatedAt", startTime);
		
		// userDataArray
		userDataArray.put(payloadUserData);
		payload.put("userData",userDataArray);
		return payload;
	}
	
	public static JSONObject updateLogs(BikeErrorData mBikeErrorData) throws Exception{
		JSONObject payload = new JSONObject();
		JSONArray logsArray = new JSONArray();
		
		// Sends slots 1 to 8 in order as an array of odo/errorCode objects; slot 0 is skipped.
		for(int i=1; i<=8; i++){
			JSONObject payloadLogs = new JSONObject();
			payloadLogs.put("odo", mBikeErrorData.odo[i]);
			payloadLogs.put("errorCode", mBikeErrorData.errorCode[i]);
			logsArray.put(payloadLogs);
		}
		
		payload.put("logs",logsArray);
		return payload;
	}
	
}
