/*
 * Provides a DISTANCE function that asks the Google Maps directions service for a route between
 * two addresses and returns its length as a Long. calculate checks the parameter types and hands
 * off to calculateDistance. calculateDistance fetches the XML reply through getResponse, feeds it
 * to a ReplyParser, and rejects any reply whose status element is not OK. The parser gathers the
 * status and distance in its own fields as SAX events arrive, so each reply is read by a fresh
 * parser. Any failure while fetching or parsing reaches the caller as a ParseException carrying
 * the original message.
 */
package com.quarevan.shared.functions;

import com.quarevan.shared.data.FunctionDescription;
import com.quarevan.shared.ruleparser.INodeHelper;
import com.quarevan.shared.ruleparser.ISQLBuilderHelper;
import com.quarevan.shared.ruleparser.ParseException;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.HashSet;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Implements function library which works with Google API.
 *  
 */

public class GoogleLibrary implements IFunctionLibrary {
    private static final String FUNC_DISTANCE = "DISTANCE";

    @Override
    public String getName() {
        return "GoogleMaps";
    }

    @Override
    public HashSet getRequiredFactPatterns(String functionName, Collection parameters) {
        return null;
    }

    @Override
    public boolean hasFunction(String functionName, int paramNmb) {

        // Two parameters are the from and to addresses and an optional third is the Maps key, so
        // any other count is rejected before the name is compared.
        if( paramNmb != 2 && paramNmb != 3) {
            return false;
        }

        if( !functionName.equalsIgnoreCase(FUNC_DISTANCE) ) {
            return false;
        }

        return true;
    }

    @Override
    public FunctionDescription[] getAvailableFunctions() {
        FunctionDescription[] results = new FunctionDescription[1];

        results[0] = new FunctionDescription(FUNC_DISTANCE,
                                             "Parameters: Two strings identifying to and from addresses (an address can also be represented as geo coordinates separated by comma). " +
                                             "Also a string with the Google Maps key\n" +
                                             "Return:     Distance in meters (number)");
        return results;
    }

    @Override
    public Object calculate(String functionName, Object[] params, INodeHelper helper) throws ParseException {
        // Unlike hasFunction, only a lower bound is checked here, so with four or more parameters
        // everything after the third is ignored.
        if( !functionName.equalsIgnoreCase(FUNC_DISTANCE) || params.length < 2) {
            return null;
        }

        if( !(params[0] instanceof String) || !(params[1] instanceof String)) {
            throw new ParseException("Invalid parameters to " + FUNC_DISTANCE + " function");
        }

        // Stays null when only two parameters are given, and getResponse then leaves the key off
        // the request.
        String gmKey = null;

        if( params.length > 2 ) {
            if( !(params[2] instanceof String)) {
                throw new ParseException("Invalid parameters to " + FUNC_DISTANCE + " function. Third parameter must be a string");
            }

            gmKey = (String)params[2];
        }

        // Network, parser and status errors all arrive here as exceptions and leave as
        // ParseException, so callers deal with a single checked type.
        try {
            return calculateDistance( (String)params[0], (String)params[1], gmKey);
        } catch( Exception e) {
            e.printStackTrace();
            throw new ParseException(e.getMessage());
        }
    }

    @Override
    public String toSQL(String functionName, Collection parameters, ISQLBuilderHelper sqlHelper) throws Exception {
        return null;
    }

    @Override
    public Class getTypeClass(String functionName, Collection parameters) {
        // Returned for every function name, matching the Long that calculateDistance produces.
        return Long.class;
    }

    private Long calculateDistance( String addressFrom, String addressTo, String gmKey) throws Exception {
        System.out.println("Calculating distance...");
        System.out.println("From address is " + addressFrom);
        System.out.println("To address is " + addressTo);


        String xml = getResponse( addressFrom, addressTo, gmKey);

        System.out.println("XML returned by Google is " + xml);

        //Create a SAX parser and get the status
        SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
        // With this feature set, parsing fails with an exception on any reply that contains a
        // DOCTYPE declaration.
        saxParserFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);

        SAXParser parser;
        ReplyParser replyParser = new ReplyParser();
        StringReader reader = null;
        try {
            parser = saxParserFactory.newSAXParser();
            XMLReader xmlReader = parser.getXMLReader();
            xmlReader.setContentHandler(replyParser);

            reader = new StringReader(xml);
            xmlReader.parse( new InputSource(reader));
        } finally {
            if( reader != null ) {
                try {
                    reader.close();
                } catch( Exception e){}
            }
        }

        String status = replyParser.getStatus();
        // A reply with no status element leaves status null, which is reported the same way as a
        // non-OK value.
        if( status == null || !status.equalsIgnoreCase("OK")) {
            throw new Exception("Status returned is " + status);
        }

        // Stays 0 if the reply held no distance value outside a step, or if that value's text
        // could not be parsed as a number.
        long d = replyParser.getDistance();
        System.out.println("Distance is " + d);

        return new Long(d);
    }

    private String getResponse(String addressFrom, String addressTo, String gmKey) throws Exception {
        // units=metric keeps the distance values in meters; both addresses are URL-encoded so
        // commas in coordinates and spaces survive. The system property points it at another host.
        String urlStr = System.getProperty("com.quarevan.shared.functions.GoogleLibrary.baseUrl", "https://maps.googleapis.com") + "/maps/api/directions/xml?origin=" + URLEncoder.encode( addressFrom, "UTF-8") + "&destination=" + URLEncoder.encode(addressTo, "UTF-8") + "&units=metric&sensor=false";
        // Without a key, the request carries only origin, destination, units and sensor.
        if( gmKey != null ) {
            urlStr += "&key=" + gmKey;
        }

        URL url = new URL(urlStr);
        URLConnection connection = url.openConnection();
        connection.connect();
        InputStreamReader isr = new InputStreamReader(connection.getInputStream());
        BufferedReader br = new BufferedReader(isr);

        String line = null;
        // Lines are joined without their line breaks, which the XML parser does not need between
        // elements.
        StringBuffer response = new StringBuffer();
        try {
            while ((line = br.readLine()) != null) {
                response.append(line);
            }
        } finally {
            try {
                br.close();
            } catch( Exception e){}
        }

        return response.toString();
    }


    private static class ReplyParser implements ContentHandler {
        // Reads status and total route distance from the directions XML reply
        public ReplyParser(){
            m_distance = 0;
        }

        private String m_status;
        private long   m_distance;

        public String getStatus() {
            return m_status;
        }

        public long getDistance() {
            return m_distance;
        }


        /**
         * m_charBuffer stays null until the first status element or the first value inside a
         * distance starts, so text before that point is dropped. The two flags record whether the
         * parser is currently inside a distance element and inside a step element.
         */
        private transient StringBuffer m_charBuffer;
        private transient boolean      m_inDistance;
        private transient boolean      m_inStep;

        @Override
        public void characters(char[] ch, int start, int length) throws SAXException {
            if( m_charBuffer == null ) {
                return;
            }

            // The text of one element can arrive in several calls, so each chunk is appended
            // rather than replacing the buffer.
            for( int i = start; i< start + length; i++) {
                m_charBuffer.append(ch[i]);
            }
        }

        @Override
        public void endDocument() throws SAXException {
        }

        @Override
        public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
            // Distances nested in a step are skipped because m_inStep is still true, so only
            // route-level values are kept. Example: a step holding value 500 followed by a leg
            // distance holding 1234 leaves m_distance at 1234; if several distances sit outside
            // steps, each one overwrites the last, and the final one wins.
            if( qName.equalsIgnoreCase("status")) {
                m_status = m_charBuffer.toString();
            } else if( qName.equalsIgnoreCase("value") && m_inDistance && !m_inStep ) {
                String dist = m_charBuffer.toString();
                try {
                    m_distance = Long.parseLong(dist);
                } catch( Exception e) {}
            } else if( qName.equalsIgnoreCase("distance")) {
                m_inDistance = false;
            } else if( qName.equalsIgnoreCase("step")) {
                m_inStep = false;
            }
        }

        @Override
        public void endPrefixMapping(String prefix) throws SAXException {
        }

        @Override
        public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
        }

        @Override
        public void processingInstruction(String target, String data) throws SAXException {
        }

        @Override
        public void setDocumentLocator(Locator locator) {
        }

        @Override
        public void skippedEntity(String name) throws SAXException {
        }

        @Override
        public void startDocument() throws SAXException {
        }

        @Override
        public void startElement(String namespaceURI, String localName, String qName, Attributes attrs) throws SAXException {
            // A new buffer is created at the start of each status element and each value inside a
            // distance, so every reading starts empty instead of carrying text from earlier
            // elements.
            if( qName.equalsIgnoreCase("status") || (qName.equalsIgnoreCase("value") && m_inDistance)) {
                m_charBuffer = new StringBuffer();
            } else if( qName.equalsIgnoreCase("distance")) {
                m_inDistance = true;
            } else if( qName.equalsIgnoreCase("step")) {
                m_inStep = true;
            }
        }

        @Override
        public void startPrefixMapping(String prefix, String uri) throws SAXException {
        }
    }
}
