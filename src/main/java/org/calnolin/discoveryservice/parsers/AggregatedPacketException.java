package org.calnolin.discoveryservice.parsers;

/**
 * A discovery reply whose records are spread over several packets, so one packet does not
 * describe a whole printer.
 */
public class AggregatedPacketException extends Exception {
    public AggregatedPacketException(String message) {
        super(message);
    }
}
