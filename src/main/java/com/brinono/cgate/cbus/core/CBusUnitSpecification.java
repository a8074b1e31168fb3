package com.brinono.cgate.cbus.core;

import com.brinono.cgate.cbus.units.CBusUnits;
import com.brinono.cgate.cbus.units.FirmwareRevisions;
import com.brinono.cgate.cbus.units.Revision;
import com.brinono.cgate.cbus.units.Unit;
import com.brinono.cgate.sys.SysEvent;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StreamTokenizer;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;

import org.exolab.castor.xml.MarshalException;
import org.exolab.castor.xml.Unmarshaller;
import org.exolab.castor.xml.ValidationException;

import unnamed.UnitCatalog;
import unnamed.FirmwareOption;
import unnamed.GlobalConfig;

/** This static class controls the unit specifications built
 * into C-GATE.
 *<p>
 * The unit specifications are taken from the unit catalog.  If the
 * catalog can not be loaded, an internal copy of the unit specifications
 * is used instead, together with an external file extunit.spe which
 * allows user-supplied units to be used.
 *<p>
 * A set of methods is provided to search the unit specifications and
 * return the result, along with a method for creating a new instance of
 * a unit class.
 */
public class CBusUnitSpecification {
  private static String UNIT_SPECIFICATION = "/cbusunit.spe";
  private static String EXTERNAL_SPEC_FILE = "extunit.spe";
  private static Vector<UnitDetails> unitSpecs = null;
    
  private static synchronized void ensureLoaded() {
    if (unitSpecs == null) {
      Vector specs = new Vector();
      InputStream is = null;
      Class c = new CBusUnitSpecification().getClass();
      try {
        loadCatalog(null);
      }
      catch (Exception e) {
          SysEvent.log(1, 902, null, "Can not load unit catalog file: " + e.getMessage());
          // Fall back to the old style specification files
          if ((is = c.getResourceAsStream(UNIT_SPECIFICATION)) == null) {
            SysEvent.log(1, 904, null, "Missing unit specification file " + UNIT_SPECIFICATION);
          } else {
            readSpecFile(is, UNIT_SPECIFICATION, false, specs);
          }

          try {
            File file_ = new File(GlobalConfig.get("config-path", "config"), EXTERNAL_SPEC_FILE);
            is = new FileInputStream(file_);
            readSpecFile(is, EXTERNAL_SPEC_FILE, true, specs);
          }
          catch (IOException ex) {
            // ignore - fall through
          }
      }

      // unitSpecs is set here only from the fallback files. On catalog success loadCatalog has
      // already set it, and specs is still empty. If nothing loads, unitSpecs stays null and the
      // next call tries to load again.
      if (specs.size() > 0) unitSpecs = specs;
    }
  }

  private static void loadFallbackSpecs(){
      Vector specs = new Vector();
      InputStream is = null;
      Class c = new CBusUnitSpecification().getClass();
      try {
        loadCatalog(null);
      }
      catch (Exception e) {
        SysEvent.log(1, 902, null, "Can not load unit catalog file: " + e.getMessage());
        if ((is = c.getResourceAsStream(UNIT_SPECIFICATION)) == null) {
          SysEvent.log(1, 904, null, "Missing unit specification file " + UNIT_SPECIFICATION);
        } else {
          readSpecFile(is, UNIT_SPECIFICATION, false, specs);
        }
        try {
          File file = new File(GlobalConfig.get("config-path", "config"), EXTERNAL_SPEC_FILE);
          is = new FileInputStream(file);
          readSpecFile(is, EXTERNAL_SPEC_FILE, true, specs);
        }
        catch (IOException ex) {
          // ignore - fall through
        }
      }
      if (specs.size() > 0) unitSpecs = specs;
  }
  
  ////////////////////////////////////////////////////////////////////////////
  //
  // Catalog code
  //
  ////////////////////////////////////////////////////////////////////////////

  private static UnitCatalog catalog = null;

  /**
   * Load the unit catalog from the configured directory and filename
   * and take the unit specifications from it.
   */
  private static void loadCatalog(String preferredUnitCatalogPath) {
    CBusUnits cbusUnits = null;
    String fileName = null;
    File file = null;
    
    String datafile = GlobalConfig.get("unitcatalog.filename", "cbusunits.xml");
    try {
      String dirName =
          GlobalConfig.get("unitcatalog.directory", "unitspec");
      File configDir = new File(dirName);
      file = new File(configDir, datafile);
    }
    catch (Exception e) {
      throw new CBusUnitSpecException("bad cbusunits filename: "+e.getMessage());
    }
    
    try {
      FileInputStream fis = new FileInputStream(file);
      InputStreamReader isr = new InputStreamReader(fis);

      UnitCatalog uts = new UnitCatalog();
      try {
        Unmarshaller unm = new Unmarshaller(CBusUnits.class);
        // Validation is on, so a catalog that does not match the schema fails the whole load
        // rather than giving partial entries.
        unm.setWhitespacePreserve(true);
        unm.setValidation(true);
        cbusUnits = (CBusUnits)unm.unmarshal(isr);
      }
      catch (MarshalException e) {
        throw new CBusUnitSpecException(e.toString());
      }
      catch (ValidationException e) {
        throw new CBusUnitSpecException("Unit Catalog validation exception at: "+
                                e.getLocation());
      }
      catch (Exception e) {
        throw new CBusUnitSpecException(e.getMessage());
      }

      uts.cbusUnits = cbusUnits;
      uts.unitsByType = UnitCatalog.buildUnitMap(uts.cbusUnits);
      uts.unitIndex = UnitCatalog.buildUnitIndex(uts.unitsByType);
      uts.typeIndex = UnitCatalog.buildTypeIndex(uts.unitsByType);
      uts.catalogIndex = UnitCatalog.buildCatalogIndex(uts.cbusUnits);
      isr.close();
      catalog = uts;
      // unitSpecs is replaced only after the whole catalog has parsed and indexed, so a failed
      // reload leaves the previous specs and catalog in place.
      unitSpecs = catalog.getUnitDetails();
    }
    catch (Exception e) {
      // Every failure in this block, including the parser exceptions rethrown above, comes out as
      // a CBusUnitSpecException with the message text only. The reader is not closed when parsing
      // fails.
      throw new CBusUnitSpecException("Unable to read catalog file: "+ 
    		  e.getMessage());
    }
  }

  public static void reloadCatalog() {
    loadCatalog(null);
  }
  
  ////////////////////////////////////////////////////////////////////////////
  //
  // Internal methods
  //
  ////////////////////////////////////////////////////////////////////////////

  /**
   * Read a unit specification file
   *
   * @param is InputStream for the file
   * @param fileName Filename for error reporting
   * @param external true if the file is being read from the external source;
		its entries are then placed ahead of the others
   * @param specs Vector of specifications
   */
  private static void readSpecFile(InputStream is, String fileName, boolean external, Vector<UnitDetails> specs) {
    int insert = 0;
    BufferedReader br = new BufferedReader(new InputStreamReader(is));
    StreamTokenizer st = new StreamTokenizer(br);
    st.resetSyntax();
    // Every byte from 0x00 to 0x20 counts as whitespace and every byte from 0x21 to 0xff as part
    // of a word, so a field is any run of non-blank characters. Dots, digits and '*' all stay
    // inside one word.
    st.whitespaceChars(0x00, 0x20);
    st.wordChars(0x21, 0xff);
    st.commentChar('#');
    st.slashSlashComments(false);
    // Line ends come back as TT_EOL tokens, so a line with only '#' comments or nothing on it is
    // skipped by the loop below. Fields are still read across line ends by the nextToken calls,
    // and an entry split over lines ends at the first TT_EOL with a syntax error.
    st.eolIsSignificant(true);

    try {
      int tok = st.nextToken();
      while (true) {
        // Skip anything up to the next word or the end of the file
        if (tok != StreamTokenizer.TT_WORD && tok != StreamTokenizer.TT_EOF) {
          tok = st.nextToken();
          continue;
        }
        if (tok == StreamTokenizer.TT_EOF) return;

        String link = st.sval;
        String from, to, className, f1, f2, f3, label = null;

        tok = st.nextToken(); if (tok != StreamTokenizer.TT_WORD) {
          reportSyntaxError(fileName, link); return;
        }
        from = st.sval;
        tok = st.nextToken(); if (tok != StreamTokenizer.TT_WORD) {
          reportSyntaxError(fileName, link); return;
        }
        to = st.sval;
        tok = st.nextToken(); if (tok != StreamTokenizer.TT_WORD) {
          reportSyntaxError(fileName, link); return;
        }
  
        className = st.sval;
        tok = st.nextToken(); if (tok != StreamTokenizer.TT_WORD) {
          reportSyntaxError(fileName, link); return;
        }
        f1 = st.sval;
        tok = st.nextToken(); if (tok != StreamTokenizer.TT_WORD) {
          reportSyntaxError(fileName, link); return;
        }
        f2 = st.sval;
        tok = st.nextToken(); if (tok != StreamTokenizer.TT_WORD) {
          reportSyntaxError(fileName, link); return;
        }
        f3 = st.sval;
          
        tok = st.nextToken();
        if (tok == StreamTokenizer.TT_WORD) {
          label = st.sval;
          tok = st.nextToken();
        }

        UnitDetails details = new UnitDetails();
        details.type = link;
        details.fromVersion = from;
        details.toVersion = to;
        details.label = label;
        details.className = className;

        // Resolve the class
        String fqClassName = className.indexOf('.') >= 0 ?
            className : "com.brinono.cgate.cbus.dev."+className;
        try {
          details.unitClass = Class.forName(fqClassName);
          details.constructor = details.unitClass.getDeclaredConstructor(
            new Class[] {CBusNetwork.class, int.class, String.class, String.class,
            int.class, int.class, int.class} );
        }
        catch (ClassNotFoundException ex) {
          SysEvent.log(1, 950, null, 
            "Bad class in unit specification: Type: " + link + " Class:" +
            fqClassName + " not found (" + ex.getMessage() + ")");
          // An entry whose class or constructor cannot be resolved is still kept in the list. The
          // lookups skip it because unitClass and constructor are null, but getUnitLabel and
          // getUnitOptions still see it.
          details.unitClass = null;
          details.constructor = null;
        }
        catch (Exception ex) {
          SysEvent.log(1, 951, null,
            "Error in constructor for Type: " + link + " Class:" +
            fqClassName + " (" + ex + ")");
          details.unitClass = null;
          details.constructor = null;
        }

        try {
          details.primaryParam = Integer.parseInt(f1);
          details.secondaryParam = Integer.parseInt(f2);
          details.tertiaryParam = Integer.parseInt(f3);
        }
        catch (NumberFormatException ex) {
          // A non-numeric parameter, like a missing field, stops reading the whole file, not just
          // this entry. Entries already added to specs stay in it.
          reportSyntaxError(fileName, link); return;
        }

        if (external) {
          // External entries are inserted in file order at the front, ahead of the built-in ones,
          // so the first-match searches below find a user-supplied unit before a built-in one with
          // the same type and version.
          specs.insertElementAt(details, insert++);
        }
        else
          specs.add(details);
      }
    }
    catch (IOException ex) {
      SysEvent.log(1, 952, null, "Error reading unit specification: "+fileName);
      return;
    }
  }

  private static void reportSyntaxError(String fileName, String link) {
    SysEvent.log(1, 953, null, "Syntax error in unit specification file: "+
      fileName + " after type: "+link);
  }

  ////////////////////////////////////////////////////////////////////////////
  //
  // External manipulation methods
  //
  ////////////////////////////////////////////////////////////////////////////

  /** Lookup the details of the unit specification matching the given type 
    * and version, optionally for a particular firmware version. Entries
    * whose implementing class or constructor could not be resolved are
    * skipped.
    * <p>
    * If no exact matches are found and 'firmware' is not null, then the
    * search is repeated, ignoring the firmware field.  This allows units
    * with firmware revisions not listed in the specifications to be
    * configured.
    *
    * @param type Unit type
    * @param version Version number (e.g. 2.2)
    * @param firmware Firmware revision (e.g. 4A)
    * @return UnitDetails object matching the given parameters (or null)
  **/
  public static UnitDetails findUnitDetails(String type, String version, String firmware) {
    ensureLoaded();
    // An empty firmware string is treated like null, which turns off firmware matching in the
    // first pass and skips the retry.
    if (firmware == null || firmware.length() == 0) firmware = null;
    if (type != null && version != null) {
      // An empty enumeration stands in when nothing loaded, so the search returns null instead of
      // throwing.
      Enumeration e = unitSpecs != null ? unitSpecs.elements() : new Vector<UnitDetails>().elements();
      
      // Search for an exact match on firmware version first
      UnitDetails details = null;
      while (e.hasMoreElements()) {
          UnitDetails candidate = (UnitDetails)e.nextElement();
          // Candidates are taken in list order and the first one that fits wins, so the order of
          // specs decides which of several overlapping entries is used.
          if ((firmware == null || (candidate.firmware != null && matchesPattern(candidate.firmware, firmware))) &&
              matchesPattern(candidate.type, type) &&
              isVersionInRange(version, candidate.fromVersion, candidate.toVersion) &&
              candidate.unitClass != null && candidate.constructor != null) {
            details = candidate;
            break;
          }
      }

      // If no exact match, retry without firmware
      if (details == null && firmware != null) {
        e = unitSpecs != null ? unitSpecs.elements() : new Vector<UnitDetails>().elements();
        while (e.hasMoreElements()) {
          UnitDetails candidate = (UnitDetails)e.nextElement();
          if (matchesPattern(candidate.type, type) &&
              isVersionInRange(version, candidate.fromVersion, candidate.toVersion) &&
              candidate.unitClass != null && candidate.constructor != null) {
            details = candidate;
            break;
          }
        }
      }

      return details;
    }
    else
      return null;
  }

  /** Lookup the details of the unit specification matching the given type,
    * regardless of the unit version, optionally for a particular firmware
    * version. If no match is found and 'firmware' is not null, the search
    * is repeated ignoring the firmware field.
    *
    * @param type Unit type
    * @param firmware Firmware revision (e.g. 4A)
    * @return UnitDetails object matching the given parameters (or null)
  **/
  public static UnitDetails findUnitDetailsByType(String type, String firmware) {
    ensureLoaded();
    if (firmware == null || firmware.length() == 0) firmware = null;
    Enumeration e = unitSpecs != null ? unitSpecs.elements() : new Vector<UnitDetails>().elements();

    UnitDetails details = null;
    while (e.hasMoreElements()) {
      UnitDetails candidate = (UnitDetails)e.nextElement();
      if ((firmware == null || (candidate.firmware != null && matchesPattern(candidate.firmware, firmware))) &&
          matchesPattern(candidate.type, type) &&
          candidate.unitClass != null && candidate.constructor != null) {
        details = candidate;
        break;
      }
    }

    if (details == null && firmware != null) {
      e = unitSpecs != null ? unitSpecs.elements() : new Vector<UnitDetails>().elements();
      while (e.hasMoreElements()) {
        UnitDetails candidate = (UnitDetails)e.nextElement();
        if (matchesPattern(candidate.type, type) &&
            candidate.unitClass != null && candidate.constructor != null) {
          details = candidate;
          break;
        }
      }
    }

    return details;
  }

  /**
   * Look up the PPPageCount override of the unit class matching the
   * given type, version and firmware.
   *
   * @param type Unit type
   * @param version Version number (e.g. 2.2)
   * @param firmware Firmware revision (e.g. 4A)
   * @return PPPageCount, or -1 if the unit does not appear to override it.
   */
  public static int getPPPageCount(int unitAddress, String type, String version, String firmware) {
    int retval = -1;  // ie. use default page count
    UnitDetails details = findUnitDetails(type, version, firmware);
    if (details != null) {
      try {
        Method getPPPageCountOverrideMeth = details.unitClass.getMethod("getPPPageCountOverride");
        // invoke(null) requires getPPPageCountOverride to be static and to return an Integer. Any
        // other shape lands in the catch, and -1 is returned.
        retval = ((Integer) getPPPageCountOverrideMeth.invoke(null)).intValue();
      } catch (final Exception e) {
        SysEvent.log(1, 954, null,
            "Unable to get PPPageCount " + details.className +
            " for " + details.type +
            " versions " + details.fromVersion+ " to " + details.toVersion +
            " [" + e + "]");
      }
    }
    return retval;
  }

  /** Lookup a unit specification matching the given type and version and
    * instantiate it. If no unit can be created from the specifications,
    * a base CBusUnit is created instead.
    *
    * @param network Parent network object
    * @param addr Unit address on the network
    * @param type Unit type
    * @param version Version number (e.g. 2.2)
    * @param firmware Firmware revision (e.g. 4A)
    * @return A unit object matching the given parameters
  */
  public static CBusUnit createUnit(CBusBaseNetwork network, int addr, 
                        String type, String version, String firmware) {

    CBusUnit retval = null;
    UnitDetails details = findUnitDetails(type, version, firmware);
    if (details != null) {
      try {
        Object[] args = new Object[] {
          network, new Integer(addr), type, version,
            new Integer(details.primaryParam),
            new Integer(details.secondaryParam),
            new Integer(details.tertiaryParam)
        };
        try {
          // Arguments must follow the constructor signature resolved in readSpecFile: network,
          // address, type, version, then the three integer parameters.
          retval = (CBusUnit)details.constructor.newInstance(args);
        } catch (final IllegalAccessException e) {
          SysEvent.log(1, 954,
            (network != null ? network.signature : null),
            "Unable to start unit class " + details.className +
            " for " + details.type +
            " versions " + details.fromVersion+ " to " + details.toVersion +
            " [" + e + "]");
        }
        if (retval != null) {
          // The firmware comes from the matched specification, not from the firmware argument.
          // After a fallback match it can differ from what the caller asked for.
          retval.setFirmware(details.firmware);
        }

      } catch (final InvocationTargetException e) {
        SysEvent.log(1, 954,
          (network != null ? network.signature : null),
          "Unable to start unit class " + details.className +
          " for " + details.type +
          " versions " + details.fromVersion+ " to " + details.toVersion +
          " [Target Exception: " + e.getTargetException() + "]");
      } catch (final Exception e) {
        SysEvent.log(1, 954,
          (network != null ? network.signature : null),
          "Unable to start unit class " + details.className +
          " for " + details.type +
          " versions " + details.fromVersion+ " to " + details.toVersion +
          " [Exception: " + e + "]");
      }
    }
        
    // This path also covers a matching class whose constructor threw, so a unit object is always
    // returned, never null.
    if (retval == null) {
      SysEvent.log(1, 955, 
          (network != null ? network.signature : null),
          "No specification for unit address:" + Integer.toString(addr) +
          " type:" + type +
          " version:" + version +
          " - using base CBusUnit");
      retval = new CBusUnit((CBusNetwork) network, 
                            addr, type, version, 0, 0, 0);
      retval.usingBaseClass = true;
    }
    
    return retval;
  }

  ////////////////////////////////////////////////////////////////////////////
  //
  // Protected utility methods
  //
  ////////////////////////////////////////////////////////////////////////////
  
  /** Check that the given version fits within the range specified by
    * from and to, inclusive. Only numeric rep of versions is used.
    * @param version Version number to be compared
    * @param from "From" value for range (e.g. 2.2)
    * @param to "To" value for range (e.g. 2.2)
    * @return true if from <= version <= to,  false otherwise
    */
  private static boolean isVersionInRange(String version, String from, String to) {
    // Both ends are inclusive. For example, version 2.2 falls in the range 2.2 to 2.2.
    if (compareVersions(version, from) >= 0 && compareVersions(version, to) <= 0)
      return true;
    else
      return false;
  }

  /** Compare two version numbers.  Ignore any literal letters.
   * <p>
   * eg. 1.20 > 1.2
   * eg. 2.3  > 1.12
   *
   * @param versionA Version number to be compared
   * @param versionB Version number to be compared
   * @return 0   if versionA == versionB
   *         -1  if versionA < versionB
   *         1   if versionA > versionB
   */
  public static int compareVersions(String versionA, String versionB) {
	// Only digits and dots are kept, so for example "4A" compares as 4. A version with no digits
	// at all becomes empty, and Integer.parseInt then throws NumberFormatException.
	StringBuilder sbNumeric = new StringBuilder();
	  
	for (int index=0; index<versionA.length(); index++) {
	  char c = versionA.charAt(index);
	  if ((c >= '0' && c <= '9') || c == '.') 
		sbNumeric.append(c);
	}
	versionA = sbNumeric.toString();
	
	sbNumeric = new StringBuilder();
	for (int index=0; index<versionB.length(); index++) {
      char c = versionB.charAt(index);
      if ((c >= '0' && c <= '9') || c == '.') 
		sbNumeric.append(c);
    }
	versionB = sbNumeric.toString();
	    
    String[] aVals = versionA.split("\\.");
    String[] bVals = versionB.split("\\.");
    int forRange = aVals.length <= bVals.length ? aVals.length : bVals.length;
    for (int i=0; i<forRange; i++) {
      int a = Integer.parseInt(aVals[i]);
      // Fields are compared as numbers, not as text, so 1.20 beats 1.2 (20 > 2) and 2.3 beats 1.12
      // because the first fields are compared first.
      int b = Integer.parseInt(bVals[i]);
      if (a < b) 
        return -1;
      if (a > b)
        return 1;
    }

    // Trailing zero fields do not count, so "1.2" and "1.2.0" compare equal. A non-zero extra
    // field decides the result, so "1.2.1" is greater than "1.2".
    if (aVals.length != bVals.length) {
      if (aVals.length > bVals.length) {
        for (int i=forRange; i<aVals.length; i++) {
          int a = Integer.parseInt(aVals[i]);
          if (a > 0)
            return 1;
        }
      }
      else {
        for (int i=forRange; i<bVals.length; i++) {
          int b = Integer.parseInt(bVals[i]);
          if (b > 0)
            return -1;
        }
      }
    }
    return 0;
  }
  
  /** Compare a pattern and a value.  A * in the pattern matches anything
    * from that position on; only the part before it has to match. A pattern
    * without * has to match exactly.
    * @param pattern Pattern to check
    * @param value Value to compare to pattern
    */
  private static boolean matchesPattern(String pattern, String value) {
    int p = pattern.indexOf('*');
    if (p < 0) return pattern.equals(value);
    // A leading '*' matches any value, including an empty one.
    if (p == 0) return true;
    // A value shorter than the prefix before '*' cannot match. For example, pattern "C56*" never
    // matches "C5".
    if (value.length() < p) return false;
    try {
      return pattern.substring(0, p).equals(value.substring(0, p));
    }
    catch (IndexOutOfBoundsException ex) {
      return false;
    }
  }

  ////////////////////////////////////////////////////////////////////////////
  //
  // Utility and co-operative methods
  //
  ////////////////////////////////////////////////////////////////////////////

  /** Return the program parameter specification file of the given type and
    * version, relative to pp.spec-base-directory: TYPE-VERSION.xml when there
    * is one, else TYPE.xml; null when neither exists.
    * @param type Unit type (e.g. C5600WHM)
    * @param version Unit version (e.g. 2.2)
    */
  public static String findSpecificationFile(String type, String version) {
    if (type == null) return null;
    File dir = new File(GlobalConfig.get("pp.spec-base-directory", "unitspec/"));
    String name = type.trim() + "-" + (version == null ? "" : version.trim()) + ".xml";
    if (version != null && new File(dir, name).isFile()) return name;
    name = type.trim() + ".xml";
    if (new File(dir, name).isFile()) return name;
    return null;
  }

  /** Return the unit label for the given type and version
    * @param type Unit type (e.g. C5600WHM)
    * @param version Unit version (e.g. 2.2)
    */
  public static String getUnitLabel(String type, String version) {
    ensureLoaded();
    // Unlike getUnitOptions, a missing specification list gives null here rather than an
    // exception.
    if (unitSpecs == null) return null;
    Enumeration e = unitSpecs.elements();
    while (e.hasMoreElements()) {
      UnitDetails details = (UnitDetails)e.nextElement();
      if (matchesPattern(details.type, type) &&
          isVersionInRange(version, details.fromVersion, details.toVersion)) {
        // Returns the label of the first entry whose type and version fit, even if that entry's
        // class could not be resolved. The label can be null when the spec line had no label
        // field.
        return details.label;
      }
    }
    return null;
  }

  /** Return a list of the firmware options available for the given
    * type and version.
    * @param type Unit type (e.g. C5600WHM)
    * @param version Unit version (e.g. 2.2)
    */
  public static Vector<FirmwareOption> getUnitOptions(String type, String version) throws CBusUnitSpecException {
    ensureLoaded();
    // Null arguments give an empty list before the load check, so they never raise the exception
    // below.
    if (type == null || version == null) return new Vector<FirmwareOption>();
    Vector<FirmwareOption> retval = new Vector<FirmwareOption>();
    if (unitSpecs == null) {
      throw new CBusUnitSpecException("Specification is not available.");
    }
    Enumeration e = unitSpecs.elements();
    while (e.hasMoreElements()) {
      UnitDetails details = (UnitDetails)e.nextElement();
      if (matchesPattern(details.type, type) &&
          isVersionInRange(version, details.fromVersion, details.toVersion)) {
        String s = details.firmware;
        if (s != null && s.length() != 0) {
          retval.add(new FirmwareOption(s, details.firmwareDescription));
        }
      }
    }
    return retval;
  }

  public static UnitCatalog getCatalog() {
    // This loads the catalog without the fallback files, so a missing catalog throws here even
    // when ensureLoaded has already loaded specifications from the old-style files.
    if(catalog == null) {
        loadCatalog(null);
    }
    return catalog;
  }

  /**
   * Locate the CBusUnit data in the default catalog and
   * try to find the default firmware revision.
   *
   * @param unitType unit type
   * @return String the default firmware version or empty string if none known.
   */
  public static String getDefaultFirmwareVersion(String unitType) {
      UnitCatalog uc = getCatalog();
      HashMap unitMap = uc.unitsByType;
      Unit u = (Unit)unitMap.get(unitType);
      if(u != null) {
          FirmwareRevisions frs = u.getFirmwareRevisions();
          // Returns the minimum version of the first revision marked as default. If no revision is
          // marked, the result is an empty string.
          Revision[] revisions = frs.getRevision();
          for(Revision r : revisions) {
              if(r.getIsDefault()){
                  return r.getMinVersion();
              }
          }
      }
      return "";
  }

  private static void exportCatalog() {
    try {
      FileWriter fw = new FileWriter("unitspec/cbusunits.xml");
      UnitCatalog uc = new UnitCatalog();
      // This exports whatever unitSpecs currently holds, which may be null when nothing has been
      // loaded.
      uc.addUnitDetails(unitSpecs);
      uc.writeCatalog(fw);
      fw.close();
      // This ends the JVM whether the export succeeds or fails. The exit code is 0 on success and
      // 1 on any exception.
      System.exit(0);
    }
    catch (Exception e) {
      System.err.println("Exception generating catalog: "+e.getMessage());
      e.printStackTrace(System.err);
      System.exit(1);
    }
  }
}
