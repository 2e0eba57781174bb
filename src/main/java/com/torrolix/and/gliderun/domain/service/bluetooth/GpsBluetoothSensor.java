/*
 * Reads NMEA text from a Bluetooth GPS receiver and turns it into Location fixes for the listener.
 * The base thread runs it in variable-length mode: isValidMessage and findMessageStart align the
 * buffer on a '$'. processMessage then cuts the buffer into newline-terminated lines, hands each
 * to SentenceParser and reports how many bytes it used. SentenceParser checks the pattern and
 * checksum, then merges GPGGA and GPRMC sentences that carry the same time field into one
 * Location. It publishes that Location when both types have arrived or when a sentence with a new
 * time starts the next fix. GPGSV sentences update the satellites map, and onCleared returns the
 * last published Location.
 */
package com.torrolix.and.gliderun.domain.service.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;

import com.torrolix.and.gliderun.domain.entity.TrackSensor;
import com.torrolix.and.gliderun.domain.service.sensor.SensorDevice;
import com.torrolix.and.gliderun.domain.service.sensor.SensorHost;
import com.torrolix.and.util.Logs;
import com.torrolix.and.util.StringUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GpsBluetoothSensor extends BluetoothSensor implements SensorDevice {
    private static final String TAG = GpsBluetoothSensor.class.getSimpleName();
    /**
     * The whole string must match: a '$', a body without '*' or '$', a '*', an optional two-digit
     * uppercase hex checksum and a CRLF ending. Group 1 is the body and group 2 the checksum, or
     * null.
     */
    private static Pattern GPS_PATTERN = Pattern
            .compile("\\$([^*$]*)\\*([0-9A-F][0-9A-F])?\r\n");
    private Location location;
    /**
     * Keyed by PRN and written only while GPGSV sentences are parsed on the reading thread.
     */
    private Map<Integer, Satellite> satellites = new HashMap<Integer, Satellite>();
    private SentenceParser parser;
    /**
     * Wall-clock time of the last publishFix that had a Location to publish.
     */
    private long lastFixTime;

    public GpsBluetoothSensor(TrackSensor config, BluetoothAdapter adapter, SensorHost listener) {
        super(config, adapter, listener);
        this.parser = new SentenceParser();
    }

    /**
     * A sensor configured as GenericGpsBT matches without looking at the device. Otherwise the
     * lower-cased device name must contain one of the three substrings, and a device without a
     * name does not match.
     */
    public static boolean isSupported(TrackSensor config, BluetoothDevice device) {
        if ((config != null) && ("GenericGpsBT".equals(config.getSensorManagerName()))) {
            return true;
        }
        if (device.getName() == null) {
            return false;
        }

        String name = device.getName().toLowerCase();
        return name.contains("slim") || name.contains("gps") || name.contains("sirf");

    }

    @Override
    public final int findMessageStart(byte[] data) {
        // Returns the first '$' before the last byte; the base class then moves it to index 0.
        for (int i = 0; i < data.length - 1; i++) {
            if (data[i] == '$') {
                return i;
            }
        }

        return -1;
    }

    /**
     * Unlike findMessageStart, this also looks at the last byte. Returns -1 when no newline is
     * found.
     */
    private static int indexOfNewline(byte data[], int offset) {
        for (int i = offset; i < data.length; i++) {
            if (data[i] == '\n') {
                return i;
            }
        }

        return -1;
    }

    @Override
    public final String getDisplayName(Context context) {
        return "GPSBt " + address;
    }

    /**
     * Returns the most recently published fix, or null before the first one.
     */
    @Override
    public final Location onCleared() {
        return location;
    }

    @Override
    public final boolean isValidMessage(byte[] data) {
        // Only the first byte is checked; the full sentence format is enforced later by
        // GPS_PATTERN.
        return data[0] == '$';
    }

    /**
     * Parses every complete line in the buffer and returns the index just past the last newline.
     * The base class uses that index to shift any partial sentence to the front. Example: with
     * lines ending at indexes 40 and 75, both lines are parsed and 76 is returned. Each line's
     * text includes its CRLF, as GPS_PATTERN requires.
     */
    @Override
    public final int processMessage(byte[] data) {
        int offset = 0;
        // Find the newline that ends the GPS sentence.
        int endIndex = indexOfNewline(data, offset);
        int lineStart = 0;
        int dataConsumed = 0;
        boolean parsed = false;

        while (endIndex > 0) {
            // Offset 1 based.
            String s = new String(data, lineStart, endIndex - lineStart + 1);
            try {
                // Each call may update the parser's pending Location and the satellites map; its
                // return value is not used here.
                parser.parseSentence(s);
            } catch (Exception e) {
                // Skip sentences that cannot be parsed
            }
            // Advance the offsets for the next line.
            lineStart = endIndex + 1;
            dataConsumed = lineStart;
            endIndex = indexOfNewline(data, lineStart);
            parsed = true;
        }

        // If nothing could be parsed the buffer is full without a complete sentence,
        // so the whole buffer is dropped.
        if (!parsed) {
            Logs.logFormatted(TAG, "BUFFER TOO SHORT!! ERROR IN DRIVER");
            // Returning data.length makes the base class compute a zero overlap and reset its read
            // index.
            dataConsumed = data.length;
        }

        return dataConsumed;
    }

    @Override
    public final int getMessageLength() {
        // -1 selects the base class's variable-length mode with a 128-byte buffer.
        return -1;
    }

    @Override
    public final String getSensorName() {
        // Also used as the provider name of every Location built here, and matched by isSupported.
        return "GenericGpsBT";
    }

    @Override
    public final boolean supportsTemperature() {
        return true;
    }

    public final class Satellite {

        private double elevation;
        private double azimuth;
        private double snr;

        public Satellite(double elevation, double azimuth, double snr) {
            this.elevation = elevation;
            this.azimuth = azimuth;
            this.snr = snr;
        }
    }

    /**
     * Holds the fix being assembled across calls. fixState is 0 before any fix sentence, 1 after a
     * GPGGA with quality 0, and 2 after a GPGGA or GPRMC that carries a fix.
     */
    public final class SentenceParser {
        // Multiplier applied to the horizontal dilution to estimate the accuracy
        private float accuracyFactor = 10.0f;

        // Fix state of location currently being generated
        private int fixState = 0;
        // The Location object being generated
        Location location = null;
        // The time of the Location object being generated
        private String lastTimeField = null;
        // Flags for the fix status
        private boolean hasGga = false;
        private boolean hasRmc = false;
        // Splitter for NMEA sentences
        TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter(',');
        // Used to hold a time
        private long fixTime;

        private SentenceParser() {
            // Overrides the field initializer, so accuracy is HDOP times 5. For example, HDOP 1.2
            // gives 6.0.
            this.accuracyFactor = 5.0f;
        }

        /**
         * Clears the merge flags and the time field even when no Location is pending. When one is
         * pending, it becomes the outer location, goes to listener.onLocation and stamps
         * lastFixTime. It is then cleared so that the next sentence time starts a new Location.
         */
        private void publishFix() throws SecurityException {
            lastTimeField = null;
            hasGga = false;
            hasRmc = false;
            if (location != null) {
                GpsBluetoothSensor.this.location = location;
                config.getId();
                listener.onLocation(location);
                lastFixTime = System.currentTimeMillis();
                location = null;
            }
        }

        /**
         * Entering a new fix state drops any half-built Location without publishing it. Staying in
         * the same state keeps the Location but clears the merge flags.
         */
        private void resetState(int newState) {
            lastTimeField = null;
            hasGga = false;
            hasRmc = false;
            if (fixState != newState) {
                location = null;
                fixState = newState;
            }
        }

        /**
         * Returns the whole matched sentence, or null if the pattern or checksum fails. Exceptions thrown here
         * are swallowed by processMessage.
         */
        public final String parseSentence(String sentence) throws SecurityException {
            String result = null;
            Matcher m = GPS_PATTERN.matcher(sentence);
            if (m.matches()) {
                result = m.group(0);
                String body = m.group(1);
                String checksum = m.group(2);
                // A sentence without checksum digits is accepted unchecked. Otherwise the XOR of
                // the body characters must equal the hex value; for example, body "AB" gives 0x41
                // ^ 0x42 = 0x03 and needs "*03".
                if (checksum != null) {
                    int sum = 0;
                    for (int i = 0; i < body.length(); i++) {
                        sum ^= body.charAt(i);
                    }
                    if (sum != Integer.parseInt(checksum, 16)) {
                        return null;
                    }
                }
                // SimpleStringSplitter splits on every comma, so empty fields come back as empty
                // strings.
                splitter.setString(body);

                String type = splitter.next();
                if (type.equals("GPGGA")) {
                    // time
                    String time = splitter.next();
                    // latitude
                    String latStr = splitter.next();
                    String latHem = splitter.next();
                    // longitude
                    String longStr = splitter.next();
                    String longHem = splitter.next();
                    // fix quality
                    String fixQualStr = splitter.next();
                    // number of satellites
                    String satsUsedStr = splitter.next();
                    // horizontal dilution
                    String hdop = splitter.next();
                    // altitude
                    String altStr = splitter.next();
                    splitter.next();

                    // Any quality other than empty or "0" counts as a fix.
                    if (fixQualStr != null && !fixQualStr.equals("") && !fixQualStr.equals("0")) {
                        // On the first fix after start-up or a no-fix period, a pending Location
                        // from the other state is discarded.
                        if (fixState != 2) {
                            parseTime(time);
                            resetState(2);
                        }
                        // A new time field closes the previous fix, which is published even if
                        // only one of GPGGA and GPRMC arrived for it. A new Location stamped with
                        // this time is then started. With the same time, fields are added to the
                        // existing Location.
                        if (!time.equals(lastTimeField)) {
                            publishFix();
                            location = new Location(getSensorName());
                            lastTimeField = time;
                            fixTime = parseTime(time);
                            location.setTime(fixTime);
                        }
                        if (StringUtils.isNotEmpty(latStr)) {
                            location.setLatitude(parseLatitude(latStr, latHem));
                        }
                        if (StringUtils.isNotEmpty(longStr)) {
                            location.setLongitude(parseLongitude(longStr, longHem));
                        }
                        if (StringUtils.isNotEmpty(hdop)) {
                            location.setAccuracy(Float.parseFloat(hdop) * accuracyFactor);
                        }
                        if (StringUtils.isNotEmpty(altStr)) {
                            location.setAltitude(Double.parseDouble(altStr));
                        }
                        if (StringUtils.isNotEmpty(satsUsedStr)) {
                            // Replaces any extras on this Location with a fresh bundle that holds
                            // only the satellite count.
                            Bundle extras = new Bundle();
                            extras.putInt("satellites", Integer.parseInt(satsUsedStr));
                            location.setExtras(extras);
                        }
                        hasGga = true;
                        // Publishes as soon as both sentence types for the same time have been
                        // merged; publishFix resets both flags.
                        if (hasGga && hasRmc) {
                            publishFix();
                        }
                    } else if (fixQualStr.equals("0")) {
                        if (fixState != 1) {
                            parseTime(time);
                            resetState(1);
                        }
                    }
                } else if (type.equals("GPRMC")) {
                    // time
                    String time = splitter.next();
                    // validity
                    String validity = splitter.next();
                    // latitude
                    String latStr = splitter.next();
                    String latHem = splitter.next();
                    // longitude
                    String longStr = splitter.next();
                    String longHem = splitter.next();
                    // speed
                    String speedStr = splitter.next();
                    // bearing
                    String bearingStr = splitter.next();
                    // date
                    splitter.next();
                    // magnetic variation
                    splitter.next();
                    // variation sense
                    splitter.next();

                    // Only status "A" builds a fix; "V" and any other value leave the pending fix
                    // untouched.
                    if (validity != null && !validity.equals("") && validity.equals("A")) {
                        if (fixState != 2) {
                            parseTime(time);
                            resetState(2);
                        }
                        // Same time-based merge as in the GPGGA branch.
                        if (!time.equals(lastTimeField)) {
                            publishFix();
                            location = new Location(getSensorName());
                            lastTimeField = time;
                            fixTime = parseTime(time);
                            location.setTime(fixTime);
                        }
                        if (StringUtils.isNotEmpty(latStr)) {
                            location.setLatitude(parseLatitude(latStr, latHem));
                        }
                        if (StringUtils.isNotEmpty(longStr)) {
                            location.setLongitude(parseLongitude(longStr, longHem));
                        }
                        if (StringUtils.isNotEmpty(speedStr)) {
                            // The speed field is read as knots.
                            location.setSpeed(parseSpeed(speedStr, "N"));
                        }
                        if (StringUtils.isNotEmpty(bearingStr)) {
                            location.setBearing(Float.parseFloat(bearingStr));
                        }
                        hasRmc = true;
                        if (hasGga && hasRmc) {
                            publishFix();
                        }
                    } else if (validity.equals("V")) {
                        // Receiver warning, no valid fix
                    }
                } else if (type.equals("GPGSV")) {
                    splitter.next();
                    splitter.next();
                    splitter.next();
                    // After three skipped fields, up to four entries of PRN, elevation, azimuth
                    // and SNR are read.
                    for (int i = 0; i < 4; i++) { // max of 4 PRNs per satellite view
                        String prnString = splitter.next(); // PRN number
                        String elevationString = splitter.next(); // elevation in degrees
                        String azimuthString = splitter.next(); // azimuth in degrees to true
                        String snrString = splitter.next(); // SNR in dB

                        // An entry with a PRN but any blank value removes that satellite from the
                        // map. An entry without a PRN is ignored.
                        if (StringUtils.isNotEmpty(prnString)) {
                            if (StringUtils.isNotEmpty(elevationString)
                                    && StringUtils.isNotEmpty(azimuthString)
                                    && StringUtils.isNotEmpty(snrString)) {
                                satellites.put(Integer.valueOf(prnString),
                                        new Satellite(Double.valueOf(elevationString),
                                                Double.valueOf(azimuthString),
                                                Double.valueOf(snrString)));
                            } else {
                                satellites.remove(Integer.valueOf(prnString));
                            }
                        }
                    }
                } else if (type.equals("GPGSA")) {
                    // Fields are consumed but nothing is stored.
                    splitter.next();
                    splitter.next(); // fix mode
                }
            }
            return result;
        }

        /**
         * Converts to metres per second. "K" divides by 3.6, so 36 gives 10.0. "N" also multiplies
         * by 1.852, so 10 gives 10 / 3.6 * 1.852 ≈ 5.144. An empty speed or any other unit gives
         * 0.
         */
        private float parseSpeed(String speed, String unitString) {
            float metersPerSecond = 0.0f;
            if (speed != null && !speed.equals("") && !unitString.equals("")) {
                float speedValue = Float.parseFloat(speed) / 3.6F;
                if (unitString.equals("K")) {
                    metersPerSecond = speedValue;
                } else if (unitString.equals("N")) {
                    metersPerSecond = speedValue * 1.852F;
                }
            }

            return metersPerSecond;
        }

        /**
         * Splits ddmm.mmmm into degrees and minutes. "4916.45" / 100 = 49.1645, the floor is 49,
         * and 0.1645 / 0.6 ≈ 0.27417, so N gives 49.27417 and S gives -49.27417. Empty input or a
         * hemisphere other than N or S gives 0.
         */
        private double parseLatitude(String latStr, String latSign) {
            if (latStr != null && latSign != null && !latStr.equals("") && !latSign.equals("")) {
                double latitude = 0d;
                double latitudeX100 = Double.parseDouble(latStr) / 100d;
                double latitudeFrac100 = Math.floor(latitudeX100);
                double latitudeMin = (latitudeX100 - latitudeFrac100) / 0.6d;
                if (latSign.equals("S")) {
                    latitude = -(latitudeFrac100 + latitudeMin);
                } else if (latSign.equals("N")) {
                    latitude = latitudeFrac100 + latitudeMin;
                }

                return latitude;
            }

            return 0d;
        }

        /**
         * Same conversion as parseLatitude for dddmm.mmmm. "12311.12" gives 123 + 0.1112 / 0.6 ≈
         * 123.18533, negated for W. Empty input or other hemispheres give 0.
         */
        private double parseLongitude(String longStr, String longSign) {
            if (longStr != null && longSign != null && !longStr.equals("") && !longSign.equals("")) {
                double longitude = 0d;
                double longitudeX100 = Double.parseDouble(longStr) / 100d;
                double longitudeFrac100 = Math.floor(longitudeX100);
                double longitudeMin = (longitudeX100 - longitudeFrac100) / 0.6d;
                if (longSign.equals("W")) {
                    longitude = -(longitudeFrac100 + longitudeMin);
                } else if (longSign.equals("E")) {
                    longitude = longitudeFrac100 + longitudeMin;
                }

                return longitude;
            }

            return 0d;
        }

        /**
         * Turns an hhmmss.sss field into epoch milliseconds on the UTC day nearest to now. The
         * value is reformatted to ten characters with three decimals, so "123519" becomes
         * "123519.000". It is then parsed in GMT as a time of day and added to the start of the
         * current UTC day. Returns 0 when that parse fails.
         */
        private long parseTime(String value) {

            SimpleDateFormat dateFormat = new SimpleDateFormat("HHmmss.SSS");
            dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

            if (value != null && value != null) {
                try {
                    double timeSeconds = Double.parseDouble(value);
                    // Always assume a position is printed in the today's day.
                    long now = System.currentTimeMillis();
                    // Integer division by the milliseconds in a day truncates now to midnight UTC.
                    long date = (now / (1000L * 60 * 60 * 24)) * (1000L * 60 * 60 * 24);
                    long ret = date
                            + dateFormat.parse(String.format((Locale) null, "%010.3f", timeSeconds)).getTime();
                    // If the position is more than 12 hours away from the current time,
                    // move it to the previous or next day.
                    if (ret - now > (1000L * 60 * 60 * 12)) {
                        ret -= (1000L * 60 * 60 * 24);
                    } else if (now - ret > (1000L * 60 * 60 * 12)) {
                        ret += (1000L * 60 * 60 * 24);
                    }

                    return ret;
                } catch (ParseException e) {
                    Logs.logFormattedError(TAG, "parse failure", e);
                }
            }

            return 0;
        }
    }
}
