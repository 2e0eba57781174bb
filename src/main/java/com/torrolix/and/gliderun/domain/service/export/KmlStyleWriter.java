package com.torrolix.and.gliderun.domain.service.export;

/**
 * Writes KML Style blocks to the inherited writer with no null check, so open must be called
 * before these methods and flush must not have run yet.
 */
abstract public class KmlStyleWriter extends WriterBase {
    protected final void writeIconStyle(String id, String href, int hotX, int hotY) {
        writer.println("<Style id=\"" + id + "\">");
        writer.println("<IconStyle>");

        writer.println("<scale>1.3</scale>");
        writer.println("<Icon><href>" + href + "</href></Icon>");
        // KML measures hotSpot pixels from the icon's lower-left corner.
        writer.println("<hotSpot x=\"" + hotX + "\" y=\"" + hotY + "\" xunits=\"pixels\" yunits=\"pixels\"/>");

        writer.println("</IconStyle>");
        writer.println("</Style>");
    }

    protected final void writeLineStyle(String id, String href) {
        writer.println("<Style id=\"" + id + "\">");
        writer.println("<LineStyle>");
        // KML colors are aabbggrr, so 7f0000ff is red at about half opacity.
        writer.println(XmlFormat.element("color", "7f0000ff"));
        writer.println(XmlFormat.element("width", "4"));
        writer.println(XmlFormat.element("gx:labelVisibility", "1"));
        writer.println("</LineStyle>");
        writer.println("<IconStyle>");
        writer.println("<scale>1.3</scale>");
        writer.println("<Icon><href>" + href + "</href></Icon>");
        writer.println("</IconStyle>");
        writer.println("</Style>");
    }
}
