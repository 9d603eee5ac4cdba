/*
 * Plain holder for one live sample: speed, current, rpm, torque, position, assist level and
 * battery, all zero by default.
 */
package com.jallera.bluechen.rhino_app.ServerComm;

public class BikeUserData{
	public int speed = 0;
	public int current = 0;
	public int rpm = 0;
	public int torque = 0;
	public float latitude = 0;
	public float longitude = 0;
	public int assistLevel = 0;
	public int informationSetting = 0;
	public int batt = 0;
	public int battPerc = 0;
}
