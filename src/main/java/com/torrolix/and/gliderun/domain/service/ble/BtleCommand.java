/*
 * Names the commands the Bluetooth LE layer can issue or track, grouped loosely by device feature,
 * and gives each a display label. A constant built with a string keeps it in label. A constant
 * built without one leaves label null, and getLabel then falls back to toString, which this enum
 * does not override, so the constant's own name is shown. The enum carries no payloads, UUIDs or
 * behavior.
 */
package com.torrolix.and.gliderun.domain.service.ble;

public enum BtleCommand {

    /**
     * Constants with a string argument use the labelled constructor. The text is only for display
     * and plays no part in equals, switch or valueOf, which all go by the constant name.
     */
    NAME_REQUEST("Name request"),
    BATTERY_LEVEL_REQUEST("Battery level request"),
    /**
     * Declared without a label, so getLabel returns "STEPS_REQUEST"; DATE_SET likewise returns
     * "DATE_SET".
     */
    STEPS_REQUEST,
    DATE_SET,
    BIND_CREATE("Bind Create"),
    BIND_REMOVE("Bind Remove"),
    /**
     * The label reads "Bind Interrupt" while the constant is BIND_CANCEL, so a text search for one
     * will not find the other.
     */
    BIND_CANCEL("Bind Interrupt"),

    /**
     * Most features come as ON/OFF or START/STOP pairs; the enum keeps no link between the two
     * halves of a pair.
     */
    CONNECT("Connect"),
    DISCONNECT("Disconnect"),

    ADAPTER_ON("Adapter on"),
    ADAPTER_OFF("Adapter off"),
    ADAPTER_RESET("Adapter Reset"),

    MANUAL_MODE_ON("Manual mode on"),
    MANUAL_MODE_OFF("Manual mode off"),
    LOG_ON("Log on"),
    LOG_OFF("Log off"),
    PAIRING_CONFIRMATION("Pairing confirmation set"),

    MANUFACTURER_NAME_REQUEST("Manufacturer name request"),
    BODY_SENSOR_LOCATION("Body sensor location request"),
    HEART_RATE_MONITOR_START("Heart Rate monitor start"),
    HEART_RATE_MONITOR_STOP("Heart Rate monitor stop"),
    RUNNING_SPEED_CADENCE_MONITOR_START("Running speed and cadence monitor start"),
    RUNNING_SPEED_CADENCE_MONITOR_STOP("Running speed and cadence monitor stop"),
    CYCLING_SPEED_CADENCE_MONITOR_START("Cycling speed and cadence monitor start"),
    CYCLING_SPEED_CADENCE_MONITOR_STOP("Cycling speed and cadence monitor stop"),
    CYCLING_POWER_MONITOR_RESTART("Power monitor restart"),
    CYCLING_POWER_MONITOR_START("Power monitor start"),
    CYCLING_POWER_MONITOR_STOP("Power monitor stop"),

    /**
     * Some labels add text the name lacks, such as "Step set 101" here and the data-wipe warning
     * on SELFTEST, and getLabel returns that text verbatim.
     */
    STEP_SET("Step set 101"),
    STATS_REQUEST("Usage stats request"),
    WEAR_LOCATION_LEFT("Wear location left set"),
    WEAR_LOCATION_RIGHT("Wear location right set"),
    DATE_REQUEST("Date Time request"),
    USER_INFO_REQUEST("User information request"),
    FACTORY_RESET("Factory reset"),
    DEVICE_INFO_REQUEST("Device info request"),
    USER_INFO_SET("Set user info"),
    USER_INFO_RESET("Reset user info"),
    SELFTEST("Selftest *WIPE DATA*"),
    REBOOT("Reboot"),

    BTLE_PARAMS_REQUEST("Btle params request"),

    //Generic  service
    DEVICE_NAME_REQUEST("Device name request"),
    DEVICE_APPEARANCE_REQUEST("Device appearance request"),

    //Device information service
    DEVICE_SERIAL_NUMBER_REQUEST("Device serial number request"),
    DEVICE_HARDWARE_REVISION_REQUEST("Device hardware revision request"),
    DEVICE_SOFTWARE_REVISION_REQUEST("Device sofware revision request"),
    DEVICE_PNP_ID_REQUEST("Device pnp id request"),
    DEVICE_SYSTEM_ID_REQUEST("Device system id request"),

    //Alert LED

    ALERT_COLOR_BLUE("Flash led Blue"),
    ALERT_COLOR_RED("Flash led Red"),
    ALERT_COLOR_ORANGE("Flash led Orange"),
    ALERT_COLOR_GREEN("Flash led Green"),
    ALERT_COLOR_WHITE("Flash led White"),
    ALERT_COLOR_YELLOW("Flash led Yellow"),
    ALERT_COLOR_FUCHSIA("Flash led Fuchsia"),

    STEPS_REALTIME_ENABLE("Steps realtime report enable"),
    STEPS_REALTIME_DISABLE("Steps realtime report disable"),
    STEPS_MONITOR_START("Steps realtime monitor start"),
    STEPS_MONITOR_STOP("Steps realtime monitor stop"),

    SENSOR_DATA_ENABLE("Sensor data notification enable"),
    SENSOR_DATA_DISABLE("Sensor data notification disable"),
    SENSOR_DATA_MONITOR_START("Sensor data monitor start"),
    SENSOR_DATA_MONITOR_STOP("Sensor data monitor stop"),

    //Activity service
    ACTIVITIES_DATA_REQUEST_START("Activities data request start"),
    ACTIVITIES_DATA_REQUEST_INTERRUPT("Activities data request Interrupt"),
    ACTIVITIES_DATA_REQUEST_CONFIRM_SUCCESS_A("Activities data request confirm success A"),
    ACTIVITIES_DATA_REQUEST_CONFIRM_SUCCESS_B("Activities data request confirm success B"),
    ACTIVITIES_DATA_REQUEST_OPERATION("Activities data request operation"),
    /**
     * This and the next two constants have no label, nor do the CONFIG_SCREEN and DO_NOT_DISTURB
     * groups or the NOTIFICATION, ALERT and AUTHORIZATION monitor pairs below, so their display
     * text is the bare constant name.
     */
    ACTIVITIES_DATA_REQUEST_OPERATION_3,

    ACTIVITIES_DATA_REQUEST_DATE,
    ACTIVITIES_DATA_REQUEST_DATE2,
    ACTIVITIES_DATA_MONITOR_START("Activities data monitor start"),
    ACTIVITIES_DATA_MONITOR_STOP("Activities data monitor stop"),
    ACTIVITIES_DATA_CONTROL_MONITOR_START,
    ACTIVITIES_DATA_CONTROL_MONITOR_STOP,
    LATENCY_LOW("Latency Low"),
    LATENCY_HIGH("Latency High"),
    CONFIG_MONITOR_START("Config monitor start"),
    CONFIG_MONITOR_STOP("Config monitor stop"),

    CONFIG_SCREEN_AUTO_ON,
    CONFIG_SCREEN_AUTO_OFF,
    CONFIG_SCREEN_DATE_ON,
    CONFIG_SCREEN_DATE_OFF,
    CONFIG_SCREEN_STEPS_ON,
    CONFIG_SCREEN_STEPS_OFF,
    CONFIG_SCREEN_DISTANCE_ON,
    CONFIG_SCREEN_DISTANCE_OFF,
    CONFIG_SCREEN_CALORIES_ON,
    CONFIG_SCREEN_CALORIES_OFF,
    CONFIG_SCREEN_HR_ON,
    CONFIG_SCREEN_HR_OFF,
    CONFIG_SCREEN_BATTERY_ON,
    CONFIG_SCREEN_BATTERY_OFF,

    //Config service
    CONFIG_DO_NOT_DISTURB_ON,
    CONFIG_DO_NOT_DISTURB_OFF,

    //Alert notification service
    NOTIFICATION_MONITOR_START,
    NOTIFICATION_MONITOR_STOP,

    //Immediate alert service
    ALERT_MONITOR_START,
    ALERT_MONITOR_STOP,

    //Authorization
    AUTHORIZATION_MONITOR_START,
    AUTHORIZATION_MONITOR_STOP,
    PAIR("Pair"),
    PAIR_READ("Pair read"),

    GOAL_SET,
    GOAL_NOTIFICATION_ON,
    GOAL_NOTIFICATION_OFF,
    NOTIFY_LED0_SHORT,
    NOTIFY_LED3_SHORT,
    NOTIFY_LED1_LONG,
    NOTIFY_START("Notify start"),
    NOTIFY_STOP("Notify stop"),

    NOTIFY_START_ALT1("Notify Alternate 1"),
    NOTIFY_START_ALT2("Notify Alternate 2"),
    NOTIFY_MSG,
    NOTIFY_CALL,
    NOTIFY_HR,
    NOTIFY_APP,

    HEART_RATE_MONITOR_RESTART,
    HEART_RATE_MANUAL_START,
    HEART_RATE_MANUAL_STOP,
    HEART_RATE_CONTINUOUS_START,
    HEART_RATE_CONTINUOUS_STOP,
    HEART_RATE_SLEEP_START,
    HEART_RATE_SLEEP_STOP,
    HEART_RATE_FOLLOW,

    MONITOR_PROPERTIES_START("Monitor properties Start"),
    MONITOR_PROPERTIES_STOP("Monitor properties Stop"),

    /**
     * Up to SET_USER_INFO, labels here either repeat the constant name exactly or are absent, so
     * getLabel yields the name either way; RESET is the exception, with "Reset".
     */
    HEART_RATE_METER_ON("HEART_RATE_METER_ON"),
    HEART_RATE_METER_OFF("HEART_RATE_METER_OFF"),
    NOTIFICATION_CALLING("NOTIFICATION_CALLING"),

    DATA_REQUEST("DATA_REQUEST"),
    LOST_REPORT_ON("LOST_REPORT_ON"),
    LOST_REPORT_OFF("LOST_REPORT_OFF"),
    D_ON("D_ON"),
    D_OFF("D_OFF"),
    LISTEN_TO_BUTTON_ON("LISTEN_TO_BUTTON_ON"),
    LISTEN_TO_BUTTON_OFF("LISTEN_TO_BUTTON_OFF"),
    SEDENTARY_ALARM_SET,
    WATER_REMIND_ALARM,
    SET_USER_INFO("SET_USER_INFO"),
    SET_ALARM,
    SET_ALARMS,
    RESET("Reset"),
    SYNC_RESET;
    
    /**
     * Null for constants declared without text. The labelled constructor stores its argument as
     * given, so passing null there also leads to the name fallback.
     */
    String label;

    BtleCommand() {
    }

    BtleCommand(String label) {
        this.label = label;
    }

    /**
     * Final, so no constant body can override it. It returns label when set, else toString(),
     * which for this enum is the constant name; for example, DATE_SET gives "DATE_SET".
     */
    public final String getLabel() {
        return label != null ? label : toString();
    }

}
