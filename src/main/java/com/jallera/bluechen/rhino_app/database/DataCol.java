/*
 * Holds string constants for table names, column names, file names and value keys, plus one
 * database version. Most of the constants are not used by the other code in this document. Several
 * names share the same text, for example DEVICE_ID and INFO_ID are both "id".
 */
package com.jallera.bluechen.rhino_app.database;

public class DataCol {

    /**
     * Only the table name is defined here, with no column constants of its own.
     */
    public static final String FILE_TABLE_NAME = "file_table";

    public static final String SERVER_USER_TABLE = "server_user_table";
    public static final String SERVER_USER_ID = "server_user_id";
    public static final String SERVER_USER_NAME = "server_user_name";
    public static final String SERVER_USER_EMAIL = "server_user_email";
    public static final String SERVER_USER_PASSWORD = "server_user_password";

    /**
     * Table for bike numbers that have been connected over Bluetooth.
     */
    public static final String SERVER_BIKE_USER_TABLE = "bike_user_data_table";  //藍芽連接過的車號資訊
    public static final String SERVER_BIKE_INFO_TABLE = "bike_info_data_table";
    public static final String SERVER_USER_BIKE_ID = "server_user_bike_id";

    /**
     * DataAccess uses this table and its three columns below for every insert, query and delete.
     */
    public static final String DEVICE_TABLE_NAME = "device_table";  //記錄藍芽連接過的裝置資料
    /**
     * DataAccess.deleteData writes "id=" directly into its where clause instead of using this
     * constant, so renaming the column means changing both places.
     */
    public static final String DEVICE_ID = "id";
    public static final String DEVICE_NAME = "name";
    public static final String DEVICE_ADDR = "address";
    /**
     * The device database's version, which DataAccess passes to SqliteHelper.
     */
    public static final int DEVICE_VERSION = 1;

    /**
     * Table for user data.
     */
    public static final String INFO_TABLE_NAME = "info_table";  //使用者資料表
    /**
     * Same text as DEVICE_ID; the two columns live in different tables.
     */
    public static final String INFO_ID = "id";
    public static final String INFO_ALL_RPM = "all_rpm";
    public static final String INFO_AVG_RPM = "avg_rpm";
    public static final String INFO_ALL_SPEED = "all_speed";
    public static final String INFO_AVG_SPEED= "avg_speed";
    public static final String INFO_SPEED = "speed";
    public static final String INFO_TORSION = "torsion";
    public static final String INFO_RPM = "rpm";
    public static final String INFO_KM = "km";
    public static final String INFO_TIME = "time";
    public static final String INFO_SPORT = "sport";
    public static final String INFO_ECO = "eco";
    public static final String INFO_TOUR = "tour";
    public static final String INFO_UNIT = "unit";

    /**
     * These are file names, not table names.
     */
    public static final String BATTERY_FILE_NAME = "battery";
    public static final String DRIVER_FILE_NAME = "driver";
    public static final String DISPLAY_FILE_NAME = "display";

    /**
     * USER_SPEED and USER_RPM hold the same text as INFO_SPEED and INFO_RPM, so a stored key alone
     * cannot tell which group wrote it.
     */
    public static final String USER_SPEED = "speed";
    public static final String USER_TORQUE = "torque";
    public static final String USER_RPM = "rpm";
    public static final String USER_CURRENT = "current";
    public static final String USER_BATT = "batt";
    public static final String USER_BATTPERC = "battperc";
    public static final String USER_ASSTIST = "assistLevel";
    public static final String USER_LATITUDE = "latitude";
    public static final String USER_LONGITUDE = "longitude";
    public static final String USER_INFO = "informationSetting";

    public static final String SETTING_STRING = "activity";

    public static final String DASHBOARD_DATA_TABLE = "dashboard_data_table";
    public static final String DASHBOARD_DATA_CITY = "dashboard_data_city";
    public static final String DASHBOARD_DATA_WEATHER = "dashboard_data_weather";
    public static final String DASHBOARD_DATA_WEATHER_ICON = "dashboard_data_weather_icon";
}
