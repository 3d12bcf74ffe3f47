package com.al.obdroad.command;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Base class for all the commands
 */


public class ObdCommand extends Thread{
    /**
     * Shared with other commands on the same connection, so only one command may use them at a
     * time.
     */
    protected InputStream in = null;
    protected OutputStream out = null;
    protected ArrayList<Byte> responseBuffer = null;

    protected String command = null;
    protected String description = null;
    protected String unit = null;

    /**
     * constructor
     * @param command          device command to be sent
     * @param description      description of the command
     * @param unit             unit the result is shown in
     * @param service          service number
     * @param in               inputstream
     * @param out              outputstream
     */

    public ObdCommand(String command, String description, String unit, String service, InputStream in, OutputStream out) {
        this.command = command;
        this.description = description;
        this.unit = unit;
        // Filled by readUntilPrompt on the command's own thread.
        this.responseBuffer = new ArrayList<>();

        this.in = in;
        this.out = out;
    }

    public String readResponse() {
        String fullString = getResponseString() ;
        StringBuilder sb = new StringBuilder();
        // Each line ending in "\r" is cleaned on its own, then all lines are joined with no
        // separator.
        String[] lines = fullString.split("\r");

        for (int i = 0; i < lines.length; i++) {
            String line = lines[i].replace(" ", "");
            System.out.println(line);
            int pos = line.indexOf("18DAF100");
            // When the marker is found in a line longer than 10 characters, everything up to 10
            // characters past the marker's start is dropped: the 8-character marker and the 2
            // characters after it.
            if(line.length() > 10 && pos >= 0) {
                line = line.substring(pos+10);
            }
            System.out.println(line);
            sb.append(line);
        }

        return sb.toString();
    }

    protected boolean sendCommand(String cmd) {
        try {
            // Each command ends with "\r\n". A write error gives false, so no reply is awaited.
            String line = cmd + "\r\n";
            out.write(line.getBytes());
            out.flush();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public byte[] getResponseBytes() {
        byte[] ret = new byte[responseBuffer.size()];
        for (int a = 0; a < responseBuffer.size(); a++) {
            ret[a] = responseBuffer.get(a);
        }
        return ret;
    }


    public  String getCommand(){
        return this.command;
    }

    public  String getDescription(){
        return this.description;
    }

    public String getResponseString() {
        // Decodes with the platform default charset.
        return new String(getResponseBytes());
    }

    /**
     * method to read inputstream until prompt comes
     */

    protected void readUntilPrompt() {
        // Cleared first, so each run holds only its own reply.
        responseBuffer.clear();
        try {
            while (true) {
                int b;
                b = in.read();
                // A stream that ends before '>' has lost the link partway through the reply.
                if (b == -1) {
                    throw new IOException("Stream ended before the prompt");
                }
                // '>' ends the reply and is not stored.
                if ((char) b == '>') {
                    break;
                } else {
                    responseBuffer.add((byte) b);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A reply cut short is dropped, so it is not decoded as a whole one.
            responseBuffer.clear();
        }
    }

    @Override
    public void run() {
        // Sends first, then blocks on the stream until the prompt arrives; a command that could
        // not be sent waits for no reply.
        if (sendCommand(command)) {
            readUntilPrompt();
        }
    }
}
