package com.torrolix.and.gliderun.domain.service.export;

import com.torrolix.and.gliderun.domain.entity.TrackActivity;
import com.torrolix.and.gliderun.domain.repository.DataAccess;
import com.torrolix.and.gliderun.domain.service.SessionService;
import com.torrolix.and.gliderun.domain.service.stats.SessionMetrics;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that collects element text for subclasses. Subclasses must clear text at each
 * element end, because characters only ever appends.
 */
abstract class GpxParserBase extends DefaultHandler {
    private static final String TAG = GpxParserBase.class.getSimpleName();
    /**
     * Parses only up to whole seconds. Fractional seconds and the zone suffix are handled
     * separately with zonePattern.
     */
    static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);

    static {
        // The zone suffix is applied as an offset from UTC, so the seconds are read as UTC too.
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }
    /**
     * Matches what follows the seconds. For ".250+02:00" the groups are ".250", "+", "02" and
     * "00". An empty suffix and "Z" also match.
     */
    static final Pattern zonePattern = Pattern.compile("^(\\.\\d+)?(?:Z|([+-])(\\d{2}):(\\d{2}))?$");

    protected String text;
    protected SessionService sessionService;
    protected TrackActivity session;


    GpxParserBase(TrackActivity session, SessionService sessionService) {
        this.sessionService = sessionService;
        this.session = session;
    }

    /**
     * A parser may split one element's text across several calls, so the pieces are joined.
     */
    @Override
    public void characters(char[] buf, int offset, int len) throws SAXException {
        String s = new String(buf, offset, len);
        if (text == null) {
            text = s;
        } else {
            text += s;
        }
    }

    // External entities are never loaded; they resolve to empty content
    @Override
    public InputSource resolveEntity(String publicId, String systemId) throws IOException, SAXException {
        return new InputSource(new StringReader(""));
    }

    /**
     * Returns true only if the reloaded session has at least one track period. I/O, XML and parser
     * setup errors return false. Other runtime exceptions, such as IllegalArgumentException from
     * time parsing, still propagate.
     */
    public boolean parse(InputStream is) {
        try {
            final SAXParserFactory spf = SAXParserFactory.newInstance();
            final SAXParser sp = spf.newSAXParser();
            sp.parse(is, this);

            // Reloads the caller's session in place so the metrics are built from what the handlers
            // stored and the caller's later saves match the row's version. This needs session.id.
            DataAccess.getInstance().refreshTrackActivity(session);
            SessionMetrics st = sessionService.createTrackProcessor(session, true, false);
            session.setSessionStats(st);

            sessionService.saveSession(session, false);

            return session.trackPeriods != null && !session.trackPeriods.isEmpty();

        } catch (IOException | SAXException | ParserConfigurationException e) {
            return false;
        }
    }

    /**
     * Returns the trimmed text since the last reset, or null if no character data arrived.
     */
    public String getText() {
        if (text == null) {
            return null;
        }
        return text.trim();
    }
}
