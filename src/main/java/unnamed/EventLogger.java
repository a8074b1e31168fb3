/*
 * Sends formatted event lines to a static set of EventWriter listeners. Each log method builds one
 * line from an object signature, usually its address followed by optional "#" suffixes. dispatch
 * then writes that line to every registered listener in turn. Whether OIDs and states are shown is
 * fixed once, from config, when the class loads.
 */
package unnamed;

import com.brinono.cgate.sys.ObjectSignature;

import java.util.Enumeration;
import java.util.Vector;

public final class EventLogger
{

    public static void addListener(EventWriter eventwriter)
    {
        listeners.addElement(eventwriter);
    }

    public static void removeListener(EventWriter eventwriter)
    {
        listeners.removeElement(eventwriter);
    }

    private static void dispatch(String s)
    {
        // Every listener gets the same string; with no listeners registered, the line goes
        // nowhere.
        for(Enumeration enumeration = listeners.elements(); enumeration.hasMoreElements(); ((EventWriter)enumeration.nextElement()).write(s));
    }

    public static void logNewUnit(int i, ObjectSignature objectsignature, ObjectSignature objectsignature1, String s, String s1)
    {
        String s2 = objectsignature1.getOid();
        String s3 = objectsignature.getOid();
        // For example, address 12 gives "New Unit Detected NetworkOID=<network oid> Address=12
        // UnitType=...", with the new unit's OID at the end.
        String s4 = (new StringBuilder("New Unit Detected NetworkOID=")).append(s2).append(" Address=").append(Integer.toString(i)).append(" UnitType=").append(s).append(" FirmwareVersion=").append(s1).append(" NewUnitOID=").append(s3).toString();
        dispatch(s4);
    }

    public static void logSignature(ObjectSignature objectsignature)
    {
        // A null signature produces no output.
        if(objectsignature != null)
        {
            String s = objectsignature.getOid();
            String s1 = objectsignature.getAddress();
            // The OID suffix is added only when enabled and the signature has an OID;
            // String.valueOf turns a null address into the text "null".
            if(displayOids && s != null)
                s1 = (new StringBuilder(String.valueOf(s1))).append(" #OID=").append(s).toString();
            dispatch(s1);
        }
    }

    public static void logState(ManagedObject managedobject)
    {
        // Nothing is written unless state display is enabled and both the object and its signature
        // are non-null.
        if(displayState && managedobject != null)
        {
            ObjectSignature objectsignature = managedobject.signature;
            if(objectsignature != null)
            {
                String s = objectsignature.getOid();
                String s1 = objectsignature.getAddress();
                s1 = (new StringBuilder(String.valueOf(s1))).append(" #State=").append(managedobject.getStateName()).toString();
                if(displayOids && s != null)
                    s1 = (new StringBuilder(String.valueOf(s1))).append(" #OID=").append(s).toString();
                dispatch(s1);
            }
        }
    }

    public static void logInterfaceState(ObjectSignature objectsignature, String s)
    {
        if(objectsignature != null)
        {
            String s1 = objectsignature.getOid();
            String s2 = objectsignature.getAddress();
            s2 = (new StringBuilder(String.valueOf(s2))).append(" #InterfaceState=").append(s).toString();
            if(displayOids && s1 != null)
                s2 = (new StringBuilder(String.valueOf(s2))).append(" #OID=").append(s1).toString();
            dispatch(s2);
        }
    }

    private static Vector<EventWriter> listeners = new Vector<>();
    private static boolean displayOids = false;
    private static boolean displayState = false;

    static 
    {
        // Both options default to yes; any other value, ignoring case, turns the option off.
        displayOids = GlobalConfig.get("ccp.display-oids", "yes").equalsIgnoreCase("yes");
        displayState = GlobalConfig.get("ccp.display-state", "yes").equalsIgnoreCase("yes");
    }
}
