/*
 * Holds one record of thirteen string fields, all set either to empty text by the no-argument
 * constructor or to the given values by the full constructor, and each readable and replaceable
 * through a get/set pair. No field is parsed or checked, so the record carries text exactly as
 * supplied. toString writes the fields as one comma-joined line in declaration order, starting
 * with unit and ending with eco, which gives a fixed column layout that any reader splitting the
 * line must follow.
 */
package com.jallera.bluechen.rhino_app.object;

public class InfoRecord {

    private String unit;

    private String km;
    private String time;
    private String allSpeed;
    private String allRpm;
    private String speed;
    private String avgSpeed;
    private String rpm;
    private String avgRpm;
    private String torsion;
    private String sport;
    private String tour;
    private String eco;


    /**
     * Every field starts as empty text rather than null, so toString on a fresh record gives
     * twelve commas and no "null" text.
     */
    public InfoRecord() {

        this.unit = "";

        this.km = "";
        this.time = "";
        this.allSpeed = "";
        this.allRpm = "";
        this.speed = "";
        this.avgSpeed = "";
        this.rpm = "";
        this.avgRpm = "";
        this.torsion = "";
        this.sport = "";
        this.tour = "";
        this.eco = "";
    }


    /**
     * Arguments are stored as given with no null or format checks; a null argument later prints as
     * "null" in toString.
     */
    public InfoRecord(String unit, String km, String time, String allSpeed, String allRpm, String speed, String avgSpeed,
                      String rpm, String avgRpm, String torsion, String sport, String tour, String eco) {

        this.unit = unit;

        this.km = km;
        this.time = time;
        this.allSpeed = allSpeed;
        this.allRpm = allRpm;
        this.speed = speed;
        this.avgSpeed = avgSpeed;
        this.rpm = rpm;
        this.avgRpm = avgRpm;
        this.torsion = torsion;
        this.sport = sport;
        this.tour = tour;
        this.eco = eco;
    }


    /**
     * The setters accept any text; a value containing a comma adds a column to the toString line
     * and shifts every later field for anyone who splits it.
     */
    public String getUnit() {return unit;} public void setUnit(String unit) {this.unit = unit;}

    public String getKm() {return km;} public void setKm(String km) {this.km = km;}
    public String getTime() {return time;} public void setTime(String time) {this.time = time;}
    public String getAllSpeed() {return allSpeed;} public void setAllSpeed(String allSpeed) {this.allSpeed = allSpeed;}
    public String getAllRpm() {return allRpm;} public void setAllRpm(String allRpm) {this.allRpm = allRpm;}
    public String getSpeed() {return speed;} public void setSpeed(String speed) {this.speed = speed;}
    public String getAvgSpeed() {return avgSpeed;} public void setAvgSpeed(String avgSpeed) {this.avgSpeed = avgSpeed;}
    public String getRpm() {return rpm;} public void setRpm(String rpm) {this.rpm = rpm;}
    public String getAvgRpm() {return avgRpm;} public void setAvgRpm(String avgRpm) {this.avgRpm = avgRpm;}
    public String getTorsion() {return torsion;} public void setTorsion(String torsion) {this.torsion = torsion;}

    public String getSport() {return sport;} public void setSport(String sport) {this.sport = sport;}
    public String getTour() {return tour;} public void setTour(String tour) {this.tour = tour;}
    public String getEco() {return eco;} public void setEco(String eco) {this.eco = eco;}


    @Override
    public String toString() {

        // There is no quoting or escaping; for example, unit "A", km "12" and the rest empty give
        // "A,12" followed by eleven commas.
        return unit + "," + km + "," + time + "," + allSpeed + "," + allRpm + "," + speed +
                "," + avgSpeed + "," + rpm + "," + avgRpm + "," + torsion + "," + sport + "," + tour + "," + eco;
    }
}
