/*
 * Parallel odometer and error-code arrays of nine slots, zeroed or emptied at construction.
 */
package com.jallera.bluechen.rhino_app.ServerComm;

public class BikeErrorData {
	public int[] odo = new int[9];
	public String[] errorCode = new String[9];
	public BikeErrorData(){
		for(int i=0; i<=8; i++){
			odo[i] = 0;
			errorCode[i] = "";
		}
	}
}
