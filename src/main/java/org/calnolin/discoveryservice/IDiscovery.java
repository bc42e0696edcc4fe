/*
 * Defines one UDP discovery method: create and release its socket, report the port it uses, build
 * the query packets to send, and turn each response packet into zero or more printers.
 */
package org.calnolin.discoveryservice;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.UnknownHostException;

interface IDiscovery {

    DatagramSocket createSocket() throws IOException;
    void releaseSocket(DatagramSocket socket);
    int getPort();
    DatagramPacket[] createQueryPackets() throws UnknownHostException;
    Printer[] parseResponse(DatagramPacket packet);
}
