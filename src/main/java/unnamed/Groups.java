/*
 * Keeps a static table of application specs, each tying a name and an inclusive address range to
 * an implementation class, and builds application objects from it. ensureLoaded fills the table
 * lazily. loadCatalog tries CatalogLoader, falls back to the bundled application.spe resource,
 * then reads an optional application.spe from the config directory, whose entries go to the front.
 * Lookups scan the table in order and take the first match, so order decides which class serves an
 * address. createApplication finds a spec by address, and instantiate builds the object by
 * reflection, caching the class and constructor in the spec.
 */
package unnamed;

import com.brinono.cgate.cbus.app.clock.CBusClockApplication;
import com.brinono.cgate.cbus.app.enablecontrol.CBusEnableControlApplication;
import com.brinono.cgate.cbus.core.CBusApplicationsException;
import com.brinono.cgate.cbus.core.CBusBaseNetwork;
import com.brinono.cgate.sys.ObjectSignature;
import com.brinono.cgate.sys.SysEvent;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StreamTokenizer;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Enumeration;
import java.util.Vector;

public class Groups {

    /**
     * qualifyClassName puts this prefix and a dot before a class name that has no dot.
     */
    private static String packagePrefix = "com.brinono.cgate.cbus.app";

    /**
     * Absolute classpath resource name, read through getResourceAsStream on this class.
     */
    private static String specPath = "/application.spe";

    /**
     * Looked up in the config directory; its entries are put in front of those already loaded.
     */
    private static String specFileName = "application.spe";

    /**
     * Null means not loaded, and ensureLoaded loads again whenever it finds null. Entry order
     * matters because findByAddress and findByName return the first match.
     */
    private static Vector applications = null;

    private static void loadCatalog() {
        // Cleared first, so that a thrown exception and a null result from the catalog both lead
        // into the fallback below.
        applications = null;
        CatalogLoader catalogLoader = new CatalogLoader();
        try {
            applications = catalogLoader.load();
        } catch (CBusApplicationsException e) {
            SysEvent.log(1, 902, (ObjectSignature)null, (new StringBuilder("Loading applications catalog failed. Falling back to applications.spe: ")).append(e.getMessage()).toString());
            applications = null;
        }
        if (applications == null) {
            Class class1;
            try {
                // This class's own Class object is needed only to find the bundled resource on its
                // classpath.
                class1 = Class.forName("unnamed.Groups");
            } catch (ClassNotFoundException classnotfoundexception) {
                return;
            }
            InputStream inputstream;
            if ((inputstream = class1.getResourceAsStream(specPath)) != null) {
                readSpecStream(inputstream, specPath, false);
            } else {
                // Without the bundled file the method returns here, before the config override,
                // and the table stays null.
                SysEvent.log(1, 902, (ObjectSignature)null, (new StringBuilder("Missing application specification file ")).append(specPath).toString());
                return;
            }
        }
        InputStream inputstream1;
        try {
            // The override file is optional: any failure to open it ends loading silently, and
            // whatever the catalog or bundled file gave stays. When the file is present, its lines
            // are read with the insert flag set.
            File file1 = new File(GlobalConfig.get("config-path", "config"), specFileName);
            inputstream1 = new FileInputStream(file1);
        } catch (IOException ioexception) {
            return;
        }
        readSpecStream(inputstream1, specFileName, true);
    }

    private static void readSpecStream(InputStream inputstream, String s, boolean flag) {
        // i is the next insert position for override entries. j and k hold the parsed first and
        // last address; when a number fails to parse they keep their previous values, which are -1
        // before the first line.
        int i = 0;
        int j = -1;
        int k = -1;
        String s1 = "";
        BufferedReader bufferedreader = new BufferedReader(new InputStreamReader(inputstream));
        // Same tokenizer setup as the C-Groups reader: words are runs of non-space characters, '#'
        // starts a comment, line ends are tokens (10) and end of file is -1.
        StreamTokenizer streamtokenizer = new StreamTokenizer(bufferedreader);
        streamtokenizer.resetSyntax();
        streamtokenizer.whitespaceChars(0, 32);
        streamtokenizer.wordChars(33, 255);
        streamtokenizer.commentChar('#');
        streamtokenizer.slashSlashComments(false);
        streamtokenizer.eolIsSignificant(true);
        try {
            int l = streamtokenizer.nextToken();
            // Each line: name, first address, last address, a skipped word, class name, description
            do {
                // Non-word tokens, which are the line ends of blank and comment lines, are skipped
                // one at a time.
                if(l != -3 && l != -1) {
                    l = streamtokenizer.nextToken();
                } else {
                    if(l == -1)
                        return;
                    String s2 = streamtokenizer.sval;
                    l = streamtokenizer.nextToken();
                    if(l != -3) {
                        reportSpecSyntaxError(s, s2);
                        return;
                    }
                    String s3 = streamtokenizer.sval;
                    try {
                        // A bad number is reported but the line is still used, so the entry takes
                        // the earlier j (or -1). Only a missing word aborts the file.
                        j = AddressResolver.parseInRange(s3, 0, 255);
                    } catch (NumberFormatException numberformatexception) {
                        reportSpecSyntaxError(s, s2);
                    }
                    l = streamtokenizer.nextToken();
                    if(l != -3) {
                        reportSpecSyntaxError(s, s2);
                        return;
                    }
                    s3 = streamtokenizer.sval;
                    try {
                        k = AddressResolver.parseInRange(s3, 0, 255);
                    } catch (NumberFormatException numberformatexception1) {
                        reportSpecSyntaxError(s, s2);
                    }
                    l = streamtokenizer.nextToken();
                    if(l != -3) {
                        reportSpecSyntaxError(s, s2);
                        return;
                    }
                    l = streamtokenizer.nextToken();
                    if(l != -3) {
                        reportSpecSyntaxError(s, s2);
                        return;
                    }
                    String s4 = streamtokenizer.sval;
                    s1 = "";
                    l = streamtokenizer.nextToken();
                    // Description words are joined with no separator, so "Lighting Application"
                    // becomes "LightingApplication". Stopping at end of file as well leaves -1 in
                    // l, and the next pass returns.
                    while(l != 10 && l != -1)  {
                        s1 = (new StringBuilder()).append(s1).append(streamtokenizer.sval).toString();
                        l = streamtokenizer.nextToken();
                    }
                    ApplicationSpec applicationspec = new ApplicationSpec();
                    applicationspec.name = s2;
                    applicationspec.minAddress = j;
                    applicationspec.maxAddress = k;
                    applicationspec.description = s1;
                    // A name with no dot gets the default package: "Foo" becomes
                    // "com.brinono.cgate.cbus.app.Foo", while "lighting.CBusLightingApplication"
                    // is kept as it is.
                    s4 = s4.indexOf('.') < 0 ? (new StringBuilder()).append("com.brinono.cgate.cbus.app.").append(s4).toString() : s4;
                    applicationspec.className = s4;
                    // Still null when the catalog failed, since loadCatalog cleared the table
                    // before falling back.
                    if(applications == null)
                        applications = new Vector();
                    // Override entries go in at the front in file order. With [X, Y] loaded and
                    // override lines A then B, the table becomes [A, B, X, Y], so A and B win
                    // lookups.
                    if(flag) {
                        applications.insertElementAt(applicationspec, i);
                        ++i;
                    } else {
                        applications.add(applicationspec);
                    }
                }
            } while(true);
        } catch (IOException ioexception) {
            // An I/O error ends reading, and entries read before it stay in the table.
            SysEvent.log(1, 952, (ObjectSignature)null, (new StringBuilder("Error reading application specification: ")).append(s).toString());
        }
    }

    private static void reportSpecSyntaxError(String s, String s1) {
        SysEvent.log(1, 953, (ObjectSignature)null, (new StringBuilder("Syntax error in application specification file: ")).append(s).append(" in application name: ").append(s1).toString());
    }

    /**
     * Ensures the table is loaded, finds the spec by case-insensitive name and loads its class. It
     * returns false when no spec matches or the class can't be found.
     */
    private static boolean loadByName(String s) {
        ensureLoaded();
        ApplicationSpec applicationspec = findByName(s);
        if(applicationspec != null)
            return loadClass(applicationspec);
        else
            return false;
    }

    /**
     * Fills a 256-slot scratch array with 203 and 223, the addresses registerDefaults gives the
     * enable and clock entries, each when its master switch is on. It then copies out only the
     * used slots. Both on gives {203, 223}, only clock gives {223}, and neither gives null rather
     * than an empty array.
     */
    public static int[] getEnabledAppIds() {
        int ai[] = new int[256];
        int i = 0;
        if(CBusEnableControlApplication.isMasterEnabled()) {
            ai[0] = 203;
            i++;
        }
        if(CBusClockApplication.isMasterEnabled()) {
            ai[i] = 223;
            i++;
        }
        if(i > 0) {
            int ai1[] = new int[i];
            for(int j = 0; j < i; j++)
                ai1[j] = ai[j];

            return ai1;
        } else {
            return null;
        }
    }

    /**
     * A null network or an id outside 0 to 255 gives null without loading the table. Otherwise the
     * first spec covering the id is instantiated. The result is null when no spec covers the id or
     * creation fails.
     */
    public static CBusApplication createApplication(CBusBaseNetwork newNetwork, int newId) {
        if(newNetwork == null)
            return null;
        if(newId < 0 || newId > 255)
            return null;
        ApplicationSpec applicationspec = findByAddress(newId);
        if(applicationspec != null)
            return instantiate(applicationspec, newNetwork, newId);
        else
            return null;
    }

    /**
     * Synchronized, so only one caller of this method loads at a time. loadCatalog discards the
     * placeholder vector at once, so a load that ends with no table leaves null and the next call
     * tries again.
     */
    private static synchronized void ensureLoaded() {
        if(applications == null) {
            applications = new Vector();
            loadCatalog();
        }
    }

    private static boolean loadClass(ApplicationSpec applicationspec) {
        if(applicationspec == null)
            return false;
        // The Class is cached on the spec. A failed lookup caches nothing, so each later call
        // tries and logs again.
        if(applicationspec.loadedClass != null)
            return true;
        Class class1;
        try {
            class1 = Class.forName(applicationspec.className);
        } catch (ClassNotFoundException classnotfoundexception) {
            StringBuilder stringbuilder = (new StringBuilder()).append("Bad class in application specification: Name: ").append(applicationspec.name).append(" Class:");
            stringbuilder.append(applicationspec.className).append(" not found (").append(classnotfoundexception.getMessage()).append(")");
            SysEvent.log(1, 950, (ObjectSignature)null, stringbuilder.toString());
            return false;
        }
        applicationspec.loadedClass = class1;
        return true;
    }

    /**
     * The class must itself declare a (CBusBaseNetwork, int, String, String) constructor. The
     * spec's name and description fill the label and name arguments of CBusApplication's constructor.
     */
    private static CBusApplication instantiate(ApplicationSpec applicationspec, CBusBaseNetwork newNetwork, int newId) {
        if(!loadClass(applicationspec))
            return null;
        // The constructor is looked up once per spec and cached. A class that doesn't declare a
        // constructor with exactly this signature is logged and gives null.
        if(applicationspec.constructor == null)
            try {
                Constructor constructor = applicationspec.loadedClass.getDeclaredConstructor(new Class[] {
                    com.brinono.cgate.cbus.core.CBusBaseNetwork.class, Integer.TYPE, java.lang.String.class, java.lang.String.class
                });
                applicationspec.constructor = constructor;
            } catch (Exception exception) {
                StringBuilder stringbuilder2 = (new StringBuilder()).append("Error in constructor for application name: ").append(applicationspec.name).append(" Class:");
                stringbuilder2.append(applicationspec.className).append(" (").append(exception).append(")");
                SysEvent.log(1, 951, (ObjectSignature)null, stringbuilder2.toString());
                return null;
            }
        if(applicationspec.constructor == null)
            return null;
        CBusApplication application = null;
        try {
            // The int id is boxed to match the constructor's int parameter.
            application = (CBusApplication)applicationspec.constructor.newInstance(new Object[] {
                newNetwork, new Integer(newId), applicationspec.name, applicationspec.description
            });
        } catch (InvocationTargetException invocationtargetexception) {
            // Reaching here means the application's own constructor threw; getTargetException
            // unwraps that error for the log.
            ObjectSignature objectsignature = newNetwork.signature;
            StringBuilder stringbuilder3 = (new StringBuilder()).append("Unable to start application class ").append(applicationspec.className).append(" [Target Exception: ").append(invocationtargetexception.getTargetException()).append("]");
            SysEvent.log(1, 954, objectsignature, stringbuilder3.toString());
            return null;
        } catch (Exception exception1) {
            // Any other failure lands here, including a ClassCastException when the created object
            // is not a CBusApplication.
            ObjectSignature objectsignature1 = newNetwork.signature;
            StringBuilder stringbuilder4 = (new StringBuilder()).append("Unable to start application class ").append(applicationspec.className).append(" [Exception: ").append(exception1).append("]");
            SysEvent.log(1, 954, objectsignature1, stringbuilder4.toString());
            return null;
        }
        return application;
    }

    /**
     * Case-insensitive and first match in table order; a null name gives null.
     */
    private static ApplicationSpec findByName(String s) {
        if(s == null)
            return null;
        ensureLoaded();
        for(Enumeration enumeration = applications.elements(); enumeration.hasMoreElements();) {
            ApplicationSpec applicationspec = (ApplicationSpec)enumeration.nextElement();
            if(s.equalsIgnoreCase(applicationspec.name))
                return applicationspec;
        }

        return null;
    }

    /**
     * Returns the first spec whose inclusive range holds i. With the registerDefaults table, 38
     * matches "rcs" before the catch-all, 56 matches "lighting" (48 to 95), and 100 reaches only
     * "application" (0 to 254).
     */
    public static ApplicationSpec findByAddress(int i) {
        if(i < 0 || i > 255)
            return null;
        ensureLoaded();
        // ensureLoaded can leave the table null when neither the catalog nor the bundled file
        // could be read.
        if(applications == null)
            return null;
        for(Enumeration enumeration = applications.elements(); enumeration.hasMoreElements();) {
            ApplicationSpec applicationspec = (ApplicationSpec)enumeration.nextElement();
            if(i >= applicationspec.minAddress && i <= applicationspec.maxAddress)
                return applicationspec;
        }

        return null;
    }

    /**
     * Fills a built-in table, but only when no table is loaded.
     */
    private static void registerDefaults() {
        if(applications == null) {
            applications = new Vector();
            applications.add(createEntry("Network", "C-Bus Network Management and Control", 255, 255, 255, "com.brinono.cgate.cbus.app.netmanagement.CBusNetManagementApplication"));
            applications.add(createEntry("temperature", "Temperature Broadcast", 25, 25, 25, "com.brinono.cgate.cbus.app.temperature.CBusTemperatureBroadcastApplication"));
            applications.add(createEntry("rcs", "Room Control System (Brinono 5 Star)", 38, 38, 38, "com.brinono.cgate.cbus.app.lighting.CBusLightingApplication"));
            // The only entry with a range wider than one address: default 56, addresses 48 to 95.
            applications.add(createEntry("lighting", "C-Bus Lighting Application", 56, 48, 95, "com.brinono.cgate.cbus.app.lighting.CBusLightingApplication"));
            applications.add(createEntry("hvac1", "HVAC Actuator 1 Application", 115, 115, 115, "com.brinono.cgate.cbus.app.lighting.CBusLightingApplication"));
            applications.add(createEntry("hvac2", "HVAC Actuator 2 Application", 116, 116, 116, "com.brinono.cgate.cbus.app.lighting.CBusLightingApplication"));
            applications.add(createEntry("heating", "C-Bus Heating Application (Brinono 5 Star)", 136, 136, 136, "com.brinono.cgate.cbus.app.lighting.CBusLightingApplication"));
            applications.add(createEntry("aircon", "Heating, Ventilation, Air Conditioning Application", 172, 172, 172, "com.brinono.cgate.cbus.app.aircon.CBusAirConditioningApplication"));
            applications.add(createEntry("shortmessage", "Short Information Message Application", 173, 173, 173, "com.brinono.cgate.cbus.app.shortmessage.CBusShortMessageApplication"));
            applications.add(createEntry("mediatransport", "Media Transport Control", 192, 192, 192, "com.brinono.cgate.cbus.app.mediatransport.CBusMediaTransportApplication"));
            applications.add(createEntry("trigger", "Trigger Control", 202, 202, 202, "com.brinono.cgate.cbus.app.triggercontrol.CBusTriggerControlApplication"));
            applications.add(createEntry("enable", "Enable Control", 203, 203, 203, "com.brinono.cgate.cbus.app.enablecontrol.CBusEnableControlApplication"));
            applications.add(createEntry("audio", "Multi Room Audio Application", 205, 205, 205, "com.brinono.cgate.cbus.app.audio.CBusAudioApplication"));
            applications.add(createEntry("ereport", "Error Reporting Application", 206, 206, 206, "com.brinono.cgate.cbus.app.ereport.CBusErrorReportingApplication"));
            applications.add(createEntry("security", "Security", 208, 208, 208, "com.brinono.cgate.cbus.app.security.CBusSecurityApplication"));
            applications.add(createEntry("accesscontrol", "Access Control", 213, 213, 213, "com.brinono.cgate.cbus.app.accesscontrol.CBusAccessControlApplication"));
            applications.add(createEntry("clock", "Clock and Timekeeping", 223, 223, 223, "com.brinono.cgate.cbus.app.clock.CBusClockApplication"));
            applications.add(createEntry("telephony", "Telephony", 224, 224, 224, "com.brinono.cgate.cbus.app.telephony.CBusTelephonyApplication"));
            applications.add(createEntry("measurement", "Measurement", 228, 228, 228, "com.brinono.cgate.cbus.app.measurement.CBusMeasurementApplication"));
            applications.add(createEntry("identify", "Unit Identification Application", 251, 251, 251, "com.brinono.cgate.cbus.app.identify.CBusIdentifyApplication"));
            // Covers 0 to 254, so it must stay last; placed earlier, it would shadow in
            // findByAddress every single-address entry below 255.
            applications.add(createEntry("application", "Default Lighting Application", 0, 0, 254, "com.brinono.cgate.cbus.app.lighting.CBusLightingApplication"));
        }
    }

    /**
     * A name with no dot gets packagePrefix and a dot in front, so "CBusDemo" gains the prefix,
     * while "audio.CBusAudioApplication" is kept as it is.
     */
    private static String qualifyClassName(String s) {
        return s.indexOf('.') < 0 ? (new StringBuilder()).append(packagePrefix).append('.').append(s).toString() : s;
    }

    /**
     * Argument order is name, description, default address, first address, last address, class
     * name. So ("lighting", ..., 56, 48, 95, ...) stores default 56 and the range 48 to 95.
     */
    private static ApplicationSpec createEntry(String s, String s1, int i, int j, int k, String s2) {
        ApplicationSpec applicationspec = new ApplicationSpec();
        applicationspec.name = s;
        applicationspec.description = s1;
        applicationspec.minAddress = j;
        applicationspec.maxAddress = k;
        applicationspec.defaultAddress = i;
        applicationspec.className = s2;
        return applicationspec;
    }

}
