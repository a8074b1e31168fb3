package com.brinono.cgate.sys;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

import unnamed.EventWriter;

/**
 * Event log: filters each event by level, stamps it with the time and sends the line to the
 * listeners or to standard output.
 */
public final class SysEvent
{

    public static void log(int level, int code, ObjectSignature objectsignature, String message)
    {
        // An event is written only when its level is at or below the level of its object; events
        // without an object are measured against the global level.
        int limit = objectsignature != null ? objectsignature.eventLevel : ObjectSignature.globalLevel;
        // Smaller levels are more urgent: an error (2) passes any limit of 2 or more, a trace (9)
        // only a limit of 9 or more.
        if(level > limit)
            return;
        // Events without an object show "sys" in place of an address.
        String address = objectsignature != null ? objectsignature.getAddress() : "sys";
        // A line is the time, the code, the address and the message, each separated by a single
        // space.
        String line = (new StringBuilder(format(new Date()))).append(" ").append(Integer.toString(code)).append(" ").append(address).append(" ").append(sanitize(message)).toString();
        synchronized(listeners)
        {
            // Errors raised before anyone listens are kept (up to a few lines) for the startup
            // notice.
            if(listeners.isEmpty() && level <= errorLevel && pendingMessage.length() < 2000)
                pendingMessage = pendingMessage.length() == 0 ? line : (new StringBuilder(pendingMessage)).append("; ").append(line).toString();
        }
        // A writer that fails takes itself off the list, so the lines go to a copy of it.
        EventWriter aeventwriter[] = listeners.toArray(new EventWriter[0]);
        for(int i = 0; i < aeventwriter.length; i++)
            aeventwriter[i].write(line);
        // Until a console or a client listens, events go to the standard output.
        if(outputEnabled && aeventwriter.length == 0)
            System.out.println(line);
    }

    public static void debug(String message)
    {
        // Debug and trace events use the trace level, so they show only where the limit is 9 or
        // more.
        log(traceLevel, traceCode, null, message);
    }

    public static void trace(int code, String message)
    {
        log(traceLevel, code, null, message);
    }

    public static void logException(Throwable throwable)
    {
        // Only toString is logged, which is the class name and message with no stack trace.
        log(errorLevel, errorCode, null, throwable.toString());
    }

    public static void addListener(EventWriter eventwriter)
    {
        // Adding the same writer twice makes it write each line twice; removeElement takes out one
        // copy.
        listeners.addElement(eventwriter);
    }

    public static void removeListener(EventWriter eventwriter)
    {
        listeners.removeElement(eventwriter);
    }

    public static void setOutputEnabled(boolean flag)
    {
        outputEnabled = flag;
    }

    public static String getPendingMessage()
    {
        return pendingMessage;
    }

    /**
     * Makes a text fit on one protocol line: control characters (line breaks included) become
     * spaces.
     */
    public static String sanitize(String s)
    {
        // A null message becomes the text "null" rather than failing.
        if(s == null)
            return "null";
        StringBuilder stringbuilder = new StringBuilder(s.length());
        for(int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            // Tab is kept; only the other characters below space are replaced.
            stringbuilder.append(c < ' ' && c != '\t' ? ' ' : c);
        }
        return stringbuilder.toString();
    }

    /**
     * SimpleDateFormat holds state while formatting, so every call goes through this one class
     * lock.
     */
    private static synchronized String format(Date date)
    {
        return timeFormat.format(date);
    }

    /**
     * Levels are compared with eventLevel; smaller is more urgent.
     */
    public static final int errorLevel = 2;
    public static final int statusLevel = 5;
    public static final int DEFAULT_LEVEL = 5;
    public static final int timeoutLevel = 7;
    public static final int responseLevel = 9;
    public static final int traceLevel = 9;
    public static final int defaultCode = 700;
    public static final int timeoutCode = 736;
    public static final int CONFIG_EVENT_CODE = 752;
    public static final int ppCategory = 770;
    public static final int traceCode = 790;
    public static final int errorCode = 899;
    public static final int statusCode = 999;

    /**
     * A Vector, so single adds and removes are synchronized; log copies it before writing.
     */
    private static Vector<EventWriter> listeners = new Vector<>();
    private static volatile boolean outputEnabled = true;
    private static volatile String pendingMessage = "";
    private static final SimpleDateFormat timeFormat = new SimpleDateFormat("yyyyMMdd-HHmmss.SSS");
}
