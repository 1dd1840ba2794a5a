/*
 * Keeps the app's shared state in static fields: per-circuit settings and readings for six
 * circuits, display strings, flag pairs that track requests and replies over BLE, and fixed lookup
 * tables. The class has only static members, so every caller reads and writes the same single
 * copy, and almost all accessors are plain field reads or writes with no checks or locking.
 * Several tables are parallel and share one index, for example alarmVoltString[i] with
 * alarmValuesBCD[i], or tempArrayF[i] with tempArrayBCDf[i]. getAlarmValBCDindex maps a BCD word
 * back to that index. getSpeedHex reads whichever speed table the current milesPerHour setting
 * selects, so its result depends on the last setMilesPerHour call.
 */
package valdazo.com.neutrinoelementplusx;

import java.text.DecimalFormat;
import java.util.ArrayList;

class DISTIData {

    /**
     * Starts as placeholder text and keeps it until setDISTIVersion stores a reported value;
     * getDISTIVersion returns whatever was stored last, including null if null was passed.
     */
    private static String distiVersionString = "DISTI -NA-";
    /**
     * Final and with no setter, so getAPPVersion always returns this same constant.
     */
    private static final String appVersionString = "APP 4.09";

    /**
     * Has no initializer, so it starts false like the other flags until setBackgroundFlag changes
     * it.
     */
    private static boolean backgroundFlag;

    // BLE service, characteristic and descriptor UUIDs.
    public static final String SERVICE_UUID = "aeed3e24-b0e6-41ef-b19b-095a0f804c67";
    public static final String CHARACTERISTIC_UUID = "cd286d24-3e7c-485b-8741-9d0a4c07c2b8";
    /**
     * The standard Client Characteristic Configuration descriptor, the 16-bit value 0x2902 placed
     * in the Bluetooth base UUID. A client writes to it to turn notifications or indications on
     * for a characteristic.
     */
    public static final String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";


    /**
     * Placeholder text that stays in place until the matching setter stores a real reading.
     */
    private static String voltageValueString = "-NA-";
    private static String temperatureValueString = "-NA-";
    /**
     * The defaults match entry 13 of the tables below: shutDownVoltString[13] is "09.50 V" and
     * alarmVoltString[13] is "10.50 V". This agrees with alarmVoltageIndex starting at 13.
     */
    private static String shutdownVoltageString = "09.50 V";
    private static String alarmVoltageString = "10.50 V";

    private static String currentTotalString = "00.00 A";
    private static String breakerTotalString = "60.00 A";

    public static int SpeedCounter = 0;
    public static String SpeedString = "0.0";
    /**
     * The pattern "0.0" always gives exactly one decimal digit and at least one integer digit, for
     * example 7 becomes "7.0" and 12.34 becomes "12.3".
     */
    public static final DecimalFormat speedFormat = new DecimalFormat("0.0");

    private static String headingString = "-NA-";
    private static String elevationString = "-NA-";

    /**
     * Six entries, one per circuit, indexed 0 to 5 by the circuit accessors below.
     */
    private static String[] circuitNameSettingString = {
            "Port 1111",
            "Port 2222",
            "Port 3333",
            "Port 4444",
            "Port 5555",
            "Port 6666"
    };

    private static String circuitCurrentValuesString[] = {
            "00.00 A",
            "00.00 A",
            "00.00 A",
            "00.00 A",
            "00.00 A",
            "00.00 A"
    };

    /**
     * All six circuits start with the same limit word until setCurrentLimitBCD overwrites an
     * entry.
     */
    private static short currentLimitBCD[] = {
            4096,
            4096,
            4096,
            4096,
            4096,
            4096
    };

    /**
     * One BCD current word per circuit, zero until setCurrentBCD stores a reading.
     */
    private static short currentBCD[] = {0,0,0,0,0,0};   // bcd

    /**
     * Three display slots: sunrise, date and sunset.
     */
    private static String sunRiseStrings[] = {
            "Sunrise 12:34 AM",
            "12/34/2015",
            "Sunset 12:34 PM"
    };

    /**
     * sunTime has two slots and sunDate has three. The accessors index them directly, so any other
     * index throws ArrayIndexOutOfBoundsException.
     */
    private static short sunTime[] = {0,0};
    private static int sunDate[] = {1,2,3456};
    private static short sunTimeBCD[] = {0,0,0,0,0,0};

    public static short SunRiseBCD;
    public static short SunSetBCD;

    private static short TemperatureIndexSetPoint[] = {0,0,0,0,0,0};
    private static byte TemperaturePwmSetPoint[] = {0,0,0,0,0,0};  // pwm
    public static short temperatureBCD = 0;    // bcd

    private static byte progRelay[] = {0,0,0,0,0,0};   // relay

    /**
     * 0xF800 is larger than a short can hold, so the cast is needed; the stored value is negative.
     * Read with the masks declared further down, each entry would have all four AUTOMODEMASK bits
     * set, only bit 11 of PWMMASK set, index 0 and the circuit-on bit clear.
     */
    public static short[] generalStore1 = {(short)0xF800,(short)0xF800,(short)0xF800,
            (short)0xF800,(short)0xF800,(short)0xF800};
    public static short[] generalStore2 = {0,0,0,0,0,0};
    public static short[] generalStore3 = {0,0,0,0,0,0};

    public static byte[] brakeFlags = {0,0,0,0,0,0};

    public static byte autoMask = 0x01;
    public static byte autoON = 0;
    public static byte autoOFF = 0;

    public static short speedHex = 0;
    public static float oldSpeed = 0.0f;
    public static float newSpeed = 0.0f;

    public static int tickCount = 0;

    private static byte delayValueIndex[] = {0,0,0,0,0,0};

    private static short faultStatus = 0;

    private static byte sliderValue[] = {0,0,0,0,0,0}; // slider

    private static boolean speedTest = false;

    private static boolean sendNameFlag = false;
    private static boolean sendNameReceivedFlag = false;
    private static boolean circuitNameFlag = false;
    private static boolean currentLimitFlag = false;

    /**
     * Starts true, so getSpeedHex reads speedArrayHexMPH until setMilesPerHour(false) is called.
     */
    private static boolean milesPerHour = true;
    private static boolean tempFahrenheit = true;
    private static boolean overCurrentFlag = false;

    private static boolean delayTimeFlag = false;
    private static boolean cktMemoryUpdateFlag = false;
    private static boolean cktPWMUpdateFlag = false;
    private static boolean alarmValueFlag = false;

    private static boolean clock24mode = false;
    private static boolean elevationMode = false;
    private static boolean updateReceivedFlag = false;

    private static boolean bleReadyFlag = false;

    private static boolean versionReceivedFlag = false;
    private static boolean versionElementFlag = false;
    private static boolean versionReqSentFlag = false;
    /**
     * The two send-request flags start true while their sent and received counterparts start
     * false, so both requests are pending from the start.
     */
    private static boolean sendVersionReqFlag = true;
    private static boolean voltageValueUpdateFlag = false;

    private static boolean temperatureReceivedFlag = false;
    private static boolean temperatureSetPointFlag = false;
    private static boolean temperatureSetPointSentFlag = false;
    private static boolean sendTemperatureReqFlag = true;

    private static boolean calculateSunSetFlag = false;
    private static boolean sunSetFlag = false;

    private static boolean progRelayReceivedFlag = false;
    private static boolean sendProgRelayReqFlag = false;
    private static boolean progRelaySentFlag = false;
    private static boolean progRelaySaveFlag = false;

    private static boolean batteryFaultFlag = false;

    private static boolean saveGeneralStore1Flag = false;
    private static boolean fetchGeneralStore1Flag = false;

    private static boolean statusReceivedFlag = false;
    private static boolean sendVstatFlag = false;

    /**
     * Starts true, unlike most flags here, and stays true until setDbCheckFlag clears it.
     */
    private static boolean dbCheckFlag = true;
    private static boolean permissionFlag = false;

    /**
     * One flag per circuit, indexed 0 to 5 like the other per-circuit arrays.
     */
    private static boolean circuitPWMFlags[] ={false,false,false,false,false,false};
    private static boolean circuitMemoryFlags[] ={false,false,false,false,false,false};

    private static int switchState = 1;

    /**
     * 48 entries: index k gives 25 - 0.5·k for k from 0 to 46, so index 10 gives 20.0, and the
     * last entry, index 47, is 0.
     */
    private static final double breakerVal[] = new double[] {25,24.5,24,23.5,23,22.5,22,21.5,21,20.5,20,19.5,19,18.5,18,17.5,17,16.5,16,
            15.5,15,14.5,14,13.5,13,12.5,12,11.5,11,10.5,10,9.5,9,8.5,8,7.5,7,6.5,6,5.5,5,4.5,4,3.5,3,2.5,2,0};


    /**
     * Index 13 matches alarmValueBCD 0x1050, since alarmValuesBCD[13] is 0x1050 and
     * alarmVoltString[13] is "10.50 V". The two fields have separate setters, and setting one does
     * not update the other.
     */
    private static int alarmVoltageIndex = 13;
    private static short alarmValueBCD = 0x1050;  // 10.5V default

    /**
     * Starts at 1, the same value as StateInit below.
     */
    private static int splashState = 1;

    public static boolean BleScanning = false;
    public static boolean BleScanOn = false;
    public static int scanLoopCount = 0;

    public static byte AlertFlag = 0x00;
    public static final int sentCount = 10;
    public static int allReadySentCnt = 0;

    public static int dbCheckLoop = 1800;


    /**
     * Eight distinct state codes, numbered 0 to 7.
     */
    public static final int StateHold = 0;
    public static final int StateInit = 1;
    public static final int StateIntent = 2;
    public static final int StateDisclaimer = 3;

    public static final int StateLocFine = 4;
    public static final int StateLocBack = 5;
    public static final int StateExit = 6;
    public static final int StateStop = 7;

    /**
     * 24 words whose hex digits spell the voltage in alarmVoltString at the same index: 13.75 down
     * to 8.00 in steps of 0.25. No value repeats, so the reverse lookup in getAlarmValBCDindex is
     * unambiguous.
     */
    private static final short alarmValuesBCD[] = new short[] {
            (short)0x1375, (short)0x1350, (short)0x1325, (short)0x1300, (short)0x1275, (short)0x1250,
            (short)0x1225, (short)0x1200, (short)0x1175, (short)0x1150, (short)0x1125, (short)0x1100,
            (short)0x1075, (short)0x1050, (short)0x1025, (short)0x1000, (short)0x0975, (short)0x0950,
            (short)0x0925, (short)0x0900, (short)0x0875, (short)0x0850, (short)0x0825, (short)0x0800
    };

    public static String getDISTIVersion(){
        return distiVersionString;
    }

    public static void setDISTIVersion(String distiVersion){
        distiVersionString = distiVersion;
    }

    public static String getAPPVersion() {
        return appVersionString;
    }

    /**
     * The circuit-indexed setters and getters take a 0-based index from 0 to 5 and check nothing,
     * so any other index throws ArrayIndexOutOfBoundsException. A setter stores exactly what it is
     * given, null included.
     */
    public static void setCircuitNameSettingString(int cktIndex, String cktNameString ) {
        circuitNameSettingString[cktIndex] = cktNameString;
    }

    public static String getCircuitNameSettingString(int cktIndex) {
        return circuitNameSettingString[cktIndex];
    }

    public static void setCircuitCurrentValuesString(int cktIndex, String cktCurrentStrings) {
        circuitCurrentValuesString[cktIndex] = cktCurrentStrings;
    }

    public static String getCircuitCurrentValuesString(int cktIndex) {
        return circuitCurrentValuesString[cktIndex];
    }

    /**
     * Stores the word as given; nothing here checks it against breakerVal or changes
     * currentLimitFlag.
     */
    public static void setCurrentLimitBCD(int cktIndex, short breakerValue) {
        currentLimitBCD[cktIndex] = breakerValue;
    }
    public static short getCurrentLimitBCD(int cktIndex) {
        return currentLimitBCD[cktIndex];
    }

    public static void setCurrentBCD(int cktIndex, short currentBcd) {
        currentBCD[cktIndex] = currentBcd;
    }

    public static short getCurrentBCD(int cktIndex) {
        return currentBCD[cktIndex];
    }

    /**
     * Slot 0 holds the sunrise text, slot 1 the date and slot 2 the sunset text. Slots outside 0
     * to 2 throw.
     */
    public static void setSunRiseStrings(int slot, String sunRiseStr) {
        sunRiseStrings[slot] = sunRiseStr;
    }

    public static String getSunRiseStrings(int slot) {
        return sunRiseStrings[slot];
    }

    protected static boolean isCalculateSunSet() {
        return calculateSunSetFlag;
    }

    protected static void setCalculateSunSet(boolean flag) {
        calculateSunSetFlag = flag;
    }

    protected static boolean isSunSetFlag() {
        return sunSetFlag;
    }

    protected static void setSunSetFlag(boolean sunSetFlag) {
        DISTIData.sunSetFlag = sunSetFlag;
    }

    public static final double meterToFoot = 3.28084;
    public static final double meterToMile = 0.0006213712;
    public static final double metersPerSecondToMilesPerHour = 2.236936;
    public static final double metersPerSecondToKilometersPerHour = 3.6;
    public static final double mileToMeter = 1609.344;
    public static double Latitude = 0.0;
    public static double Longitude = 0.0;

    /**
     * hourMin must be 0 or 1, the only two slots in sunTime.
     */
    public static void setSunTime(int hourMin, short time) {
        sunTime[hourMin] = time;
    }

    public static short getSunTime(int hourMin) {
        return sunTime[hourMin];
    }

    /**
     * monthDay selects one of the three sunDate slots, 0 to 2.
     */
    public static void setSunDate(int monthDay, int date) {
        sunDate[monthDay] = date;
    }

    public static int getSunDate(int monthDay) {
        return sunDate[monthDay];
    }

    /**
     * index runs from 0 to 5 over the six sunTimeBCD slots.
     */
    public static void setSunTimeBCD(int index, short value ) {
        sunTimeBCD[index] = value;
    }

    public static short getSunTimeBCD(int index) {
        return sunTimeBCD[index];
    }

    public static void setTemperatureIndexSetPoint(int cktIndex, short temperatureSetting) {
        TemperatureIndexSetPoint[cktIndex] = temperatureSetting;
    }

    public static short getTemperatureIndexSetPoint(int cktIndex) {
        return TemperatureIndexSetPoint[cktIndex];
    }

    public static void setTemperaturePwmSetPoint(int cktIndex, byte temperatureSetting) {
        TemperaturePwmSetPoint[cktIndex] = temperatureSetting;
    }

    public static byte getTemperaturePwmSetPoint(int cktIndex) {
        return TemperaturePwmSetPoint[cktIndex];
    }

    public static void setProgRelay(int cktIndex, byte progRelaySetting) {
        progRelay[cktIndex] = progRelaySetting;
    }

    public static byte getProgRelay(int cktIndex) {
        return progRelay[cktIndex];
    }

    public static void setDelayValueIndex(int cktIndex, byte delayValueIdx) {
        delayValueIndex[cktIndex] = delayValueIdx;
    }

    public static byte getDelayValueIndex(int cktIndex) {
        return delayValueIndex[cktIndex];
    }

    public static void setFaultStatus(short faultStatusVal) {
        faultStatus = faultStatusVal;
    }

    public static short getFaultStatus() {
        return faultStatus;
    }

    /**
     * sliderIndex runs from 0 to 5, because sliderValue has six entries.
     */
    public static void setSliderValue(int sliderIndex, byte sliderVal) {
        sliderValue[sliderIndex] = sliderVal;
    }

    public static byte getSliderValue(int sliderIndex) {
        return sliderValue[sliderIndex];
    }

    public static void setCircuitPWMFlag(int cktIndex, boolean flagValue) {
        circuitPWMFlags[cktIndex] = flagValue;
    }

    public static boolean isCircuitPWMFlag(int cktIndex) {
        return circuitPWMFlags[cktIndex];
    }
    public static void setCircuitMemoryFlag(int cktIndex, boolean flagValue) {
        circuitMemoryFlags[cktIndex] = flagValue;
    }

    public static boolean isCircuitMemoryFlag(int cktIndex) {
        return circuitMemoryFlags[cktIndex];
    }


    /**
     * switchState starts at 1 and changes only through setSwitchState.
     */
    protected static int getSwitchState() {
        return switchState;
    }

    protected static void setSwitchState(int state) {
        switchState = state;
    }

    protected static String getVoltageValueString() {
        return voltageValueString;
    }

    protected static void setVoltageValueString(String voltageValue) {
        voltageValueString = voltageValue;
    }

    protected static String getTemperatureValueString() {
        return temperatureValueString;
    }

    protected static void setTemperatureValueString(String temperatureValue) {
        temperatureValueString = temperatureValue;
    }

    protected static String getShutdownVoltageString() {
        return shutdownVoltageString;
    }

    protected static void setShutdownVoltageString(String shutdownVoltageStrings) {
        shutdownVoltageString = shutdownVoltageStrings;
    }

    protected static String getCurrentTotalString() {
        return currentTotalString;
    }

    protected static void setCurrentTotalString(String currentStrings) {
        currentTotalString = currentStrings;
    }

    protected static String getBreakerTotalString() {
        return breakerTotalString;
    }

    protected static void setBreakerTotalString(String breakerStrings) {
        breakerTotalString = breakerStrings;
    }

    protected static boolean isSendNameFlag() {
        return sendNameFlag;
    }

    protected static void setSendNameFlag(boolean sendNameFlag) {
        DISTIData.sendNameFlag = sendNameFlag;
    }

    protected static boolean isBleReadyFlag() {
        return bleReadyFlag;
    }

    protected static void setBleReadyFlag(boolean readyFlag) {
        bleReadyFlag = readyFlag;
    }


    protected static boolean isVersionReceivedFlag() {
        return versionReceivedFlag;
    }

    protected static void setVersionReceivedFlag(boolean versionReceivedFlags) {
        versionReceivedFlag = versionReceivedFlags;
    }

    protected static boolean isVersionReqSentFlag() {
        return versionReqSentFlag;
    }

    protected static void setVersionReqSentFlag(boolean versionReqSentFlags) {
        versionReqSentFlag = versionReqSentFlags;
    }


    protected static boolean isVersionElementFlag() {
        return versionElementFlag;
    }

    protected static void setVersionElementFlag(boolean versionElementFlags) {
        versionElementFlag = versionElementFlags;
    }

    protected static boolean isSendVersionReqFlag() {
        return sendVersionReqFlag;
    }

    protected static void setSendVersionReqFlag(boolean sendVersionReqFlags) {
        sendVersionReqFlag = sendVersionReqFlags;
    }

    protected static boolean isVoltageValueUpdateFlag() {
        return voltageValueUpdateFlag;
    }
    protected static void setVoltageValueUpdateFlag(boolean voltageValueUpdateFlags) {
        voltageValueUpdateFlag = voltageValueUpdateFlags;
    }

    protected static boolean isSendNameReceivedFlag() {
        return sendNameReceivedFlag;
    }

    protected static void setSendNameReceivedFlag(boolean sendNameReceivedFlags) {
        sendNameReceivedFlag = sendNameReceivedFlags;
    }

    protected static boolean isCircuitNameFlag() {
        return circuitNameFlag;
    }

    protected static void setCircuitNameFlag(boolean cktNameFlag) {
        circuitNameFlag = cktNameFlag;
    }

    protected static boolean isCurrentLimitFlag() {
        return currentLimitFlag;
    }

    protected static void setCurrentLimitFlag(boolean currentLimitFlags) {
        currentLimitFlag = currentLimitFlags;
    }

    protected static boolean isMilesPerHour() {
        return milesPerHour;
    }

    protected static void setMilesPerHour(boolean milesPerHour) {
        DISTIData.milesPerHour = milesPerHour;
    }

    protected static boolean istempFahrenheit() {
        return tempFahrenheit;
    }

    protected static void settempFahrenheit(boolean tempFahrenheit) {
        DISTIData.tempFahrenheit = tempFahrenheit;
    }

    protected static boolean isOverCurrentFlag() {
        return overCurrentFlag;
    }

    protected static void setOverCurrentFlag(boolean overCurrentFlags) {
        overCurrentFlag = overCurrentFlags;
    }

    protected static boolean isDelayTimeFlag() {
        return delayTimeFlag;
    }

    protected static void setDelayTimeFlag(boolean delayTimeFlags) {
        delayTimeFlag = delayTimeFlags;
    }

    protected static boolean isCktMemoryUpdateFlag() {
        return cktMemoryUpdateFlag;
    }

    protected static void setCktMemoryUpdateFlag(boolean cktMemoryUpdateFlags) {
        cktMemoryUpdateFlag = cktMemoryUpdateFlags;
    }

    protected static boolean isCktPWMUpdateFlag() {
        return cktPWMUpdateFlag;
    }

    protected static void setCktPWMUpdateFlag(boolean cktPWMUpdateFlags) {
        cktPWMUpdateFlag = cktPWMUpdateFlags;
    }

    protected static boolean isAlarmValueFlag() {
        return alarmValueFlag;
    }

    protected static void setAlarmValueFlag(boolean AlarmValueFlags) {
        alarmValueFlag = AlarmValueFlags;
    }

    protected static boolean isClock24mode() {
        return clock24mode;
    }

    protected static void setClock24mode(boolean clock24mode) {
        DISTIData.clock24mode = clock24mode;
    }

    protected static boolean isElevationMode() {
        return elevationMode;
    }

    protected static void setElevationMode(boolean elevationMode) {
        DISTIData.elevationMode = elevationMode;
    }


    protected static boolean isTemperatureReceivedFlag() {
        return temperatureReceivedFlag;
    }

    protected static void setTemperatureReceivedFlag(boolean temperatureReceivedFlags) {
        temperatureReceivedFlag = temperatureReceivedFlags;
    }

    protected static boolean isTemperatureSetPointFlag() {
        return temperatureSetPointFlag;
    }

    protected static void setTemperatureSetPointFlag(boolean temperatureSetPointFlags) {
        temperatureSetPointFlag = temperatureSetPointFlags;
    }

    protected static boolean isTemperatureSetPointSentFlag() {
        return temperatureSetPointSentFlag;
    }

    protected static void setTemperatureSetPointSentFlag(boolean temperatureSetPointSentFlags) {
        temperatureSetPointSentFlag = temperatureSetPointSentFlags;
    }


    protected static boolean isSendTemperatureReqFlag() {
        return sendTemperatureReqFlag;
    }

    protected static void setSendTemperatureReqFlag(boolean sendTemperatureReqFlags) {
        sendTemperatureReqFlag = sendTemperatureReqFlags;
    }


    protected static boolean isUpdateReceivedFlag() {
        return updateReceivedFlag;
    }

    protected static void setUpdateReceivedFlag(boolean updateReceivedFlags) {
        updateReceivedFlag = updateReceivedFlags;
    }

    public static String getHeadingString() {
        return headingString;
    }

    public static void setHeadingString(String headingString) {
        DISTIData.headingString = headingString;
    }

    public static String getElevationString() {
        return elevationString;
    }

    public static void setElevationString(String elevationString) {
        DISTIData.elevationString = elevationString;
    }

    protected static boolean isProgRelayReceivedFlag() {
        return progRelayReceivedFlag;
    }


    protected static void setProgRelayReceivedFlag(boolean progRelayReceivedFlag) {
        DISTIData.progRelayReceivedFlag = progRelayReceivedFlag;
    }

    protected static boolean isSendprogRelayReqFlag() {
        return sendProgRelayReqFlag;
    }

    protected static void setSendprogRelayReqFlag(boolean sendProgRelayReqFlag) {
        DISTIData.sendProgRelayReqFlag = sendProgRelayReqFlag;
    }

    protected static boolean isProgRelaySentFlag() {
        return progRelaySentFlag;
    }

    protected static void setProgRelaySentFlag(boolean progRelaySentFlag) {
        DISTIData.progRelaySentFlag = progRelaySentFlag;
    }

    protected static boolean isProgRelaySaveFlag() {
        return progRelaySaveFlag;
    }

    protected static void setBatteryFaultFlag(boolean batteryFaultFlags) {
        batteryFaultFlag = batteryFaultFlags;
    }

    protected static boolean isBatteryFaultFlag() {
        return batteryFaultFlag;
    }

    protected static void setProgRelaySaveFlag(boolean progRelaySaveFlag) {
        DISTIData.progRelaySaveFlag = progRelaySaveFlag;
    }

    protected static boolean isSpeedTest() {
        return speedTest;
    }

    protected static void setGeneralStore1Flag(boolean saveGeneralStore1Flag) {
        DISTIData.saveGeneralStore1Flag = saveGeneralStore1Flag;
    }

    protected static boolean isGeneralStore1Flag() {
        return saveGeneralStore1Flag;
    }

    protected static void setFetchGeneralStore1Flag(boolean fetchGeneralStore1Flag) {
        DISTIData.fetchGeneralStore1Flag = fetchGeneralStore1Flag;
    }

    protected static boolean isFetchGeneralStore1Flag() {
        return fetchGeneralStore1Flag;
    }

    protected static void setStatusReceivedFlag(boolean statusReceivedFlag) {
        DISTIData.statusReceivedFlag = statusReceivedFlag;
    }

    protected static boolean isStatusReceivedFlag() {
        return statusReceivedFlag;
    }

    protected static void setVstatFlag(boolean vstatFlag) {
        DISTIData.sendVstatFlag = vstatFlag;
    }

    protected static boolean isVstatFlag() {
        return sendVstatFlag;
    }

    protected static void setDbCheckFlag(boolean dbCheckFlag) {
        DISTIData.dbCheckFlag = dbCheckFlag;
    }

    protected static boolean isDbCheckFlag() {
        return dbCheckFlag;
    }

    protected static void setPermissionFlag(boolean permissionFlag) {
        DISTIData.permissionFlag = permissionFlag;
    }

    protected static boolean isPermissionFlag() {
        return permissionFlag;
    }

    protected static void setBackgroundFlag(boolean backgroundFlag) {
        DISTIData.backgroundFlag = backgroundFlag;
    }

    protected static boolean isBackgroundFlag() {
        return backgroundFlag;
    }

    /**
     * Plain table read. For example index 0 gives 25.0, index 1 gives 24.5 and index 47 gives 0;
     * an index outside 0 to 47 throws.
     */
    public static double getBreakerVal (int index) {
        return breakerVal[index];
    }

    protected static String getAlarmVoltageString() {
        return alarmVoltageString;
    }

    protected static void setAlarmVoltageString(String alarmVoltageStrings) {
        alarmVoltageString = alarmVoltageStrings;
    }

    /**
     * Stores the index without checking it against the 24-entry tables and without updating
     * alarmVoltageString or alarmValueBCD.
     */
    public static void setalarmVoltageIndex(int alarmVoltIndex) {
        alarmVoltageIndex = alarmVoltIndex;
    }

    public static int getalarmVoltageIndex() {
        return alarmVoltageIndex;
    }

    public static short getAlarmValueBCD() {
        return alarmValueBCD;
    }

    /**
     * Independent of alarmVoltageIndex; getAlarmValBCDindex can map this word back to an index
     * when it appears in the table.
     */
    public static void setAlarmValueBCD(short alarmValue ) {
        alarmValueBCD = alarmValue;
    }

    public static void setSplashState(int value) {
        splashState = value;
    }

    public static int getSplashState() {
        return splashState;
    }

    /**
     * idx runs from 0 to 23; for example 0 gives 0x1375 and 23 gives 0x0800.
     */
    public static short getAlarmValBCD(int idx) {
        return alarmValuesBCD[idx];
    }

    /**
     * Reverse lookup of an alarm BCD value into its index, or -1 when the value is not one of the
     * 24 table entries.
     */
    public static int getAlarmValBCDindex(short value ) {
        // -1 stays the result when the loop finds no match.
        int retVal = -1;
        // Linear scan over all 24 entries. For example 0x1050 stops at index 13, while 0x1051
        // matches nothing and returns -1.
        for (int index = 0; index < alarmValuesBCD.length;index++ ) {
            if (value == alarmValuesBCD[index]) {
                retVal = index;
                // Stops at the first match; because the table has no duplicates, that match is
                // also the only one.
                break;
            }
        }
        return retVal;
    }

    /**
     * 30 entries. They rise by 5 from 0 up to 100 (0x64) at index 20, then by 10 up to 190 at
     * index 29.
     */
    private static final short speedArrayHexMPH[] = {
            0x0000, 0x0005, 0x000A, 0x000F, 0x0014, 0x0019, 0x001E, 0x0023, /* 0 - 35 */
            0x0028, 0x002D, 0x0032, 0x0037, 0x003C, 0x0041, 0x0046, 0x004B, /* 40 - 75 */
            0x0050, 0x0055, 0x005A, 0x005F, 0x0064, 0x006E, 0x0078, 0x0082, /* 80 - 130 */
            0x008C, 0x0096, 0x00A0, 0x00AA, 0x00B4, 0x00BE /* 140 - 190 */
    };

    /**
     * Also 30 entries, so one index is valid in both tables. The values rise by 5 up to 40 at
     * index 8, then by 10 up to 250 at index 29.
     */
    private static final short speedArrayHexKPH[] = {
            0x0000, 0x0005, 0x000A, 0x000F, 0x0014, 0x0019, 0x001E, 0x0023, /* 0 - 35 */
            0x0028, 0x0032, 0x003C, 0x0046, 0x0050, 0x005A, 0x0064, 0x006E, /* 40 - 110 */
            0x0078, 0x0082, 0x008C, 0x0096, 0x00A0, 0x00AA, 0x00B4, 0x00BE, /* 120 - 190 */
            0x00C8, 0x00D2, 0x00DC, 0x00E6, 0x00F0, 0x00FA /* 200 - 250 */
    };

    /**
     * Picks the table from the milesPerHour flag at the moment of the call. For example index 9
     * returns 0x002D (45) in MPH mode and 0x0032 (50) otherwise. An index outside 0 to 29,
     * negative ones included, throws ArrayIndexOutOfBoundsException.
     */
    public static short getSpeedHex(short index){
        short retValue;
        if (isMilesPerHour()) {
            retValue = speedArrayHexMPH[index];
        } else {
            retValue = speedArrayHexKPH[index];
        }

        return retValue;
    }

    /**
     * 24 display strings that run in the same order as alarmValuesBCD, from "13.75 V" down to
     * "08.00 V" in 0.25 V steps.
     */
    public static final String[] alarmVoltString = {
            "13.75 V", "13.50 V", "13.25 V", "13.00 V", "12.75 V", "12.50 V", "12.25 V", "12.00 V",
            "11.75 V", "11.50 V", "11.25 V", "11.00 V", "10.75 V", "10.50 V", "10.25 V", "10.00 V",
            "09.75 V", "09.50 V", "09.25 V", "09.00 V", "08.75 V", "08.50 V", "08.25 V", "08.00 V"
    };

    /**
     * Also 24 entries in 0.25 V steps, each one volt below the alarmVoltString entry at the same
     * index: index 13 is "09.50 V" here and "10.50 V" there.
     */
    public static final String[] shutDownVoltString = {
            "12.75 V", "12.50 V", "12.25 V", "12.00 V", "11.75 V", "11.50 V", "11.25 V", "11.00 V",
            "10.75 V", "10.50 V", "10.25 V", "10.00 V", "09.75 V", "09.50 V", "09.25 V", "09.00 V",
            "08.75 V", "08.50 V", "08.25 V", "08.00 V", "07.75 V", "07.50 V", "07.25 V", "07.00 V"
    };

    /**
     * 47 entries: "OFF" at index 0, then 0.0 to 45.0 degrees Celsius in whole degrees at indexes 1
     * to 46, so index n ≥ 1 shows n-1 degrees.
     */
    public static final String[] tempArrayC = {
            "OFF", "0.0\u02daC", "1.0\u02daC", "2.0\u02daC", "3.0\u02daC", "4.0\u02daC", "5.0\u02daC",
            "6.0\u02daC", "7.0\u02daC", "8.0\u02daC", "9.0\u02daC", "10.0\u02daC", "11.0\u02daC",
            "12.0\u02daC", "13.0\u02daC", "14.0\u02daC", "15.0\u02daC", "16.0\u02daC", "17.0\u02daC",
            "18.0\u02daC", "19.0\u02daC", "20.0\u02daC", "21.0\u02daC", "22.0\u02daC", "23.0\u02daC",
            "24.0\u02daC", "25.0\u02daC", "26.0\u02daC", "27.0\u02daC", "28.0\u02daC", "29.0\u02daC",
            "30.0\u02daC", "31.0\u02daC", "32.0\u02daC", "33.0\u02daC", "34.0\u02daC", "35.0\u02daC",
            "36.0\u02daC", "37.0\u02daC", "38.0\u02daC", "39.0\u02daC", "40.0\u02daC", "41.0\u02daC",
            "42.0\u02daC", "43.0\u02daC", "44.0\u02daC", "45.0\u02daC"
    };

    /**
     * Parallel to tempArrayC, 47 entries. From index 2 on, the hex digits spell tenths of a
     * degree, for example index 11 ("10.0˚C") is 0x0100.
     */
    public static final short tempArrayBCDc[] = {
            0x0000, 0x0002, 0x0010, 0x0020, 0x0030, 0x0040, 0x0050, 0x0060,
            0x0070, 0x0080, 0x0090, 0x0100, 0x0110, 0x0120, 0x0130, 0x0140,
            0x0150, 0X0160, 0x0170, 0x0180, 0x0190, 0x0200, 0x0210, 0x0220,
            0x0230, 0x0240, 0x0250, 0X0260, 0x0270, 0x0280, 0x0290, 0x0300,
            0x0310, 0x0320, 0x0330, 0x0340, 0x0350, 0X0360, 0x0370, 0x0380,
            0x0390, 0x0400, 0x0410, 0x0420, 0x0430, 0x0440, 0x0450
    };

    /**
     * Same length as tempArrayBCDc. From index 2 on, each entry's digits read 0.5 higher than the
     * entry at the same index there, for example 0x0105 against 0x0100.
     */
    public static final short tempArrayBCDoc[] = {
            0x0000, 0x0005, 0x0015, 0x0025, 0x0035, 0x0045, 0x0055, 0x0065,
            0x0075, 0x0085, 0x0095, 0x0105, 0x0115, 0x0125, 0x0135, 0x0145,
            0x0155, 0X0165, 0x0175, 0x0185, 0x0195, 0x0205, 0x0215, 0x0225,
            0x0235, 0x0245, 0x0255, 0X0265, 0x0275, 0x0285, 0x0295, 0x0305,
            0x0315, 0x0325, 0x0335, 0x0345, 0x0355, 0X0365, 0x0375, 0x0385,
            0x0395, 0x0405, 0x0415, 0x0425, 0x0435, 0x0445, 0x0455
    };

    /**
     * 47 Fahrenheit strings at the same indexes as tempArrayC. Each equals the Celsius entry × 1.8
     * + 32, for example index 11 gives 10.0 × 1.8 + 32 = 50.0.
     */
    public static final String[] tempArrayF = {
            "OFF", "32.0\u02daF", "33.8\u02daF", "35.6\u02daF", "37.4\u02daF", "39.2\u02daF", "41.0\u02daF",
            "42.8\u02daF", "44.6\u02daF", "46.4\u02daF", "48.2\u02daF", "50.0\u02daF", "51.8\u02daF",
            "53.6\u02daF", "55.4\u02daF", "57.2\u02daF", "59.0\u02daF", "60.8\u02daF", "62.6\u02daF",
            "64.4\u02daF", "66.2\u02daF", "68.0\u02daF", "69.8\u02daF", "71.6\u02daF", "73.4\u02daF",
            "75.2\u02daF", "77.0\u02daF", "78.8\u02daF", "80.6\u02daF", "82.4\u02daF", "84.2\u02daF",
            "86.0\u02daF", "87.8\u02daF", "89.6\u02daF", "91.4\u02daF", "93.2\u02daF", "95.0\u02daF",
            "96.8\u02daF", "98.6\u02daF", "100.4\u02daF", "102.2\u02daF", "104.0\u02daF", "105.8\u02daF",
            "107.6\u02daF", "109.4\u02daF", "111.2\u02daF", "113.0\u02daF"
    };

    /**
     * Parallel to tempArrayF, with tenths in the hex digits: index 11 ("50.0˚F") is 0x0500 and
     * index 1 ("32.0˚F") is 0x0320.
     */
    public static final short tempArrayBCDf[] = {
            0x0000, 0x0320, 0x0338, 0x0356, 0x0374, 0x0392, 0x0410,
            0x0428, 0x0446, 0x0464, 0x0482, 0x0500, 0x0518, 0x0536,
            0x0554, 0x0572, 0x0590, 0x0608, 0x0626, 0x0644, 0x0662,
            0x0680, 0x0698, 0x0716, 0x0734, 0x0752, 0x0770, 0x0788,
            0x0806, 0x0824, 0x0842, 0x0860, 0x0878, 0x0896, 0x0914,
            0x0932, 0x0950, 0x0968, 0x0986, 0x1004, 0x1022, 0x1040,
            0x1058, 0x1076, 0x1094, 0x1112, 0x1130
    };

    /**
     * Each entry from index 1 on reads 0.9 higher than tempArrayBCDf at the same index, for
     * example 0x0509 against 0x0500. That is the Fahrenheit size of the 0.5 step between
     * tempArrayBCDoc and tempArrayBCDc.
     */
    public static final short tempArrayBCDof[] = {
            0x0000, 0x0329, 0x0347, 0x0365, 0x0383, 0x0401, 0x0419,
            0x0437, 0x0455, 0x0473, 0x0491, 0x0509, 0x0527, 0x0545,
            0x0563, 0x0581, 0x0599, 0x0617, 0x0635, 0x0653, 0x0671,
            0x0689, 0x0707, 0x0725, 0x0743, 0x0761, 0x0779, 0x0797,
            0x0815, 0x0833, 0x0851, 0x0869, 0x0887, 0x0905, 0x0923,
            0x0941, 0x0959, 0x0977, 0x0995, 0x1013, 0x1031, 0x1049,
            0x1067, 0x1085, 0x1103, 0x1121, 0x1139
    };

    /**
     * 20 entries. In decimal they are 0, then 10 up to 100 in steps of 5.
     */
    public static final byte pwmValuesArray[] = {
            0x00, 0x0A, 0x0F, 0x14,
            0x19, 0x1E, 0x23, 0x28,
            0x2D, 0x32, 0x37, 0x3C,
            0x41, 0x46, 0x4B, 0x50,
            0x55, 0x5A, 0x5F, 0x64
    };

    /**
     * Eight character literals stored as their ASCII byte codes.
     */
    public static final byte nameMatchArray[] = {'N','e','u','t','r','i','n','o'};

    /**
     * 16 entries; indexes 0 and 8 are both zero. Literals above 0x7FFF need the short cast, so
     * entries 1 to 7 are stored as negative shorts.
     */
    public static final short sunTimesBcdArray[] = {
            0x0000, (short)0x8200, (short)0x8100, (short)0x8050, (short)0x8040, (short)0x8030, (short)0x8020, (short)0x8010,
            0x0000, 0x0010, 0x0020, 0x0030, 0x0040, 0x0050, 0x0100, 0x0200
    };

    /**
     * Circuit mode codes 0 to 7. All of them fit inside CKT_MODE_MASK.
     */
    public static final byte CktOFF = 0;
    public static final byte CktTEMP = 1;
    public static final byte CktTEMP3 = 2;
    public static final byte CktSUN = 3;
    public static final byte CktSPEED = 4;
    public static final byte CktSPEED3 = 5;
    public static final byte CktBRAKE = 6;
    public static final byte CktRELAY = 7;

    /**
     * Circuit numbers run from 1 to 6, whereas the per-circuit arrays in this class are indexed 0
     * to 5.
     */
    public static final byte Ckt1 = 1;
    public static final byte Ckt2 = 2;
    public static final byte Ckt3 = 3;
    public static final byte Ckt4 = 4;
    public static final byte Ckt5 = 5;
    public static final byte Ckt6 = 6;

    // bits 0-5 index, bit 6 circuit on, bits 7-11 pwm, bits 12-15 auto mode
    public static final short INDEXMASK = 0x003F;
    /**
     * Example with these masks: for 0x10C5, INDEXMASK gives 5, CIRCUITONMASK gives 0x0040 (on),
     * PWMMASK gives 0x0080, which is field value 1 after a shift of 7, and AUTOMODEMASK gives
     * 0x1000, field value 1 after a shift of 12.
     */
    public static final short PWMMASK =  (short)0x0F80;
    public static final short CIRCUITONMASK =  0x0040;

    /**
     * 0xF000 exceeds the short range, so the cast is needed and the constant is negative as a
     * short. Shifting a masked value right with >> therefore sign-extends, which >>> after
     * widening does not.
     */
    public static final short AUTOMODEMASK =  (short)0xF000;
    /**
     * Low nibble, wide enough for the Ckt mode codes 0..7 above.
     */
    public static final short CKT_MODE_MASK = 0x000F;

    /**
     * Has no initializer, so it is null until some caller assigns a list; nbbIndex starts at 0.
     */
    public static ArrayList<String> nbbArray;
    public static int nbbIndex = 0;

    public static String fileName = "NeutrinoStorage";


    /**
     * 32 entries: 0.0 first, then 0.30 to 0.50 in steps of 0.05 at indexes 1 to 5, then 0.52 to
     * 1.02 in steps of 0.02 at indexes 6 to 31.
     */
    public static final float brakeArray[] = {
            0.0f, 0.30f, 0.35f, 0.40f, 0.45f, 0.50f, 0.52f, 0.54f, 0.56f, 0.58f, 0.60f,
            0.62f, 0.64f, 0.66f, 0.68f, 0.70f, 0.72f, 0.74f, 0.76f, 0.78f, 0.80f, 0.82f,
            0.84f, 0.86f, 0.88f, 0.90f, 0.92f, 0.94f, 0.96f, 0.98f, 1.00f, 1.02f
    };
}
