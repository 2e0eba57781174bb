/*
 * Parses GPX routes by the track parser's rules but keeps the text of every name element; once any
 * name repeats, each route point that closes afterwards is dropped instead of stored.
 */
package com.torrolix.and.gliderun.domain.service.export;

import com.torrolix.and.gliderun.domain.entity.TrackActivity;
import com.torrolix.and.gliderun.domain.service.SessionService;

import java.util.HashSet;
import java.util.Set;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public final class GpxRouteParser extends GpxTrackParser {
    private Set<String> names = new HashSet<String>();
    private boolean duplicateNameSeen;

    public GpxRouteParser(TrackActivity session, SessionService sessionService) {
        super(session, sessionService);
    }

    @Override
    public final void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        super.startElement(uri, localName, qName, attributes);

    }

    @Override
    public final void endElement(String uri, String localName, String qName) throws SAXException {

        // Nulling point makes the parent skip storing it; the flag never resets, so names A, B, A
        // drop the third point and every later one.
        if (qName.equals("rtept")) {
            if (duplicateNameSeen) {
                if (point != null) {
                    point = null;
                }
            }
        } else if (qName.equals("name")) {
            String name = super.getText();
            if (name != null) {
                if (names.contains(name)) {
                    duplicateNameSeen = true;
                }
                names.add(name);
            }
        }

        // Delegating last matters because the parent clears text when any element ends, so the
        // name has to be read first.
        super.endElement(uri, localName, qName);

    }
}
