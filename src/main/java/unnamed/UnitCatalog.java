/*
 * Holds the unit catalog as a CBusUnits tree and builds lookup tables from it. The static builders
 * make maps by type and by catalog number, a sorted type list and a type to class name map.
 * getUnitDetails flattens the tree into one UnitDetails per firmware revision and resolves each
 * device class by reflection; addUnitDetails merges such entries back into the tree. writeCatalog
 * marshals the tree with Castor. unitIndex, typeIndex and catalogIndex are not set here;
 * getUnitDetails replaces clockCapableTypes and addUnitDetails replaces unitsByType.
 */
package unnamed;

import com.brinono.cgate.cbus.core.CBusNetwork;
import com.brinono.cgate.cbus.core.UnitDetails;
import com.brinono.cgate.cbus.units.CBusUnits;
import com.brinono.cgate.cbus.units.Revision;
import com.brinono.cgate.cbus.units.Unit;

import java.io.Writer;
import java.util.Collections;
import java.util.HashMap;
import java.util.Vector;

import org.exolab.castor.xml.Marshaller;

/** The unit catalog: the unit types read from the catalog file with
 * indexes by type and by catalog number.
 */
public class UnitCatalog {
  public CBusUnits cbusUnits;
  public HashMap unitsByType;
  public Vector<String> unitIndex;
  public HashMap<String, String> typeIndex;
  public HashMap<String, Unit> catalogIndex;
  public Vector<String> clockCapableTypes;

  /**
   * A later unit with the same type replaces an earlier one, and units without a type are left
   * out; a null catalog gives an empty map.
   */
  public static HashMap buildUnitMap(CBusUnits units) {
    HashMap<String, Unit> map = new HashMap<String, Unit>();
    if (units == null) return map;
    for (Unit u : units.getUnit()) {
      if (u.getType() != null) map.put(u.getType(), u);
    }
    return map;
  }

  /** Unit types in sorted order. */
  public static Vector<String> buildUnitIndex(HashMap unitsByType) {
    Vector<String> index = new Vector<String>();
    // Keys are cast to String, which holds for maps made by buildUnitMap.
    for (Object key : unitsByType.keySet()) index.add((String)key);
    // Sorted in String natural order, which is case sensitive, so uppercase types come before
    // lowercase ones.
    Collections.sort(index);
    return index;
  }

  /** Unit type to implementing class name. */
  public static HashMap<String, String> buildTypeIndex(HashMap unitsByType) {
    HashMap<String, String> index = new HashMap<String, String>();
    for (Object o : unitsByType.values()) {
      Unit u = (Unit)o;
      // Keyed by the unit's own type rather than the map key; the two agree for maps made by
      // buildUnitMap.
      index.put(u.getType(), u.getClassName());
    }
    return index;
  }

  public static HashMap<String, Unit> buildCatalogIndex(CBusUnits units) {
    HashMap<String, Unit> index = new HashMap<String, Unit>();
    if (units == null) return index;
    for (Unit u : units.getUnit()) {
      // Units without a catalog number are skipped; a duplicate number keeps the last unit.
      if (u.getCatalogNumber() != null) index.put(u.getCatalogNumber(), u);
    }
    return index;
  }

  /** Build the unit specifications from the catalog, one per firmware
   * revision of each unit type, and note the clock capable types.
   */
  public Vector<UnitDetails> getUnitDetails() {
    Vector<UnitDetails> specs = new Vector<UnitDetails>();
    // Replaced on every call, so it holds only the types seen by the latest call, and it stays
    // empty when cbusUnits is null.
    clockCapableTypes = new Vector<String>();
    if (cbusUnits == null) return specs;
    for (Unit u : cbusUnits.getUnit()) {
      // Added once per unit before its revisions are read, so a clock-capable unit with no
      // revisions is still listed.
      if (u.getClockCapable()) clockCapableTypes.add(u.getType());
      // A unit with no revisions container contributes no specs.
      Revision[] revisions = u.getFirmwareRevisions() != null ?
          u.getFirmwareRevisions().getRevision() : new Revision[0];
      for (Revision r : revisions) {
        UnitDetails details = new UnitDetails();
        details.type = u.getType();
        details.fromVersion = r.getMinVersion();
        details.toVersion = r.getMaxVersion();
        details.label = u.getLabel();
        details.className = u.getClassName();
        details.primaryParam = u.getPrimaryParam();
        details.secondaryParam = u.getSecondaryParam();
        details.tertiaryParam = u.getTertiaryParam();
        details.firmware = r.getFirmware();
        details.firmwareDescription = r.getDescription();
        details.catalogNumber = u.getCatalogNumber();
        // A class name without a dot is taken as a simple name in the com.brinono.cgate.cbus.dev
        // package.
        String fqClassName = details.className.indexOf('.') >= 0 ?
            details.className : "com.brinono.cgate.cbus.dev." + details.className;
        try {
          details.unitClass = Class.forName(fqClassName);
          // The device class must declare a constructor with exactly these parameter types in this
          // order: network, int, two Strings, then three ints.
          details.constructor = details.unitClass.getDeclaredConstructor(
            new Class[] {CBusNetwork.class, int.class, String.class, String.class,
            int.class, int.class, int.class} );
        }
        catch (Exception ex) {
          // Any failure, such as a missing class or no matching constructor, leaves the spec
          // without class and constructor, but the spec is still added.
          details.unitClass = null;
          details.constructor = null;
        }
        specs.add(details);
      }
    }
    return specs;
  }

  /** Fill the catalog from unit specifications, one unit per type. */
  public void addUnitDetails(Vector<UnitDetails> specs) {
    // A missing catalog starts empty so the specs can be merged into it.
    if (cbusUnits == null) cbusUnits = new CBusUnits();
    // Indexed by type so that a spec whose type is already present adds a revision to that unit
    // instead of creating a second unit.
    HashMap<String, Unit> byType = buildUnitMap(cbusUnits);
    if (specs != null) {
      for (UnitDetails d : specs) {
        Unit u = byType.get(d.type);
        // Unit-level fields come from the first spec of each type; later specs of that type
        // contribute only their revision.
        if (u == null) {
          u = new Unit();
          u.setType(d.type);
          u.setCatalogNumber(d.catalogNumber);
          u.setClassName(d.className);
          u.setLabel(d.label);
          u.setPrimaryParam(d.primaryParam);
          u.setSecondaryParam(d.secondaryParam);
          u.setTertiaryParam(d.tertiaryParam);
          cbusUnits.addUnit(u);
          byType.put(d.type, u);
        }
        Revision r = new Revision();
        r.setFirmware(d.firmware);
        r.setDescription(d.firmwareDescription);
        r.setMinVersion(d.fromVersion);
        r.setMaxVersion(d.toVersion);
        u.getFirmwareRevisions().addRevision(r);
      }
    }
    // The merged map covers the units that were already in the catalog as well as the new ones.
    unitsByType = byType;
  }

  public void writeCatalog(Writer w) throws Exception {
    Marshaller m = new Marshaller(w);
    m.marshal(cbusUnits);
  }
}
