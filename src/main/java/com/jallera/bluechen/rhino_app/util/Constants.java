/*
 * Holds the shared vocabulary for talking to a bike's display, driver and battery units over a
 * byte protocol, and for labelling results inside the app. It provides ready-made command frames,
 * the header, control and opcode bytes they are built from, and the index of each field within a
 * frame. It also provides hex-text command strings, storage keys and action names. Nothing here
 * runs: every member is a static constant that callers read directly. Several values appear twice
 * under different names, as a byte and an int or as a frame and a hex string, so editing one copy
 * without the other splits them.
 */
package com.jallera.bluechen.rhino_app.util;

/**
 * Has no instance state and no methods of its own. The implicit public constructor is its only
 * non-static member.
 */
public class Constants {
    public static final String Progress_LOADING = "loading";

    public static final String FOLDER_PATH = "/hyenaApp";

    /**
     * Seven file names numbered 0 to 6, while the numbers in the file names run from 1 to 7. For
     * example, MODE_TXT_0 names Para_Drv_Set1.txt, so index i maps to Set(i+1).
     */
    public static final String MODE_TXT_0 = "Para_Drv_Set1.txt";
    public static final String MODE_TXT_1 = "Para_Drv_Set2.txt";
    public static final String MODE_TXT_2 = "Para_Drv_Set3.txt";
    public static final String MODE_TXT_3 = "Para_Drv_Set4.txt";
    public static final String MODE_TXT_4 = "Para_Drv_Set5.txt";
    public static final String MODE_TXT_5 = "Para_Drv_Set6.txt";
    public static final String MODE_TXT_6 = "Para_Drv_Set7.txt";

    /**
     * These are key strings, so the literal text identifies an entry, not the constant's name.
     * UPDATE_TEXT, UPDATE_START and UPDATE_END hold values spelled updata_, and a key written out
     * by hand must use that spelling to match.
     */
    public static final String UPDATE_TXT_PARAM = "update.txt.param";
    public static final String MODE_TXT_PARAM = "mode.txt.param";
    public static final String UPDATE_TEXT = "updata_text";

    /**
     * Each of the AUTO, TOUR, SPORT and ECO blocks has the same twelve suffixes in the same order:
     * nine plain keys followed by three _STR keys. Only the group word in each value differs.
     */
    public static final String DISP_AUTO_ACUR = "disp_auto_acur";
    public static final String DISP_AUTO_ARPM = "disp_auto_arpm";
    public static final String DISP_AUTO_ASPD = "disp_auto_aspd";
    public static final String DISP_AUTO_ATOR = "disp_auto_ator";
    public static final String DISP_AUTO_DIST = "disp_auto_dist";
    public static final String DISP_AUTO_HRPM = "disp_auto_hrpm";
    public static final String DISP_AUTO_HSPD = "disp_auto_hspd";
    public static final String DISP_AUTO_HTOR = "disp_auto_htor";
    public static final String DISP_AUTO_TIME = "disp_auto_time";
    public static final String DISP_AUTO_AVGSPD_STR = "disp_auto_avg_spd_str";
    public static final String DISP_AUTO_DIST_STR = "disp_auto_dist_str";
    public static final String DISP_AUTO_TIME_STR = "disp_auto_time_str";

    /**
     * Same twelve suffixes as the AUTO block, with tour in place of auto in every value.
     */
    public static final String DISP_TOUR_ACUR = "disp_tour_acur";
    public static final String DISP_TOUR_ARPM = "disp_tour_arpm";
    public static final String DISP_TOUR_ASPD = "disp_tour_aspd";
    public static final String DISP_TOUR_ATOR = "disp_tour_ator";
    public static final String DISP_TOUR_DIST = "disp_tour_dist";
    public static final String DISP_TOUR_HRPM = "disp_tour_hrpm";
    public static final String DISP_TOUR_HSPD = "disp_tour_hspd";
    public static final String DISP_TOUR_HTOR = "disp_tour_htor";
    public static final String DISP_TOUR_TIME = "disp_tour_time";
    public static final String DISP_TOUR_AVGSPD_STR = "disp_tour_avg_spd_str";
    public static final String DISP_TOUR_DIST_STR = "disp_tour_dist_str";
    public static final String DISP_TOUR_TIME_STR = "disp_tour_time_str";

    /**
     * Same twelve suffixes again, with sport as the group word.
     */
    public static final String DISP_SPORT_ACUR = "disp_sport_acur";
    public static final String DISP_SPORT_ARPM = "disp_sport_arpm";
    public static final String DISP_SPORT_ASPD = "disp_sport_aspd";
    public static final String DISP_SPORT_ATOR = "disp_sport_ator";
    public static final String DISP_SPORT_DIST = "disp_sport_dist";
    public static final String DISP_SPORT_HRPM = "disp_sport_hrpm";
    public static final String DISP_SPORT_HSPD = "disp_sport_hspd";
    public static final String DISP_SPORT_HTOR = "disp_sport_htor";
    public static final String DISP_SPORT_TIME = "disp_sport_time";
    public static final String DISP_SPORT_AVGSPD_STR = "disp_sport_avg_spd_str";
    public static final String DISP_SPORT_DIST_STR = "disp_sport_dist_str";
    public static final String DISP_SPORT_TIME_STR = "disp_sport_time_str";

    /**
     * Last of the four parallel groups, with eco as the group word.
     */
    public static final String DISP_ECO_ACUR = "disp_eco_acur";
    public static final String DISP_ECO_ARPM = "disp_eco_arpm";
    public static final String DISP_ECO_ASPD = "disp_eco_aspd";
    public static final String DISP_ECO_ATOR = "disp_eco_ator";
    public static final String DISP_ECO_DIST = "disp_eco_dist";
    public static final String DISP_ECO_HRPM = "disp_eco_hrpm";
    public static final String DISP_ECO_HSPD = "disp_eco_hspd";
    public static final String DISP_ECO_HTOR = "disp_eco_htor";
    public static final String DISP_ECO_TIME = "disp_eco_time";
    public static final String DISP_ECO_AVGSPD_STR = "disp_eco_avg_spd_str";
    public static final String DISP_ECO_DIST_STR = "disp_eco_dist_str";
    public static final String DISP_ECO_TIME_STR = "disp_eco_time_str";

    public static final String UPDATE_TEXT_SIZE = "update.txt.size";

    public static final String UPDATE_START ="updata_start";

    public static final String UPDATE_END = "updata_end";

    public static final String RESULT_CODE = "result_code";

    /**
     * These are the only two result values defined here. Any other number carried under
     * RESULT_CODE has no named meaning in this class.
     */
    public static final int PASS = 200;
    public static final int FAIL = 400;

    /**
     * Each string is hex text that reuses bytes from the matching B_GET_INFO_ and B_SET_INFO_
     * frames. Take GET_INFO_KM, "4107400004": 41 is B_READ, 07 is the LEN of B_SET_INFO_KM, and 40
     * 00 04 are the bytes at COMMAND_PSADRL, COMMAND_PSADRH and COMMAND_PNUM of B_GET_INFO_KM.
     * Moving an address means editing both forms.
     */
    public static final String GET_INFO_UNIT = "4104D40201";
    public static final String GET_INFO_KM = "4107400004";
    public static final String GET_INFO_TIME = "4107440004";
    public static final String GET_INFO_ALL_SPEED = "41054A0002";
    public static final String GET_INFO_ALL_RPM = "41044D0001";
    public static final String GET_INFO_SPEED = "4105DA0102";
    public static final String GET_INFO_AVG_SPEED = "4105E20102";
    public static final String GET_INFO_RPM = "4104DD0101";
    public static final String GET_INFO_AVG_RPM = "4104DC0101";
    public static final String GET_INFO_TOR = "4105DE0102";
    public static final String GET_INFO_SPORT = "4107700204";
    public static final String GET_INFO_TOUR = "4107340204";
    public static final String GET_INFO_ECO = "4107E40104";


    public static final String GET_FRAMENUMBER_CMD = "4107230004";
    /**
     * All three strings hold the same text. The matching B_GET_FW_ frames differ at COMMAND_CTL
     * (0x21, 0x22, 0x24), so the string alone does not say which unit is meant.
     */
    public static final String GET_FW_DISPLAY = "4105090002";
    public static final String GET_FW_DRIVER = "4105090002";
    public static final String GET_FW_BATTERY = "4105090002";
    public static final String GET_ERROR_CODE_CMD = "4111C0020E";
    /**
     * Follows the same pattern as B_GET_USERNAME. The address bytes 5E 03 and the count 0x20 (32)
     * match that frame, and the second byte 0x23 is the count plus 3.
     */
    public static final String GET_USERNAME_CMD = "41235E0320";
    public static final String GET_RETAILER_PHONE_CMD = "41537E0350";

    public static final String GET_HEX_BYTES = "get_hex_bytes";
    public static final String REQUEST = "request_action";

    /**
     * Starts with 40, the hex text of B_WRITE.
     */
    public static final String SET_INFO = "40001F";

    public static final String FRAME_NUMBER = "frame_number";
    public static final String FW_DRIVER_VERSION = "FW_Drive_Version";
    public static final String FW_DISPLAY_VERSION = "FW_Display_Version";
    public static final String FW_BATTERY_VERSION = "FW_Battery_Version";
    public static final String ERROR_CODE = "ERROR_CODE";

    public static final String ERROR_CODE_L = "ERROR_CODE_L";
    public static final String ERROR_CODE_ODO_L = "ERROR_CODE_ODO_L";
    public static final String RETAILER_PHONE = "retailer_phone";
    public static final String USER_NAME = "user_name";

    public static final String DISP_HW_VER = "disp_hw_ver";
    public static final String DISP_SW_VER = "disp_sw_ver";
    public static final String BAT_HW_VER = "bat_hw_ver";
    public static final String BAT_SW_VER = "bat_sw_ver";
    public static final String DRV_HW_VER = "drv_hw_ver";
    public static final String DRV_SW_VER = "drv_sw_ver";


    /**
     * Each battery key has a plain form and an _INT form, and BAT_CAP_FCC also has an _OLD form.
     * All the values are distinct strings, so they name separate entries.
     */
    public static final String BAT_CAP_FCC_INT = "bat_cap_fcc_int";
    public static final String BAT_CAP_FCCI_INT = "bat_cap_fcci_int";
    public static final String BAT_REC_CHGC_INT = "bat_rec_chgc_int";
    public static final String BAT_REC_CHGFC_INT = "bat_rec_chgfc_int";
    public static final String BAT_CAP_FCC_OLD = "bat_cap_fcc_old";
    public static final String BAT_CAP_FCCI = "bat_cap_fcci";
    public static final String BAT_CAP_FCC = "bat_cap_fcc";
    public static final String BAT_REC_CHGC = "bat_rec_chgc";
    public static final String BAT_REC_CHGFC = "bat_rec_chgfc";
    public static final String GET_ALL_DATA_DISPLAY = "get_all_data_display";
    public static final String GET_ALL_DATA_DRIVER = "get_all_data_driver";
    public static final String GET_ALL_DATA_BATTERY = "get_all_data_battery";

    public static final String MAC_ADDRESS = "mac_address";

    public static final String BT_CONNECT_STATE= "bt_connect_state";
    public static final String BT_CONNECT_DEVICE_NAME = "bt_connect_device_name";
    public static final String BIKE_TAB_ID = "bike_tab_id";
    public static final String DISPLAY_LIGHT = "display_light";
    public static final String DISPLAY_MODE = "display_mode";

    /**
     * Three distinct ints for the display role: 0 is the default, 1 slave and 2 master.
     */
    public static final int DISP_SET_TO_MASTER = 2;
    public static final int DISP_SET_TO_SLAVE = 1;
    public static final int DISP_DEFAULT = 0;

    /**
     * The casts are needed because 0xFF is the int literal 255, which is outside byte range.
     * Stored as Java bytes, both header values are -1.
     */
    public static final byte B_HDR0 = (byte) 0xFF;
    public static final byte B_HDR1 = (byte) 0xFF;
    /**
     * B_READ and B_WRITE have the same values as B_OPC_PARARW_R/W and the ints OPC_PARARW_R/W, and
     * they go at COMMAND_OPC in each parameter frame.
     */
    public static final byte B_READ = 0x41;
    public static final byte B_WRITE = 0x40;
    /**
     * 0x91 is 0x11 with bit 0x80 set, the same relation that links each CTL request byte to its
     * reply byte.
     */
    public static final byte B_UPDATA_READ = (byte) 0x91;
    public static final byte B_UPDATA_WRITE = (byte) 0x11;
    public static final byte B_EXCEPTION = 0x00;

    /**
     * Byte copies of opcodes that also exist as ints further down. As bytes, 0xC1 and 0xC7 are
     * negative (-63 and -57), so a received byte equals OPC_BATCAP_R (193) only after masking with
     * 0xFF.
     */
    public static final byte B_OPC_PARARW_R = (byte) 0x41;
    public static final byte B_OPC_PARARW_W = (byte) 0x40;
    public static final byte B_OPC_BATCAP_R = (byte) 0xC1;
    public static final byte B_OPC_BATREC_R = (byte) 0xC7;

    /**
     * Each value is its B_BT_2_DEVICE_ counterpart with bit 0x80 set. For example, 0x22 | 0x80 =
     * 0xA2, which also equals CTL_BT_TO_DRV_ACK.
     */
    public static final byte B_DEVICE_2_BT_DISPLAY = (byte) 0xA1;
    public static final byte B_DEVICE_2_BT_DRIVER = (byte) 0xA2;
    public static final byte B_DEVICE_2_BT_BATTERY = (byte) 0xA4;

    /**
     * Each is 0x20 plus SLV_DISP, SLV_DRV or SLV_BAT, and has the same value as CTL_BT_TO_DISS,
     * CTL_BT_TO_DRV and CTL_BT_TO_BAT.
     */
    public static final byte B_BT_2_DEVICE_DISPLAY = 0x21;
    public static final byte B_BT_2_DEVICE_DRIVER = 0x22;
    public static final byte B_BT_2_DEVICE_BATTERY = 0x24;

    /**
     * Equal to OPC_TSTCFG_W and OPC_TSTCFG_R. The role frames further down place them at
     * COMMAND_OPC.
     */
    public static final byte B_MASTER = 0x60;
    public static final byte B_SLAVE = 0x61;

    /**
     * Each is a distinct single bit. SLV_TST (0x08) with bit 0x80 set gives 0x88, the CTL byte of
     * the key-info frames and of B_SET_DEVICE_SLAVE_REQUEST.
     */
    public static final byte SLV_DISP    = 0x01;
    public static final byte SLV_DRV     = 0x02;
    public static final byte SLV_BAT     = 0x04;
    public static final byte SLV_TST     = 0x08;

    /**
     * These ints appear inside the byte[] initializers below. Java accepts that only because each
     * is a compile-time constant within -128..127; a value such as 0xA1 would need a (byte) cast
     * there. The CTL_DSIP_TO_ values equal SLV_DRV, SLV_BAT and SLV_TST.
     */
    public static final int CTL_DSIP_TO_DRV = 0x02;
    public static final int CTL_DSIP_TO_BAT = 0x04;
    public static final int CTL_DSIP_TO_TST = 0x08;
    public static final int CTL_BT_TO_DISS    = 0x21;
    public static final int CTL_BT_TO_DRV     = 0x22;
    public static final int CTL_BT_TO_BAT    = 0x24;

    /**
     * Frames follow the COMMAND_ indexes. Bytes 0 and 1 are the header, CTL is at 2, OPC at 3 and
     * LEN at 4, then COMMAND_PSADRL, COMMAND_PSADRH and COMMAND_PNUM at 5 to 7, with COMMAND_PDATA
     * at 8. In this frame LEN is 3, PNUM is 0x10 (16), and the trailing 0 sits at COMMAND_PDATA.
     */
    public static final byte[] B_GET_FRAMENUMBER = {B_HDR0, B_HDR1, CTL_BT_TO_DISS, B_READ, 0x03, 0x27, 0, 0x10, 0};
    /**
     * The three version frames differ only at COMMAND_CTL. They share the address bytes 0x09, 0x00
     * with the B_GET_FW_ frames, but ask for 4 rather than 2.
     */
    public static final byte[] B_GET_DISP_VERSION = {B_HDR0, B_HDR1, CTL_BT_TO_DISS, B_READ, 0x03, 0x09, 0x00, 0x04, 0};
    public static final byte[] B_GET_DRV_VERSION = {B_HDR0, B_HDR1, CTL_BT_TO_DRV, B_READ, 0x03, 0x09, 0x00, 0x04, 0};
    public static final byte[] B_GET_BAT_VERSION = {B_HDR0, B_HDR1, CTL_BT_TO_BAT, B_READ, 0x03, 0x09, 0x00, 0x04, 0};

    /**
     * All eight frames ask for 0x14 (20) values. Read as one 16-bit number with the COMMAND_PSADRH
     * byte high, sport is 0x01A8, and its FAC_ twin is 0x00E0, which is 0xC8 lower. The same 0xC8
     * gap holds for tour (0x16C to 0xA4), eco (0x11C to 0x54) and auto (0x1BC to 0xF4).
     */
    public static final byte[] B_GET_DISP_SPORT = {B_HDR0, B_HDR1, CTL_BT_TO_DISS, B_READ, 0x03, (byte)0xA8, 0x01, 0x14, 0};
    public static final byte[] B_GET_DISP_TOUR = {B_HDR0, B_HDR1, CTL_BT_TO_DISS, B_READ, 0x03, (byte)0x6C, 0x01, 0x14, 0};
    public static final byte[] B_GET_DISP_ECO = {B_HDR0, B_HDR1, CTL_BT_TO_DISS, B_READ, 0x03, (byte)0x1C, 0x01, 0x14, 0};
    public static final byte[] B_GET_DISP_AUTO = {B_HDR0, B_HDR1, CTL_BT_TO_DISS, B_READ, 0x03, (byte)0xBC, 0x01, 0x14, 0};
    public static final byte[] B_GET_FAC_DISP_SPORT = {B_HDR0, B_HDR1, CTL_BT_TO_DISS, B_READ, 0x03, (byte)0xE0, 0x00, 0x14, 0};
    public static final byte[] B_GET_FAC_DISP_TOUR = {B_HDR0, B_HDR1, CTL_BT_TO_DISS, B_READ, 0x03, (byte)0xA4, 0x00, 0x14, 0};
    public static final byte[] B_GET_FAC_DISP_ECO = {B_HDR0, B_HDR1, CTL_BT_TO_DISS, B_READ, 0x03, (byte)0x54, 0x00, 0x14, 0};
    public static final byte[] B_GET_FAC_DISP_AUTO = {B_HDR0, B_HDR1, CTL_BT_TO_DISS, B_READ, 0x03, (byte) 0xF4, 0x00, 0x14, 0};
    /**
     * Both are reads with LEN 3. The count at COMMAND_PNUM is 0x36 (54) for the error frame and
     * 0x54 (84) for the retailer frame.
     */
    public static final byte[] B_GET_ERROR_CODE = {B_HDR0, B_HDR1, CTL_BT_TO_DISS, B_READ, 0x03, (byte)0x98, 0x02, 0x36, 0};
    public static final byte[] B_GET_RETAILER_PHONE = {B_HDR0, B_HDR1, CTL_BT_TO_DISS, B_READ, 0x03, 0x7E, 0x03, 0x54, 0};
    /**
     * These two frames are six bytes long with LEN 0 and no address or count. The battery opcodes
     * take the place of B_READ. Six is also the value of MIN_BT_RESPONSE_LENGTH.
     */
    public static final byte[] B_GET_BAT_REC = {B_HDR0, B_HDR1, CTL_BT_TO_BAT, B_OPC_BATREC_R, 0, 0};
    public static final byte[] B_GET_BAT_CAP = {B_HDR0, B_HDR1, CTL_BT_TO_BAT, B_OPC_BATCAP_R, 0, 0};

    /**
     * Each write has LEN 7 and PNUM 4, followed by four data bytes written in decimal. L8 frames
     * put 126 (0x7E) at COMMAND_PSADRL and L5 frames put 102 (0x66). The data of CLI_L5 equals
     * that of TRE_L8, and the data of TRE_L5 equals that of DOT_L8. (byte) 192 is stored as -64.
     */
    public static final byte[] B_SET_DRV_CLI_L8 = {B_HDR0, B_HDR1, CTL_BT_TO_DRV, B_WRITE, 7, 126, 0, 4, 4, (byte) 192, 4, (byte) 164, 0};
    public static final byte[] B_SET_DRV_CLI_L5 = {B_HDR0, B_HDR1, CTL_BT_TO_DRV, B_WRITE, 7, 102, 0, 4, 2, 26, 2, 10, 0};
    public static final byte[] B_SET_DRV_TRE_L8 = {B_HDR0, B_HDR1, CTL_BT_TO_DRV, B_WRITE, 7, 126, 0, 4, 2, 26, 2, 10, 0};
    public static final byte[] B_SET_DRV_TRE_L5 = {B_HDR0, B_HDR1, CTL_BT_TO_DRV, B_WRITE, 7, 102, 0, 4, 1, (byte) 182, 1, (byte) 170, 0};
    public static final byte[] B_SET_DRV_DOT_L8 = {B_HDR0, B_HDR1, CTL_BT_TO_DRV, B_WRITE, 7, 126, 0, 4, 1, (byte) 182, 1, (byte) 170, 0};
    public static final byte[] B_SET_DRV_DOT_L5 = {B_HDR0, B_HDR1, CTL_BT_TO_DRV, B_WRITE, 7, 102, 0, 4, 1, (byte) 132, 1, 123, 0};
    /**
     * The TEST frames have LEN 3 and PNUM 0 and carry no data bytes. The two differ only at
     * COMMAND_PSADRL, 126 versus 102.
     */
    public static final byte[] B_SET_DRV_TEST_L8 = {B_HDR0, B_HDR1, CTL_BT_TO_DRV, B_WRITE, 0x03, 126, 0, 0, 0};
    public static final byte[] B_SET_DRV_TEST_L5 = {B_HDR0, B_HDR1, CTL_BT_TO_DRV, B_WRITE, 0x03, 102, 0, 0, 0};

    /**
     * Unlike the 0-ended read frames above, this frame and the B_GET_INFO_ and B_GET_FW_ frames
     * end in a fixed non-zero byte at COMMAND_PDATA, which differs from frame to frame.
     */
    public static final byte[] B_GET_USERNAME = {B_HDR0, B_HDR1, CTL_BT_TO_DISS, B_READ, 0x03, 0x5E, 0x03, 0x20, 0x1A};

    /**
     * Each GET frame has nine bytes with LEN 3. Its SET twin stops at COMMAND_PNUM, so it has
     * eight bytes and no data, and its LEN is the count plus 3. For example, B_SET_INFO_KM has
     * PNUM 0x04 and LEN 0x07, and B_SET_INFO_UNIT has 0x01 and 0x04.
     */
    public static final byte[] B_GET_INFO_UNIT = {B_HDR0, B_HDR1, CTL_BT_TO_DISS, B_READ, 0x03, (byte)0xD4, 0x02, 0x01, (byte)0xC4};
    public static final byte[] B_SET_INFO_UNIT = {B_HDR0, B_HDR1, CTL_BT_TO_DISS, B_WRITE, 0x04, (byte)0xD4, 0x02, 0x01};
    public static final byte[] B_GET_INFO_KM = {B_HDR0, B_HDR1, CTL_BT_TO_DISS, B_READ, 0x03, (byte)0x40, 0x00, 0x04, (byte)0x57};
    public static final byte[] B_SET_INFO_KM = {B_HDR0, B_HDR1, CTL_BT_TO_DISS, B_WRITE, 0x07, (byte)0x40, 0x00, 0x04};
    public static final byte[] B_GET_INFO_TIME = {B_HDR0, B_HDR1, CTL_BT_TO_DISS, B_READ, 0x03, (byte)0x44, 0x00, 0x04, (byte)0x53};
    public static final byte[] B_SET_INFO_TIME = {B_HDR0, B_HDR1, CTL_BT_TO_DISS, B_WRITE, 0x07, (byte)0x44, 0x00, 0x04};
    public static final byte[] B_GET_INFO_ALL_SPEED = {B_HDR0, B_HDR1, CTL_BT_TO_DISS, B_READ, 0x03, (byte)0x4A, 0x00, 0x02, (byte)0x4F};
    public static final byte[] B_SET_INFO_ALL_SPEED = {B_HDR0, B_HDR1, CTL_BT_TO_DISS, B_WRITE, 0x05, (byte)0x4A, 0x00, 0x02};
    public static final byte[] B_GET_INFO_ALL_RPM = {B_HDR0, B_HDR1, CTL_BT_TO_DISS, B_READ, 0x03, (byte)0x4D, 0x00, 0x01, (byte)0x4D};
    public static final byte[] B_SET_INFO_ALL_RPM = {B_HDR0, B_HDR1, CTL_BT_TO_DISS, B_WRITE, 0x04, (byte)0x4D, 0x00, 0x01};
    public static final byte[] B_GET_INFO_SPEED = {B_HDR0, B_HDR1, CTL_BT_TO_DISS, B_READ, 0x03, (byte)0xDA, 0x01, 0x02, (byte)0xBE};
    public static final byte[] B_SET_INFO_SPEED = {B_HDR0, B_HDR1, CTL_BT_TO_DISS, B_WRITE, 0x05, (byte)0xDA, 0x01, 0x02};
    public static final byte[] B_GET_INFO_AVG_SPEED = {B_HDR0, B_HDR1, CTL_BT_TO_DISS, B_READ, 0x03, (byte)0xE2, 0x01, 0x02, (byte)0xB6};
    public static final byte[] B_SET_INFO_AVG_SPEED = {B_HDR0, B_HDR1, CTL_BT_TO_DISS, B_WRITE, 0x05, (byte)0xE2, 0x01, 0x02};
    public static final byte[] B_GET_INFO_RPM = {B_HDR0, B_HDR1, CTL_BT_TO_DISS, B_READ, 0x03, (byte)0xDD, 0x01, 0x01, (byte)0xBC};
    public static final byte[] B_SET_INFO_RPM = {B_HDR0, B_HDR1, CTL_BT_TO_DISS, B_WRITE, 0x04, (byte)0xDD, 0x01, 0x01};
    public static final byte[] B_GET_INFO_AVG_RPM = {B_HDR0, B_HDR1, CTL_BT_TO_DISS, B_READ, 0x03, (byte)0xDC, 0x01, 0x01, (byte)0xBD};
    public static final byte[] B_SET_INFO_AVG_RPM = {B_HDR0, B_HDR1, CTL_BT_TO_DISS, B_WRITE, 0x04, (byte)0xDC, 0x01, 0x01};
    public static final byte[] B_GET_INFO_TOR = {B_HDR0, B_HDR1, CTL_BT_TO_DISS, B_READ, 0x03, (byte)0xDE, 0x01, 0x02, (byte)0xBA};
    public static final byte[] B_SET_INFO_TOR = {B_HDR0, B_HDR1, CTL_BT_TO_DISS, B_WRITE, 0x05, (byte)0xDE, 0x01, 0x02};
    public static final byte[] B_GET_INFO_SPORT = {B_HDR0, B_HDR1, CTL_BT_TO_DISS, B_READ, 0x03, (byte)0x70, 0x02, 0x04, (byte)0x25};
    public static final byte[] B_SET_INFO_SPORT = {B_HDR0, B_HDR1, CTL_BT_TO_DISS, B_WRITE, 0x07, (byte)0x70, 0x02, 0x04};
    public static final byte[] B_GET_INFO_TOUR = {B_HDR0, B_HDR1, CTL_BT_TO_DISS, B_READ, 0x03, (byte)0x34, 0x02, 0x04, (byte)0x61};
    public static final byte[] B_SET_INFO_TOUR = {B_HDR0, B_HDR1, CTL_BT_TO_DISS, B_WRITE, 0x07, (byte)0x34, 0x02, 0x04};
    public static final byte[] B_GET_INFO_ECO = {B_HDR0, B_HDR1, CTL_BT_TO_DISS, B_READ, 0x03, (byte)0xE4, 0x01, 0x04, (byte)0xB2};
    public static final byte[] B_SET_INFO_ECO = {B_HDR0, B_HDR1, CTL_BT_TO_DISS, B_WRITE, 0x07, (byte)0xE4, 0x01, 0x04};

    /**
     * Sent to the driver unit. Its address bytes 0x2B, 0x00 and count 0x0C are the last three
     * bytes of CHECK_MODE.
     */
    public static final byte[] B_GET_PREF_STATE = {B_HDR0, B_HDR1, CTL_BT_TO_DRV, B_READ, 0x03, 0x2B, 0x00, 0x0C, 0x63};

    /**
     * The three frames differ at COMMAND_CTL and in their final byte. They request 2 values from
     * the same address bytes as the version frames.
     */
    public static final byte[] B_GET_FW_DISPLAY = {B_HDR0, B_HDR1, CTL_BT_TO_DISS, B_READ, 0x03, 0x09, 0x00, 0x02, (byte)0x90};
    public static final byte[] B_GET_FW_DRIVER = {B_HDR0, B_HDR1, CTL_BT_TO_DRV, B_READ, 0x03, 0x09, 0x00, 0x02, (byte)0x8F};
    public static final byte[] B_GET_FW_BATTERY = {B_HDR0, B_HDR1, CTL_BT_TO_BAT, B_READ, 0x03, 0x09, 0x00, 0x02, (byte)0x8D};

    /**
     * The driver variants (B_UPDATE_DRIVER_START, B_SET_DEVICE_UPDATA_DRIVER_END) differ from
     * their display twins only at index 2 and in their final byte. Index 2 holds B_UPDATA_WRITE+1,
     * an int constant 0x12 that fits a byte, so no cast is needed.
     */
    public static final byte[] B_UPDATA_DATAPHONE2DEVICE_1 = {B_HDR0, B_HDR1, B_UPDATA_WRITE, (byte)0x42, 0x02, (byte)0xA5, 0x5A, (byte)0xAC};
    public static final byte[] B_UPDATA_DATAPHONE2DEVICE_2 = {B_HDR0, B_HDR1, B_UPDATA_WRITE, (byte)0x43, 0x00, (byte)0xAC};
    public static final byte[] B_UPDATE_DRIVER_START = {B_HDR0, B_HDR1, B_UPDATA_WRITE+1, (byte)0x42, 0x02, (byte)0xA5, 0x5A, (byte)0xAB};
    /**
     * B_SET_DEVICE_SLAVE_PATTERN uses SLV_TST as its CTL byte and B_SET_DEVICE_SLAVE_REQUEST uses
     * 0x88, both with opcode B_SLAVE. The master request goes to 0x21 with LEN 4 and four zero
     * bytes. The master response uses 0xA1, the value of CTL_BT_TO_DISP_ACK.
     */
    public static final byte[] B_SET_DEVICE_SLAVE_PATTERN = {B_HDR0, B_HDR1, SLV_TST, B_SLAVE, 0x00, (byte)0x97};
    public static final byte[] B_SET_DEVICE_SLAVE_REQUEST = {B_HDR0, B_HDR1, (byte)0x88, B_SLAVE, 0x00, 0x17};
    public static final byte[] B_SET_DEVICE_MASTER_REQUEST = {B_HDR0, B_HDR1, 0x21, B_MASTER, 0x04, 0x00, 0x00, 0x00, 0x00, 0x7B};
    public static final byte[] B_SET_DEVICE_MASTER_RESPONSE = {B_HDR0, B_HDR1, (byte)0xA1, B_MASTER, 0x00, (byte)0xFF};
    public static final byte[] B_SET_DEVICE_UPDATA_DISPLAY_END = {B_HDR0, B_HDR1, B_UPDATA_WRITE, (byte)0x4A, 0x02, (byte)0xAF, (byte)0xBE, 0x36};
    public static final byte[] B_SET_DEVICE_UPDATA_DRIVER_END = {B_HDR0, B_HDR1, B_UPDATA_WRITE+1, (byte)0x4A, 0x02, (byte)0xAF, (byte)0xBE, 0x35};

    /**
     * CTL is 0x88, the opcode is 0x81 (OPC_KEYINFO_R) and LEN is 3. The three frames differ only
     * at index 5: 0x04 for light, 0x02 for up and 0x01 for down.
     */
    public static final byte[] B_KEYINFO_LIGHT = {B_HDR0, B_HDR1, (byte)0x88, (byte)0x81, 0x03, 0x04, 0x00, (byte)0x00, 0x00};
    public static final byte[] B_KEYINFO_UP = {B_HDR0, B_HDR1, (byte)0x88, (byte)0x81, 0x03, 0x02, 0x00, (byte)0x00, 0x00};
    public static final byte[] B_KEYINFO_DOWN = {B_HDR0, B_HDR1, (byte)0x88, (byte)0x81, 0x03, 0x01, 0x00, (byte)0x00, 0x00};


    /**
     * Int forms of the opcodes, holding values from 0 to 255. For example, OPC_BATREC_R is 199
     * while the byte B_OPC_BATREC_R is -57, so a received byte compares equal only once masked
     * with 0xFF.
     */
    public static final int OPC_PARARW_W = 0x40;
    public static final int OPC_PARARW_R = 0x41;

    public static final int OPC_TSTCFG_W = 0x60;
    public static final int OPC_TSTCFG_R = 0x61;

    public static final int OPC_BATCAP_R = 0xC1;
    public static final int OPC_BATREC_R = 0xC7;
    public static final int OPC_BATINFO_R = 0xCF;

    public static final int OPC_DRVINFO_W = 0xA0;
    public static final int OPC_DRVINFO_R = 0xA1;

    public static final int OPC_KEYINFO_R = 0x81;

    public static final int OPC_DISPINFO_W = 0x82;
    public static final int OPC_DISPINFO_R = 0x83;

    public static final int OPC_ERRMSG_R = 0xA3;
    /**
     * Positions of each field in a frame, counted from the two header bytes at 0 and 1. The order
     * is CTL, then OPC, LEN, the two address bytes, the count and the first data byte.
     */
    public static final int COMMAND_LEN = 4;
    public static final int COMMAND_CTL = 2;
    public static final int COMMAND_OPC = 3;
    public static final int COMMAND_PSADRL = 5;
    public static final int COMMAND_PSADRH = 6;
    public static final int COMMAND_PNUM = 7;
    public static final int COMMAND_PDATA = 8;

    /**
     * Matches the length of the shortest frames defined here, such as B_GET_BAT_REC and
     * B_SET_DEVICE_MASTER_RESPONSE.
     */
    public static final int MIN_BT_RESPONSE_LENGTH = 6;

    /**
     * Each value is its request CTL with bit 0x80 set. For example, CTL_DSIP_TO_DRV 0x02 becomes
     * 0x82, and CTL_BT_TO_BAT 0x24 becomes 0xA4.
     */
    public static final int CTL_DSIP_TO_DRV_ACK = 0x82;
    public static final int CTL_DSIP_TO_BAT_ACK = 0x84;
    public static final int CTL_BT_TO_DRV_ACK = 0xA2;
    public static final int CTL_BT_TO_BAT_ACK = 0xA4;
    public static final int CTL_BT_TO_DISP_ACK = 0xA1;

    /**
     * Uppercase hex text of the CTL_BT_TO_*_ACK values. Integer.toHexString(0xA2) returns
     * lowercase "a2", which does not equal "A2" unless it is upper-cased first.
     */
    public static final String return_CTL_DRIVER = "A2";
    public static final String return_CTL_BATTERY = "A4";
    public static final String return_CTL_DISPLAY = "A1";

    public static final String DISPLAY_KEYINFO_LIGHT = "KEYINFO_Light";
    public static final String DISPLAY_KEYINFO_UP = "KEYINFO_Up";
    public static final String DISPLAY_KEYINFO_DOWN = "KEYINFO_Down";

    public static final String DISPLAY_DISPINFO_ERROR = "DISPINFO_Error";
    public static final String DISPLAY_DISPINFO_ASTMODE = "DISPINFO_AstMode";
    public static final String DISPLAY_DISPINFO_INFOMODE = "DISPINFO_InfoMode";
    public static final String DISPLAY_DISPINFO_LIGHT = "DISPINFO_Light";
    public static final String DISPLAY_DISPINFO_RANGE = "DISPINFO_Range";
    public static final String DISPLAY_DISPINFO_POWER = "DISPINFO_Power";
    public static final String DISPLAY_DISPINFO_ODO = "DISPINFO_ODO";
    public static final String DISPLAY_DISPINFO_MAXSPD = "DISPINFO_MaxSpeed";
    public static final String DISPLAY_DISPINFO_AVGSPD = "DISPINFO_AvgSpeed";
    public static final String DISPLAY_DISPINFO_TRIPTIME = "DISPINFO_TripTime";
    public static final String DISPLAY_DISPINFO_TRIPDIST = "DISPINFO_TripDistance";
    public static final String DISPLAY_DISPINFO_MT = "DISPINFO_Maintain";


    public static final String DISPLAY_DRVINFO_CURRENT = "DRVINFO_Current";
    public static final String DISPLAY_DRVINFO_RPM = "DRVINFO_Rpm";
    public static final String DISPLAY_DRVINFO_TORQ = "DRVINFO_Torq";
    public static final String DISPLAY_DRVINFO_DRSOC= "DRVINFO_Drsoc";
    public static final String DISPLAY_DRVINFO_SPD = "DRVINFO_Speed";

    public static final String DISPLAY_BATCAP_RC= "BATCAP_Rc";
    public static final String DISPLAY_BATCAP_RSOC= "BATCAP_Rsoc";
    public static final String DISPLAY_BATINFO_BATCHG= "BATINFO_Bat_Chg";
    public static final String DISPLAY_ERRMSG_ERROR= "ERRMSG_Error";
    /**
     * The literal text of each action is its identity. Two actions are the same only if their
     * strings match exactly, whatever their constant names say.
     */
    public static final String ACTION_SHOW_DISPLAY_INFO = "action.show.display.information";
    public static final String ACTION_SHOW_DRIVER_INFO = "action.show.driver.information";
    public static final String ACTION_SHOW_BATTERY_INFO = "action.show.battery.information";
    public static final String ACTION_SHOW_BATTERY_INFO_CHG = "action.show.battery.information.chg";
    public static final String ACTION_SHOW_ERROR_MESSAGE = "action.show.error.message";

    public static final String ACTION_BIKE_PROFILE_TABID = "action.bike.profile.tabid";

    /**
     * Each response action mirrors a request action on the same topic, with response in place of
     * request. For example, action.request.get.display.version pairs with
     * action.response.get.display.version. The request and response strings are distinct, so a
     * receiver can tell which direction a message has.
     */
    public static final String ACTION_RESPONSE_GET_DISP_VERSION = "action.response.get.display.version";
    public static final String ACTION_RESPONSE_GET_DRV_VERSION = "action.response.get.driver.version";
    public static final String ACTION_RESPONSE_GET_BAT_VERSION = "action.response.get.battery.version";
    public static final String ACTION_RESPONSE_GET_DISP_SPORT = "action.response.get.display.sport";
    public static final String ACTION_RESPONSE_GET_DISP_TOUR = "action.response.get.display.tour";
    public static final String ACTION_RESPONSE_GET_DISP_ECO = "action.response.get.display.eco";
    public static final String ACTION_RESPONSE_GET_DISP_AUTO = "action.response.get.display.auto";
    public static final String ACTION_RESPONSE_GET_FAC_DISP_SPORT = "action.response.get.fac.display.sport";
    public static final String ACTION_RESPONSE_GET_FAC_DISP_TOUR = "action.response.get.fac.display.tour";
    public static final String ACTION_RESPONSE_GET_FAC_DISP_ECO = "action.response.get.fac.display.eco";
    public static final String ACTION_RESPONSE_GET_FAC_DISP_AUTO = "action.response.get.fac.display.auto";
    public static final String ACTION_RESPONSE_GET_INFO = "action.response.get.info";
    public static final String ACTION_RESPONSE_SET_INFO = "action.response.set.info";
    public static final String ACTION_RESPONSE_GET_ERROR_CODE = "action.response.get.error.code";
    public static final String ACTION_RESPONSE_GET_FRAMENUMBER = "action.response.get.framenumber";
    public static final String ACTION_RESPONSE_GET_BAT_REC = "action.response.get.battery.rec";
    public static final String ACTION_RESPONSE_GET_BAT_CAP = "action.response.get.battery.cap";
    public static final String ACTION_RESPONSE_GET_RETAILER_PHONE = "action.response.get.retailer.phone";
    public static final String ACTION_RESPONSE_GET_USERNAME = "action.response.get.username";
    public static final String ACTION_RESPONSE_GET_FW_DISPLAY = "action.response.get.fw.display";
    public static final String ACTION_RESPONSE_GET_FW_DRIVER  = "action.response.get.fw.drive";
    public static final String ACTION_RESPONSE_GET_FW_BATTERY  = "action.response.get.fw.battery";
    public static final String ACTION_RESPONSE_CONNECT_BT  = "action.response.connect.bt";
    public static final String ACTION_RESPONSE_CHECK_BT  = "action.response.check.bt";
    public static final String ACTION_RESPONSE_UPDATE_DISPLAY_1  = "action.reponse.update_display_1";
    public static final String ACTION_RESPONSE_UPDATE_DISPLAY_2  = "action.reponse.update_display_2";
    public static final String ACTION_RESPONSE_UPDATE_DISPLAY_3  = "action.reponse.update_display_3";
    public static final String ACTION_RESPONSE_SET_DRV_SETTING_PASS = "action.response.set.driver.setting.pass";
    public static final String ACTION_RESPONSE_WRITE_MODE = "action.response.write.mode";

    public static final String ACTION_REQUEST_UPDATE_DISPLAY_1  = "action.request.update_display_1";
    public static final String ACTION_REQUEST_UPDATE_DISPLAY_2  = "action.request.update_display_2";
    public static final String ACTION_REQUEST_UPDATE_DISPLAY_3  = "action.request.update_display_3";
    public static final String ACTION_REQUEST_UPDATE_ALL_1  = "action.request.update_all_1";
    public static final String ACTION_REQUEST_CONNECT_BT = "action.request.connect.bt";
    public static final String ACTION_REQUEST_RECONNECT_BT = "action.request.reconnect.bt";
    public static final String ACTION_REQUEST_DISCONNECT_BT = "action.request.disconnect.bt";
    public static final String ACTION_REQUEST_CHECK_BT = "action.request.check.bt";
    public static final String ACTION_REQUEST_GET_DISP_VERSION = "action.request.get.display.version";
    public static final String ACTION_REQUEST_GET_DRV_VERSION = "action.request.get.driver.version";
    public static final String ACTION_REQUEST_GET_BAT_VERSION = "action.request.get.battery.version";
    public static final String ACTION_REQUEST_GET_DISP_SPORT = "action.request.get.display.sport";
    public static final String ACTION_REQUEST_GET_DISP_TOUR = "action.request.get.display.tour";
    public static final String ACTION_REQUEST_GET_DISP_ECO = "action.request.get.display.eco";
    public static final String ACTION_REQUEST_GET_DISP_AUTO = "action.request.get.display.auto";
    public static final String ACTION_REQUEST_DISP_INFORMATION = "action.request.display.information";
    public static final String ACTION_REQUEST_GET_FAC_DISP_SPORT = "action.request.get.fac.display.sport";
    public static final String ACTION_REQUEST_GET_FAC_DISP_TOUR = "action.request.get.fac.display.tour";
    public static final String ACTION_REQUEST_GET_FAC_DISP_ECO = "action.request.get.fac.display.eco";
    public static final String ACTION_REQUEST_GET_FAC_DISP_AUTO = "action.request.get.fac.display.auto";
    public static final String ACTION_REQUEST_GET_INFO = "action.request.get.info";
    public static final String ACTION_REQUEST_SET_INFO = "action.request.set.info";
    public static final String ACTION_REQUEST_GET_FRAMENUMBER = "action.request.get.framenumber";
    public static final String ACTION_REQUEST_GET_ERROR_CODE = "action.request.get.error.code";
    public static final String ACTION_REQUEST_GET_BAT_REC = "action.request.get.battery.rec";
    public static final String ACTION_REQUEST_GET_BAT_CAP = "action.request.get.battery.cap";
    public static final String ACTION_REQUEST_SET_DRV_CLIMBING_L8 = "action.request.set.driver.climbing.l8";
    public static final String ACTION_REQUEST_SET_DRV_CLIMBING_L5= "action.request.set.driver.climbing.l5";
    public static final String ACTION_REQUEST_SET_DRV_DOWNTOWN_L8= "action.request.set.driver.downtown.l8";
    public static final String ACTION_REQUEST_SET_DRV_DOWNTOWN_L5= "action.request.set.driver.downtown.l5";
    public static final String ACTION_REQUEST_SET_DRV_TREKKING_L8 = "action.request.set.driver.trekking.l8";
    public static final String ACTION_REQUEST_SET_DRV_TREKKING_L5= "action.request.set.driver.trekking.l5";
    public static final String ACTION_REQUEST_GET_RETAILER_PHONE = "action.request.get.retailer.phone";
    public static final String ACTION_REQUEST_GET_USERNAME = "action.request.get.username";
    public static final String ACTION_REQUEST_GET_FW_DISPLAY = "action.request.get.fw.display";
    public static final String ACTION_REQUEST_GET_FW_DRIVER = "action.request.get.fw.drive";
    public static final String ACTION_REQUEST_GET_FW_BATTERY = "action.request.get.fw.battery";
    public static final String ACTION_REQUEST_SW_DISP_SLAVE = "action.request.sw.display.slave";
    public static final String ACTION_REQUEST_SW_DISP_MASTER = "action.request.sw.display.matser";
    public static final String ACTION_REQUEST_SET_DISP_KEYINFO = "action.request.display.keyinfo";
    public static final String ACTION_REQUEST_WRITE_MODE = "action.request.write.mode";

    public static final String ACTION_BT_STATE_CHANGE_SLAVE = "action.bt.state.change.slave";
    public static final String ACTION_BT_CONNECT_STATE_CHANGE = "action.bt.connect.state.change";
    public static final String ACTION_BT_CONNECT_STATE_DISCONNECT = "action.bt.connect.state.disconnect";

    /**
     * UNKNOW is -1, distinct from both ON (1) and OFF (0).
     */
    public static final int ON = 1;
    public static final int OFF = 0;
    public static final int UNKNOW = -1;

    /**
     * CHECK_MODE follows the GET_INFO_ text pattern. It holds B_READ, then 0x0F (the count 0x0C
     * plus 3), then the address and count bytes of B_GET_PREF_STATE. Each CHECK_ADDR_MODE_ string
     * has 24 hex characters, which is 12 bytes, equal to that count of 0x0C. There are seven of
     * them, numbered 0 to 6 like MODE_TXT_0 to MODE_TXT_6.
     */
    public static final String CHECK_MODE = "410F2B000C";
    public static final String CHECK_ADDR_MODE_0 = "2E0ADF084C3AB8507D606E05";
    public static final String CHECK_ADDR_MODE_1 = "20A0D191C90905B6E2E3DD38";
    public static final String CHECK_ADDR_MODE_2 = "B817CDBA63573C18A988E3A0";
    public static final String CHECK_ADDR_MODE_3 = "588F9C0B0F567111C2AC2C9E";
    public static final String CHECK_ADDR_MODE_4 = "364415C4BA9781B64BDD067E";
    public static final String CHECK_ADDR_MODE_5 = "1CB6D37B2A6F21532665E285";
    public static final String CHECK_ADDR_MODE_6 = "14C9E2F738AE3B8CBDCFC00F";

}
