/*
 * Holds a tag database: an Installation object tree (project, networks, applications, groups,
 * levels, net vars, devices, units and more) plus three lookup indexes built from it, keyed by
 * address, by tag name and by OID. The tree is built from, or merged with, the live
 * CBusBaseNetwork objects of a project, checked against them into a VerifyReport, and pushed back
 * to them as unit definitions, network interfaces and configuration. Addresses resolve in two
 * stages: the indexes handle the leading segments, then Castor XML class descriptors are walked
 * field by field, with one-based array indexes, wildcards and field filters. Any change to the
 * tree must be followed by rebuildIndexes(), which swaps in freshly built indexes;
 * createInstallation, updateNetwork, updateUnit, applyNetworkInterfaces and the config-saving
 * methods call it themselves. Loading from files and URLs is left to subclasses.
 */
package unnamed;

import com.brinono.cgate.cbus.app.CBusPhantomGroup;
import com.brinono.cgate.cbus.app.lighting.CBusLightingApplication;
import com.brinono.cgate.cbus.app.measurement.CBusMeasurementApplication;
import com.brinono.cgate.cbus.app.measurement.MeasurementDevice;
import com.brinono.cgate.cbus.core.CBusBaseNetwork;
import com.brinono.cgate.cbus.core.CBusNetworksCantStartException;
import com.brinono.cgate.cbus.core.CBusNetworksException;
import com.brinono.cgate.cbus.core.CBusNetworksNoClassException;
import com.brinono.cgate.cbus.core.CBusUnit;
import com.brinono.cgate.cbus.dev.CBus2OutputUnit;
import com.brinono.cgate.cbus.dev.CBus2Unit;
import com.brinono.cgate.cbus.dev.CBusGeneralInputUnit;
import com.brinono.cgate.cbus.dev.CBusOutputUnit;
import com.brinono.cgate.cbus.dev.CBusTerminal;
import com.brinono.cgate.cbus.dev.GIUChannel;
import com.brinono.cgate.config.ConfigException;
import com.brinono.cgate.config.ConfigUnknownParameterException;
import com.brinono.cgate.project.ProjectException;
import com.brinono.cgate.sys.NameHashtable;
import com.brinono.cgate.sys.ObjectSignature;
import com.brinono.cgate.sys.SysEvent;
import com.brinono.cgate.tag.ParentChildHash;
import com.brinono.cgate.tag.TagAddressException;
import com.brinono.cgate.tag.TagException;
import com.brinono.cgate.tag.TagFilenameException;
import com.brinono.cgate.tag.TagReadException;
import com.brinono.cgate.tag.TagUpdateException;
import com.brinono.cgate.tag.TagVerifyException;
import com.brinono.cgate.tag.model.Application;
import com.brinono.cgate.tag.model.Channel;
import com.brinono.cgate.tag.model.Config;
import com.brinono.cgate.tag.model.Device;
import com.brinono.cgate.tag.model.Display;
import com.brinono.cgate.tag.model.Group;
import com.brinono.cgate.tag.model.Input;
import com.brinono.cgate.tag.model.Installation;
import com.brinono.cgate.tag.model.InstallationDetail;
import com.brinono.cgate.tag.model.Installer;
import com.brinono.cgate.tag.model.Interface;
import com.brinono.cgate.tag.model.Language;
import com.brinono.cgate.tag.model.Languages;
import com.brinono.cgate.tag.model.Level;
import com.brinono.cgate.tag.model.Location;
import com.brinono.cgate.tag.model.LocationReference;
import com.brinono.cgate.tag.model.LocationTree;
import com.brinono.cgate.tag.model.NACObject;
import com.brinono.cgate.tag.model.NACObjectList;
import com.brinono.cgate.tag.model.NetVar;
import com.brinono.cgate.tag.model.Network;
import com.brinono.cgate.tag.model.OIDType;
import com.brinono.cgate.tag.model.Output;
import com.brinono.cgate.tag.model.PlayTrigger;
import com.brinono.cgate.tag.model.ProgramBlock;
import com.brinono.cgate.tag.model.Project;
import com.brinono.cgate.tag.model.Property;
import com.brinono.cgate.tag.model.RecordTrigger;
import com.brinono.cgate.tag.model.Route;
import com.brinono.cgate.tag.model.Scene;
import com.brinono.cgate.tag.model.SceneItem;
import com.brinono.cgate.tag.model.SubChannel;
import com.brinono.cgate.tag.model.TagDLT;
import com.brinono.cgate.tag.model.TaggedCBusEntityType;
import com.brinono.cgate.tag.model.TagsDLT;
import com.brinono.cgate.tag.model.Unit;
import com.brinono.cgate.tag.model.UnitsGroup;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Pattern;

import org.castor.xml.BackwardCompatibilityContext;
import org.castor.xml.InternalContext;
import org.exolab.castor.mapping.FieldDescriptor;
import org.exolab.castor.mapping.FieldHandler;
import org.exolab.castor.xml.ResolverException;
import org.exolab.castor.xml.XMLClassDescriptor;
import org.exolab.castor.xml.XMLClassDescriptorResolver;
import org.exolab.castor.xml.XMLFieldDescriptor;

/**
 * Tag Database class <br><br>
 *
 * Used to load/save tag database files, and provides the public interface to the tag database.
 */
public abstract class TagDatabase
{
    /**
     * Each call returns a new, separate CBusTagDatabase typed as TagDatabase; its indexes stay
     * empty until createInstallation, a load or rebuildIndexes fills them.
     */
    public static TagDatabase create()
    {
        return new CBusTagDatabase();
    }

    /**
     * Written into every installation that createInstallation builds and returned by getVersion();
     * it is a mutable static, so changing it affects all instances at once.
     */
    public static String dbVersion = "2.3";

    /** Project address. */
    public String projectAddress = "project";
    /**
     * Source signature for logTagChange and config warnings; when it is null, logTagChange falls
     * back to the service signature and leaves the old and new tag names out of the message.
     */
    public ObjectSignature signature;
    /**
     * Set true by createInstallation and read through isDirty(); no other method here changes it.
     */
    public boolean dirty = false;
    /**
     * Root of the data model; reset() sets it to null, and the update, verify and config methods
     * then throw or return early until one is loaded or created again.
     */
    public Installation installation;
    /**
     * Tag name to IndexEntry lookup; a name can map to several entries, so find() returns an
     * array. rebuildIndexes replaces the whole object rather than editing it.
     */
    public TagNameIndex tagNameIndex = new TagNameIndex();
    /**
     * True by default through the tagname-prefix setting; when true, a plain first path segment is
     * never looked up as a tag name, only a segment starting with '!' reaches the tag-name index.
     */
    private boolean tagNamePrefix = false;
    /**
     * Maps full addresses, e.g. '254' for a network, '254/56' for an application and '254/p/12'
     * for a unit, to IndexEntry objects holding item and parent.
     */
    ParentChildHash addressIndex = new ParentChildHash();
    /**
     * Maps each OID to an IndexEntry holding the item, its parent and its address key; findOwner
     * and findChildren derive the tree's parent links from it.
     */
    private ParentChildHash oidIndex = new ParentChildHash();
    /**
     * Created on first use by getDescriptorResolver and dropped by reset(), so the next resolve
     * builds a new one.
     */
    private XMLClassDescriptorResolver descriptorResolver = null;
    /**
     * Used by formatXml to delete whole OID elements: '<OID>' then everything up to the next '>',
     * so '<OID>abc</OID>' is removed in one match.
     */
    public Pattern oidPattern = Pattern.compile("<OID>[^>]*>");
    /**
     * This and the next four patterns let formatXml put a line break before each plain opening tag
     * of these elements.
     */
    public Pattern projectPattern = Pattern.compile("<Project>");
    public Pattern networkPattern = Pattern.compile("<Network>");
    public Pattern applicationPattern = Pattern.compile("<Application>");
    public Pattern unitPattern = Pattern.compile("<Unit>");
    public Pattern installationDetailPattern = Pattern.compile("<InstallationDetail>");

    /**
     * Starts with an empty Installation, not null, and reads the tagname-prefix setting only here,
     * so later changes to that setting do not reach an existing instance.
     */
    public TagDatabase()
    {
        super();
        installation = new Installation();
        tagNamePrefix = GlobalConfig.get("tagname-prefix", "yes").equalsIgnoreCase("yes");
    }

    /**
     * After this, methods that need an installation throw or return early until createInstallation
     * or a load sets one; the resolver is rebuilt lazily on next use.
     */
    public final void reset()
    {
        installation = null;
        if (addressIndex != null)
        {
            addressIndex.clear();
        }
        if (oidIndex != null)
        {
            oidIndex.clear();
        }
        if (tagNameIndex != null)
        {
            tagNameIndex.clear();
        }
        descriptorResolver = null;
    }

    /**
     * A null address keeps the current projectAddress, which createProject then uses both as the
     * project's address and tag name and to look up the live project.
     */
    public final void createInstallation(String address)
    {
        if (address != null)
        {
            projectAddress = address;
        }
        dirty = true;

        // The previous installation is replaced outright; nothing of its tag names, OIDs or config
        // is carried over.
        installation = new Installation();
        installation.setDBVersion(dbVersion);
        installation.setVersion("1.0");
        installation.setModified(new Date());
        // Holds placeholder installer and location text plus the host name and OS details of the
        // running machine.
        installation.setInstallationDetail(createInstallationDetail());

        // The indexes still describe the previous installation at this point, so they must be
        // rebuilt before any lookup can see the new tree.
        installation.setProject(createProject());
        rebuildIndexes();
        // Logged under the tag address 'Installation' with no old name, so logTagChange always
        // writes the message.
        logTagChange("Installation", null, null);
    }

    /**
     * Subclasses implement loading; the declared TagException is the failure channel callers must
     * handle.
     */
    public abstract void loadFromFile(String filename)
            throws TagException;

    public abstract void loadFromUrl(URL url)
            throws TagException;

    public abstract void loadFromFileWithUrl(String filename, URL url)
            throws TagFilenameException, TagReadException;

    /**
     * Changing the project address does not rebuild anything; it affects log messages and the
     * project built by the next createInstallation.
     */
    public final String getProjectAddress()
    {
        return projectAddress;
    }

    public final void setProjectAddress(String projectAddress)
    {
        this.projectAddress = projectAddress;
    }

    public final void setSignature(ObjectSignature osig)
    {
        signature = osig;
    }

    /** Test whether any tag items have been modified */
    private boolean isDirty()
    {
        return dirty;
    }

    /**
     * The first call needs a non-null installation, because the resolver is given the class loader
     * of the installation's class; later calls return the cached resolver.
     */
    public final XMLClassDescriptorResolver getDescriptorResolver()
    {
        if (descriptorResolver == null)
        {
            InternalContext ctx = new BackwardCompatibilityContext();
            descriptorResolver = ctx.getXMLClassDescriptorResolver();
            descriptorResolver.setClassLoader(installation.getClass().getClassLoader());
        }
        return descriptorResolver;
    }

    /**
     * Merges one live network into the tag tree: find or create the tag Network with the same
     * address, refresh its interface, add missing applications and their children, sync units,
     * then rebuild indexes and log.
     */
    public final void updateNetwork(CBusBaseNetwork network, VerifyReport report, boolean removeUndefinedUnits, boolean verify)
            throws TagUpdateException
    {
        // Phantom networks are never mirrored into the tag database, so this returns before the
        // installation is even checked.
        if (network instanceof PhantomNetwork)
        {
            return;
        }
        // The live network's name is compared with tag Network addresses verbatim, e.g. name '254'
        // matches only address '254'.
        String netAddr = network.name;
        String tagNameForAddr = null;

        if (installation == null)
        {
            throw new TagUpdateException("No tag database to update.");
        }
        Project pr = installation.getProject();
        if (pr == null) throw new TagUpdateException("No project defined for Installation.");

        // Locate network
        Network tnw = null;
        Enumeration<Network> e = pr.enumerateNetwork();
        while (e.hasMoreElements())
        {
            Network n = e.nextElement();
            String a = n.getAddress();
            // The first network with an equal address wins; any later one with the same address is
            // left untouched.
            if (a != null && a.equals(netAddr))
            {
                tnw = n;
                break;
            }
        }

        // Create and initialise new network in tag database.
        // This network is needed to receive the network objects downloaded from C-Gate
        String newTagName = null;
        // A new network gets tag name 'n' plus its address, e.g. 'n254', and is appended to the
        // project before its children are filled in.
        if (tnw == null)
        {
            tnw = new Network();
            tnw.setAddress(netAddr);
            setEntityTagName(tnw, "n" + netAddr);
            newTagName = tnw.getTagName();
            pr.addNetwork(tnw);
        }
        else
        {
            // For an existing network old and new tag names are equal, so logTagChange below stays
            // silent unless that tag name is null; a newly created network is always logged.
            tagNameForAddr = tnw.getTagName();
            newTagName = tagNameForAddr;
        }
        // Overwrites whatever network number was stored, on new and existing networks alike.
        tnw.setNetworkNumber("0xff");

        // Do interface
        Interface ifc = tnw.getInterface();
        // An existing Interface object is kept and only its type and address are refreshed, so its
        // property list survives the merge.
        if (ifc == null)
        {
            ifc = new Interface();
            tnw.setInterface(ifc);
        }
        ifc.setInterfaceType(network.getType());
        ifc.setInterfaceAddress(network.getAddress());

        // Do applications
        this.updateApplications(tnw, network, false);
        //do units
        this.updateUnits(tnw, network, report, removeUndefinedUnits);

        // Rebuild indexes and log the change
        rebuildIndexes();
        // Logged under the bare network address, which logTagChange prefixes with '//' and the
        // project address.
        logTagChange(netAddr, tagNameForAddr, newTagName);
    }

    /**
     * Looks the live network's name up in the address index, so a network not present at the last
     * rebuildIndexes is not found even if it is in the tree. findByAddress adds at most one item,
     * so the size check fails when the name has no index entry.
     */
    public final void updateUnit(CBusBaseNetwork network, CBusUnit unit, VerifyReport report)
            throws TagUpdateException
    {
        String net = network.name;

        Vector<Object> matches = new Vector<Object>();
        this.findByAddress(net, matches);
        if (matches.size() != 1)
        {
            throw new TagUpdateException("Missing or duplicate network");
        }

        Object o = matches.firstElement();
        // An index entry that is not a Network, e.g. the Project when its address equals the
        // network name, is rejected.
        if (o == null || !(o instanceof Network))
        {
            throw new TagUpdateException("No network found");
        }

        // Only this unit is merged; other units of the network and its applications are not
        // touched.
        this.updateUnitInNetwork((Network)o, network, unit);
        rebuildIndexes();
    }

    /**
     * Compare C-Gate active project with tag database.
     * @param projectAddress
     */
    final int verifyProject(String projectAddress, VerifyReport report)
            throws TagVerifyException
    {
        // Returns the total mismatch count and adds one report entry per mismatch. Tag networks
        // are matched by address to the live project's networks, each matched pair goes through
        // verifyNetwork, and every unmatched network on either side counts one.
        int errors = 0;

        com.brinono.cgate.project.Project prj = null;
        // A ProjectException is swallowed and treated like a missing project, so callers only see
        // 'No project found'.
        try
        {
            prj = ProjectManager.getProject(projectAddress);
        }
        catch (ProjectException pe)
        {
        }
        if (prj == null)
        {
            throw new TagVerifyException("No project found");
        }

        // look up networks
        if (this.installation == null)
        {
            throw new TagVerifyException("No tag database to update.");
        }
        Project pr = installation.getProject();
        if (pr == null) throw new TagVerifyException("No project defined for Installation.");

        // Iterate through networks
        Network[] tnws = pr.getNetwork();
        // The empty array only supplies the element type; toArray allocates an array of the right
        // size.
        CBusBaseNetwork[] vna = new CBusBaseNetwork[0];
        Vector<CBusBaseNetwork> networkList = prj.getNetworks();
        if (networkList == null) throw new TagVerifyException("Missing C-Bus network.");
        CBusBaseNetwork[] nw = networkList.toArray(vna);

        // Set true for each live network matched by some tag network; the entries still false
        // after the first loop are the live networks with no tag entry.
        boolean[] nw_needs_processing = new boolean[nw.length];
        Arrays.fill(nw_needs_processing, false);

        for (int i = 0; i < tnws.length; i++)
        {
            Network tnw = tnws[i];
            if (tnw != null)
            {
                String netAddr = tnw.getAddress();
                if (netAddr != null)
                {
                    boolean found = false;
                    for (int j = 0; j < nw.length; j++)
                    {
                        boolean processed = false;
                        CBusBaseNetwork na = nw[j];
                        // Only the first live network with this name is verified, because a match
                        // sets processed and breaks out of the inner loop.
                        if (netAddr.equals(na.name))
                        {
                            processed = true;
                            found = true;
                            nw_needs_processing[j] = true;
                            errors += verifyNetwork(tnw, na, report);
                        }
                        if (processed)
                        {
                            break;
                        }
                    }
                    // A tag network with no live network of that name counts one error.
                    if (!found)
                    {
                        report.add(new VerifyMismatch(2, netAddr, null, "C-Gate network not found"));
                        errors++;
                    }
                }
            }
        }

        // Each live network that no tag network matched is reported and counted.
        for (int i = 0; i < nw_needs_processing.length; i++)
        {
            if (!nw_needs_processing[i])
            {
                CBusBaseNetwork na = nw[i];
                report.add(new VerifyMismatch(1, null, na.name, "No tag database entry for network."));
                errors++;
            }
        }

        return errors;
    }

    /**
     * Compare network tag with C-Gate network objects.
     */
    private int verifyNetwork(Network tnw, CBusBaseNetwork na, VerifyReport report)
    {
        // Counts mismatches for one network pair: interface address and type first, then
        // application numbers 0 through 254 and unit numbers 0 through 255, each looked up on both
        // sides by number.
        int errors = 0;

        Interface tif = tnw.getInterface();
        // A missing Interface counts one error but the applications and units are still checked.
        if (tif == null)
        {
            report.add(new VerifyMismatch(1, null, na.name, "Missing Interface entry in tag database"));
            errors++;
        }
        else
        {
            // Network parameters
            errors += compareField("InterfaceAddress", report, tnw.getAddress(), na.name, tif.getInterfaceAddress(), na.getAddress());
            errors += compareField("InterfaceType", report, tnw.getAddress(), na.name, tif.getInterfaceType(), na.getType());
        }

        Application tapps[] = tnw.getApplication();
        // For each application number the tag side is found by scanning all applications and
        // comparing the last address segment with the decimal number, e.g. address '56' or
        // '254/56' matches i = 56.
        for (int i = 0; i < 0xff; i++)
        {
            Application tapp = null;
            for (int j = 0; j < tapps.length; j++)
            {
                Application a = tapps[j];
                // An application with a null address never matches, because lastPathSegment then
                // returns null.
                String aad = a.getAddress();
                if ((Integer.toString(i)).equals(lastPathSegment(aad)))
                {
                    tapp = a;
                    break;
                }
            }
            CBusApplication na_app = na.getApplication(i, false);
            // Numbers absent on both sides are skipped; a one-sided entry counts one error and a
            // pair present on both sides is checked in depth.
            if (na_app != null || tapp != null)
            {
                if (na_app == null)
                {
                    report.add(new VerifyMismatch(2, tapp.getAddress(), null, "Application not defined in C-Gate"));
                    errors++;
                }
                else if (tapp == null)
                {
                    report.add(new VerifyMismatch(1, null, na_app.signature.getAddress(), "Application not defined in tag database"));
                    errors++;
                }
                else
                {
                    errors += verifyApplication(tapp, na_app, report);
                }
            }
        }

        // Tag units are hashed by the last segment of their address first, so each of the 256
        // numbers below costs one lookup instead of a scan.
        NameHashtable unithash = new NameHashtable();
        Unit[] tunits = tnw.getUnit();
        for (int i = 0; i < tunits.length; i++)
        {
            Unit tu = tunits[i];
            String uadr = tu.getAddress();
            unithash.put(lastPathSegment(uadr), tu);
        }
        // Unit numbers run 0 through 255 inclusive; getUnit(i) returning null means no live unit
        // at that number.
        for (int i = 0; i <= 0xff; i++)
        {
            Unit tu = (Unit)unithash.get(Integer.toString(i));
            CBusUnit cu = na.getUnit(i);
            if (tu != null || cu != null)
            {
                if (tu == null)
                {
                    report.add(new VerifyMismatch(1, null, cu.signature.getAddress(), "Unit not defined in tag database"));
                    errors++;
                }
                else if (cu == null)
                {
                    report.add(new VerifyMismatch(2, tu.getAddress(), null, "Unit not defined in C-Gate"));
                    errors++;
                }
                else
                {
                    errors += verifyUnit(tu, cu, report);
                }
            }
        }

        return errors;
    }

    private int verifyApplication(Application tapp, CBusApplication na_app, VerifyReport report)
    {
        // Same two-sided scheme as units: tag groups are hashed by number, group numbers 0 through
        // 254 are compared, and pairs present on both sides go to verifyGroup.
        int errors = 0;

        NameHashtable grouphash = new NameHashtable();
        Group[] tgroups = tapp.getGroup();
        for (int i = 0; i < tgroups.length; i++)
        {
            Group tg = tgroups[i];
            String gadr = tg.getAddress();
            grouphash.put(lastPathSegment(gadr), tg);
        }
        for (int i = 0; i < 0xff; i++)
        {
            Group tg = (Group)grouphash.get(Integer.toString(i));
            CBusGroup cg = na_app.getGroup(i);
            if (tg != null || cg != null)
            {
                if (tg == null)
                {
                    report.add(new VerifyMismatch(1, null, cg.signature.getAddress(), "Group not defined in tag database"));
                    errors++;
                }
                else if (cg == null)
                {
                    report.add(new VerifyMismatch(2, tg.getAddress(), null, "Group not defined in C-Gate"));
                    errors++;
                }
                else
                {
                    errors += verifyGroup(tg, cg, report);
                }
            }
        }

        return errors;
    }

    private int verifyGroup(Group tg, CBusGroup cg, VerifyReport report)
    {
        // Compares the area flag, and whether the live group is a CBusPhantomGroup against the tag
        // Phantom flag; the booleans become 'true' or 'false' strings so compareField can be
        // reused.
        int errors = 0;

        errors += compareField("Area", report, tg.getAddress(), cg.signature.getAddress(), new Boolean(tg.getArea()).toString(), new Boolean(cg.area).toString());
        errors += compareField("Phantom", report, tg.getAddress(), cg.signature.getAddress(), new Boolean(tg.getPhantom()).toString(), new Boolean(cg instanceof CBusPhantomGroup).toString());

        return errors;
    }

    private int verifyUnit(Unit tu, CBusUnit cu, VerifyReport report)
    {
        // Compares identity and firmware fields one by one; compareField skips any pair with a
        // null side, so an unset tag field never counts as a mismatch.
        int errors = 0;

        errors += compareField("FirmwareVersion", report, tu.getAddress(), cu.signature.getAddress(), tu.getFirmwareVersion(), cu.getVersionString());
        errors += compareField("FirmwareVersion2", report, tu.getAddress(), cu.signature.getAddress(), tu.getFirmwareVersion2(), cu.getFirmwareVersion2());
        errors += compareField("UnitType", report, tu.getAddress(), cu.signature.getAddress(), tu.getUnitType(), cu.getTypeName());
        errors += compareField("UnitName", report, tu.getAddress(), cu.signature.getAddress(), tu.getUnitName(), cu.getUserName());
        errors += compareField("CatalogNumber", report, tu.getAddress(), cu.signature.getAddress(), tu.getCatalogNumber(), cu.getCatalogNumber());
        errors += compareField("PatchVersion", report, tu.getAddress(), cu.signature.getAddress(), tu.getPatchVersion(), cu.getPatchVersion());
        // Only CBus2Unit devices carry a serial number, so other units are never compared on it.
        if (cu instanceof CBus2Unit)
        {
            errors += compareField("SerialNumber", report, tu.getAddress(), cu.signature.getAddress(), tu.getSerialNumber(), ((CBus2Unit)cu).getSerialNumber());
        }

        return errors;
    }

    /**
     * Returns 1 and reports the field when both values are present and differ, case-sensitively;
     * otherwise 0. For example tag '1.2' against live '1.3' gives 1, while tag null against live
     * '1.3' gives 0.
     */
    private static int compareField(String fieldName, VerifyReport report, String th, String ch, String tf, String cf)
    {
        if (tf == null || cf == null)
        {
            return 0;
        }
        if (!tf.equals(cf))
        {
            report.add(new VerifyMismatch(3, th, ch, "Field: " + fieldName + " does not match"));
            return 1;
        }
        return 0;
    }

    /**
     * Find the database entity for a specified address.
     * @param address Address of entry in tag database
     * @return Vector containing a tag database entry corresponding to the specified address
     * @throws TagAddressException
     */
    public final Vector<Object> findObjects(String address)
            throws TagAddressException
    {
        // Goes through scanPath, the wildcard-aware walk; owner and descriptor results are
        // collected into throwaway vectors and discarded.
        Vector<Object> resList = new Vector<Object>();
        scanPath(address, resList, new Vector<Object>(), new Vector<XMLClassDescriptor>(), new Vector<XMLClassDescriptor>());
        if (resList.isEmpty()) throw new TagAddressException("object not found for address");
        return resList;
    }

    /**
     * Same walk as findObjects, but returns PathResult records that carry each match's concrete
     * path, with one-based array positions such as 'Level[2]' where a wildcard expanded.
     */
    public final Vector<PathResult> findPathResults(String address)
            throws TagAddressException
    {
        Vector<Object> resList = new Vector<Object>();
        Vector<Object> ownerList = new Vector<Object>();
        Vector<XMLClassDescriptor> descList = new Vector<XMLClassDescriptor>();
        Vector<XMLClassDescriptor> ownerDescList = new Vector<XMLClassDescriptor>();
        Vector<PathResult> results = new Vector<PathResult>();
        // The owner and descriptor vectors are filled but only results is returned; the emptiness
        // check uses resList, which holds one entry per PathResult.
        resolvePathDetailed(address, resList, ownerList, descList, ownerDescList, results);
        if (resList.isEmpty()) throw new TagAddressException("object not found for address");
        return results;
    }

    /**
     * An empty vector, not null, comes back when nothing matches, because only findObjects throws
     * on an empty result; null is returned only when a TagAddressException escapes the walk.
     */
    final public Vector<Object> tryFindObjects(String address)
    {
        try
        {
            Vector<Object> resList = new Vector<Object>();
            scanPath(address, resList, new Vector<Object>(), new Vector<XMLClassDescriptor>(), new Vector<XMLClassDescriptor>());
            return resList;
        }
        catch(TagAddressException ex)
        {
            return null;
        }
    }

    public final void resolveObjects(String address, Vector<Object> resList, Vector<XMLClassDescriptor> descList)
            throws TagAddressException
    {
        // resList and descList are filled in parallel, so the descriptor at each position
        // describes the object at the same position.
        scanPath(address, resList, new Vector<Object>(), descList, new Vector<XMLClassDescriptor>());
        if (resList.isEmpty()) throw new TagAddressException("object not found for address");
    }

    public final void resolveObjectsDetailed(String address, Vector<Object> resList, Vector<Object> ownerList, Vector<XMLClassDescriptor> descList, Vector<XMLClassDescriptor> ownerDescList)
            throws TagAddressException
    {
        scanPath(address, resList, ownerList, descList, ownerDescList);
        if (resList.isEmpty()) throw new TagAddressException("object not found for address");
    }

    /**
     * Supplies a discarded PathResult vector so callers that need no paths share walkPath; the
     * declared TagAddressException is what walkPath rethrows unchecked.
     */
    private int scanPath(String address, Vector<Object> resList, Vector<Object> ownerList, Vector<XMLClassDescriptor> descList, Vector<XMLClassDescriptor> ownerDescList)
            throws TagAddressException
    {
        return resolvePathDetailed(address, resList, ownerList, descList, ownerDescList, new Vector<PathResult>());
    }

    /**
     * Resolve the address payload into one or more tag database objects.
     * @param query The Address to find. Wildcards allowed.
     * @param resList Result objects
     * @param ownerList Result parent objects
     * @param descList Descriptors for result objects (used for setting)
     * @param ownerDescList Descriptors for result parent objects
     * @param results Path result information
     * @return number of matches.
     */
    public final int resolvePathDetailed(String query, Vector<Object> resList, Vector<Object> ownerList, Vector<XMLClassDescriptor> descList, Vector<XMLClassDescriptor> ownerDescList, Vector<PathResult> results)
    {
        // Always takes the wildcard-aware walk; each match adds exactly one element to each of the
        // five output vectors, in the same order.
        return walkPath(query, resList, ownerList, descList, ownerDescList, results);
    }

    /**
     * Resolve an address without wildcard or field filter support.
     */
    private int resolvePathDirect(String address, Vector<Object> resList, Vector<Object> ownerList, Vector<XMLClassDescriptor> descList, Vector<XMLClassDescriptor> ownerDescList, Vector<PathResult> results)
    {
        // Resolves a fixed path without wildcards or filters: the indexes handle the leading
        // segments, then each remaining segment is read through a Castor field handler, and
        // 'Name[n]' picks the n-th element, counting from 1. A final array result is expanded into
        // one match per element.
        try
        {
            int matches = 0;
            Installation inst = installation;

            // Strips a leading '//project/' part, e.g. '//myproj/254/56' becomes '254/56'; plain
            // addresses pass through unchanged.
            String addr = normaliseAddress(address);
            if (addr == null)
            {
                throw new TagAddressException("Unexptected error when processing the input path.");
            }
            XMLClassDescriptor parentDescriptor = null;
            Object parentObject = null;

            // Remove trailing '/' characters from address
            while (addr.endsWith("/"))
            {
                // Trailing slashes would otherwise not change tokenising but would stay in the
                // PathResult address.
                addr = addr.substring(0, addr.length() - 1);
            }
            // Checked after normalisation, so a missing installation yields zero matches rather
            // than an exception.
            if (installation == null)
            {
                return 0;
            }

            // A failure to resolve the root descriptor is ignored here; the per-object resolve in
            // the loop turns any missing descriptor into a TagAddressException.
            try
            {
                getDescriptorResolver().resolve(inst.getClass().getName());
            }
            catch (ResolverException ex)
            {
            }

            StringTokenizer path = new StringTokenizer(addr, "/", false);
            Vector<Object> owners = new Vector<Object>();
            // resolveRootEntities consumes from path exactly the segments it resolved, so the loop
            // below continues at the first segment the indexes could not handle.
            Object[] entities = resolveRootEntities(path, addr, owners);
            Object object;
            if (entities != null && entities.length > 0)
            {
                // Only a tag name shared by several entities yields more than one root hit, and
                // such a set cannot be walked as a single path.
                if (entities.length > 1)
                {
                    throw new TagAddressException("Address is not unique");
                }
                object = entities[0];
                parentObject = owners.get(0);
            }
            else
            {
                object = inst;
                // Re-tokenised because resolveRootEntities may already have consumed a segment
                // even when it returned an empty array.
                path = new StringTokenizer(addr, "/", false);
            }

            do
            {
                // Stays -1 unless the segment carries '[n]'; only n greater than 0 applied to an
                // array value selects an element.
                int index = -1;
                if (parentObject != null)
                {
                    try
                    {
                        parentDescriptor = getDescriptorResolver().resolve(parentObject.getClass().getName());
                    }
                    catch (ResolverException ex)
                    {
                    }
                }
                XMLClassDescriptor objectDescriptor;
                try
                {
                    // Descriptors are resolved by class name on every step, so each model class on
                    // the path must have a Castor descriptor.
                    objectDescriptor = getDescriptorResolver().resolve(object.getClass().getName());
                }
                catch (ResolverException ex)
                {
                    objectDescriptor = null;
                }
                if (objectDescriptor == null)
                {
                    throw new TagAddressException("Path can not be scanned (descriptor error)");
                }

                String tok;
                try
                {
                    tok = path.nextToken();
                    // The walk already starts at the installation, so an 'Installation' segment is
                    // skipped; a path made only of 'Installation' ends in the catch below and
                    // returns the installation itself.
                    if (tok.equals("Installation"))
                    {
                        tok = path.nextToken();
                    }
                }
                catch (NoSuchElementException ex)
                {
                    // No more path elements: the current object is the result
                    resList.add(object);
                    // Reached on the first pass when the index lookup used every segment, e.g.
                    // '254/56' resolved straight to an application; later passes cannot get here
                    // because the loop condition checks for more tokens first.
                    ownerList.add(parentObject);
                    descList.add(objectDescriptor);
                    ownerDescList.add(parentDescriptor);
                    results.add(new PathResult(this, object, address));
                    return 1;
                }

                // A segment like 'Group[3]' is split into name 'Group' and index 3; the ']' must
                // be the last character, so 'Group[3]x' is rejected.
                int openBracket = tok.indexOf('[');
                if (openBracket >= 0)
                {
                    int closeBracket = tok.indexOf(']');
                    if (closeBracket < 0 || closeBracket != tok.length() - 1)
                    {
                        throw new TagAddressException("Bad index in address part " + tok);
                    }
                    try
                    {
                        index = Integer.parseInt(tok.substring(openBracket + 1, closeBracket));
                        tok = tok.substring(0, openBracket);
                    }
                    catch (Exception ex)
                    {
                        throw new TagAddressException("Bad index in address part " + tok);
                    }
                }

                // The segment must equal a Castor XML field name of the current object's class,
                // e.g. 'Network' under Project.
                XMLFieldDescriptor fieldDescriptor = objectDescriptor.getFieldDescriptor(tok, null, null);
                if (fieldDescriptor == null)
                {
                    throw new TagAddressException("Element " + tok + " not found.");
                }
                parentObject = object;
                // The parent is remembered before stepping, so the final match records the object
                // the last field was read from.
                object = fieldDescriptor.getHandler().getValue(object);
                // An index of 0 or none leaves the whole array in place; 'Network[1]' picks
                // element 0 because path indexes count from 1.
                if (index > 0 && object.getClass().isArray())
                {
                    try
                    {
                        object = Array.get(object, index - 1);
                    }
                    catch (Exception ex)
                    {
                        throw new TagAddressException("Index out of range in address part " + tok);
                    }
                }
            }
            while (path.hasMoreTokens());

            if (object == null)
            {
                throw new TagAddressException("Object is null");
            }

            // An array result yields one match per element, and each PathResult address is
            // suffixed with the zero-based position, e.g. address plus '[0]' for the first
            // element.
            if (object.getClass().isArray())
            {
                for (int i = 0; i < Array.getLength(object); i++)
                {
                    resList.add(Array.get(object, i));
                    ownerList.add(parentObject);
                    XMLClassDescriptor objectDescriptor = descriptorFor(object.getClass());
                    XMLClassDescriptor ownerDescriptor = descriptorFor(parentObject.getClass());
                    descList.add(objectDescriptor);
                    ownerDescList.add(ownerDescriptor);
                    results.add(new PathResult(this, Array.get(object, i), address + "[" + i + "]"));
                    matches++;
                }
            }
            else
            {
                resList.add(object);
                ownerList.add(parentObject);
                XMLClassDescriptor objectDescriptor = descriptorFor(object.getClass());
                XMLClassDescriptor ownerDescriptor = descriptorFor(parentObject.getClass());
                descList.add(objectDescriptor);
                ownerDescList.add(ownerDescriptor);
                results.add(new PathResult(this, object, address));
                matches = 1;
            }
            return matches;
        }
        catch (Throwable t)
        {
            // Checked exceptions such as TagAddressException leave through sneakyThrow, so this
            // method need not declare them.
            throw sneakyThrow(t);
        }
    }

    /**
     * Wildcard-aware resolver: the indexes resolve the leading segments, then walkQuery walks the
     * rest and branches over arrays; each PathMatch becomes one entry in each of the five output
     * vectors.
     */
    private int walkPath(String address, Vector<Object> resList, Vector<Object> ownerList, Vector<XMLClassDescriptor> descList, Vector<XMLClassDescriptor> ownerDescList, Vector<PathResult> results)
    {
        int matches = 0;

        try
        {
            Installation inst = installation;

            // Strips a '//project/' prefix; null input is reported as a TagAddressException that
            // leaves unchecked.
            String addr = normaliseAddress(address);
            if (addr == null)
            {
                throw new TagAddressException("Unexpected error when processing the input path.");
            }

            // Remove trailing '/' characters from address
            while (addr != null && addr.endsWith("/"))
            {
                addr = addr.substring(0, addr.length() - 1);
            }

            // Resolving the installation's descriptor early also creates the resolver; a
            // ResolverException is ignored here and shows up later as a descriptor error in
            // walkQuery.
            try
            {
                XMLClassDescriptorResolver resv = getDescriptorResolver();
                resv.resolve(inst.getClass().getName());
            }
            catch (ResolverException ex)
            {
            }

            // Find the first token
            Object parentObject = null;
            Object object = inst;
            StringTokenizer path = new StringTokenizer(addr, "/", false);
            Vector<Object> owners = new Vector<Object>();

            // owners receives the parent of each returned entity, in the same order as the
            // entities.
            Object[] entities = resolveRootEntities(path, addr, owners);

            if (entities != null && entities.length > 0)
            {
                if (entities.length > 1)
                {
                    throw new TagAddressException("Address is not unique");
                }

                // The walk starts below the index hit, with the hit's indexed parent as its
                // parent.
                object = entities[0];
                parentObject = owners.get(0);
            }
            else
            {
                // Re-tokenised so the whole address is walked from the installation, undoing any
                // segment the root lookup consumed without a usable result.
                path = new StringTokenizer(addr, "/", false);
            }

            // remaining is the unresolved tail and basePath the resolved head. For
            // '254/56/12/Level', where the indexes resolve '254/56/12' to a group but find no
            // level named 'Level', remaining is 'Level' and basePath is '254/56/12/'.
            String remaining = TokenJoiner.joinTokens(path, "/");
            String basePath = addr;
            if (!remaining.isEmpty())
            {
                basePath = basePath.substring(0, basePath.indexOf(remaining));
            }

            // basePath becomes the prefix of every match path, so results read like the input
            // address with array positions added.
            PathQuery initialQuery = new PathQuery(this);
            initialQuery.path = basePath;
            initialQuery.remaining = remaining;
            initialQuery.object = object;
            initialQuery.parent = parentObject;

            Vector<PathMatch> matchList = new Vector<PathMatch>();
            // Because matchList starts empty, the count returned equals the number of matches it
            // ends up holding.
            matches = walkQuery(initialQuery, matchList);
            for (PathMatch match : matchList)
            {
                resList.add(match.object);
                ownerList.add(match.parent);
                descList.add(match.descriptor);
                ownerDescList.add(match.parentDescriptor);
                results.add(new PathResult(this, match.object, match.path));
            }
        }
        catch (Throwable t)
        {
            throw sneakyThrow(t);
        }
        return matches;
    }

    private int walkQuery(PathQuery query, Vector<PathMatch> results)
            throws TagAddressException
    {
        // Each pass consumes one segment of query.remaining from query.object. A plain field step
        // replaces query and loops, while an array without a numeric index recurses once per
        // element with the rest of the path, all branches adding to the shared results. Branching
        // returns results.size(), the running total, not the count of this branch alone.
        while (true)
        {
            // A null array element or start object ends this branch with no match rather than an
            // error.
            if (query.object == null)
            {
                return 0;
            }

            // Logged on each pass, so deep wildcard queries produce one debug line per visited
            // object.
            SysEvent.debug("PROCESSING INPUT: " + query.toString());

            Object parentObject = query.parent;
            Object currentObject = query.object;

            // Holds the descriptor of the parent, which is null when the walk starts at the root.
            XMLClassDescriptor currentObjectDescriptor = parentObject == null ? null : descriptorFor(parentObject.getClass());
            XMLClassDescriptor objectDescriptor = descriptorFor(currentObject.getClass());
            if (objectDescriptor == null)
            {
                throw new TagAddressException("Path can not be scanned (descriptor error)");
            }

            StringTokenizer path = new StringTokenizer(query.remaining, "/", false);
            String xmlIndex = null;
            
            // Filter set by a 'field=value' index on the parent array: the element is kept only if
            // some field whose XML name equals filterField, ignoring case, has that value,
            // ignoring case. A null field value matches only a filter with nothing after '='.
            if (query.filterField != null && query.filterValue != null)
            {
                boolean matchFound = false;
                FieldDescriptor[] fieldDescriptors = objectDescriptor.getFields();
                for (int i = 0; i < fieldDescriptors.length; i++)
                {
                    XMLFieldDescriptor xfd = (XMLFieldDescriptor)fieldDescriptors[i];
                    if (xfd.getXMLName().equalsIgnoreCase(query.filterField))
                    {
                        FieldHandler fh = xfd.getHandler();
                        String value = (String)fh.getValue(query.object);
                        if ((value != null && value.equalsIgnoreCase(query.filterValue)) ||
                           (value == null && query.filterValue.isEmpty()))
                        {
                            matchFound = true;
                        }
                    }
                }
                
                if (!matchFound)
                {
                    return 0;
                }
            }

            // No segments left, e.g. remaining was '/': the current object itself is the match,
            // recorded under query.path.
            if (!path.hasMoreTokens())
            {
                PathMatch match = new PathMatch(this);
                match.object = query.object;
                match.parent = parentObject;
                match.descriptor = objectDescriptor;
                match.parentDescriptor = currentObjectDescriptor;
                match.path = query.path;
                results.add(match);
                SysEvent.debug("FOUND RESULT: " + match.toString());
                return 1;
            }
            else
            {
                // Try next path element
                String tok = path.nextToken();
                // 'Installation' is a no-op segment; when it comes last, the current object is
                // returned even if the walk has already left the installation, e.g.
                // '254/Installation' gives the network.
                if (tok.equals("Installation"))
                {
                    if (!path.hasMoreTokens())
                    {
                        PathMatch match = new PathMatch(this);
                        match.object = query.object;
                        match.parent = parentObject;
                        match.descriptor = objectDescriptor;
                        match.parentDescriptor = currentObjectDescriptor;
                        match.path = query.path;
                        results.add(match);
                        SysEvent.debug("FOUND RESULT: " + match.toString());
                        return 1;
                    }
                    else
                    {
                        tok = path.nextToken();
                    }
                }

                // The bracket content is kept as text because it may be a number, '*' or
                // 'field=value', each handled differently below.
                int openBracket = tok.indexOf('[');
                if (openBracket >= 0)
                {
                    int closeBracket = tok.indexOf(']');
                    if (closeBracket < 0 || closeBracket != tok.length() - 1)
                    {
                        throw new TagAddressException("Bad index in address part " + tok);
                    }
                    else
                    {
                        try
                        {
                            xmlIndex = tok.substring(openBracket + 1, closeBracket);
                            tok = tok.substring(0, openBracket);
                        }
                        catch (Exception ex)
                        {
                            throw new TagAddressException("Bad index in address part " + tok);
                        }
                    }
                }

                // The tail is rejoined without a leading slash, and basePath gains '/' only when
                // it is non-empty and does not already end in one, so '254/56/12/' plus 'Level'
                // becomes '254/56/12/Level' and an empty base gives just 'Level'.
                String remaining = TokenJoiner.joinTokens(path, "/");
                String basePath = query.path;
                if (basePath == null || basePath.isEmpty() || basePath.endsWith("/"))
                {
                }
                else
                {
                    basePath = basePath + "/";
                }
                basePath = basePath + tok;

                // Use the descriptor to obtain the field value
                XMLFieldDescriptor fieldDescriptor = objectDescriptor.getFieldDescriptor(tok, null, null);
                // A segment that is not a field of the current object's class stops the whole walk
                // with an exception, not just this branch.
                if (fieldDescriptor == null)
                {
                    throw new TagAddressException("Element " + tok + " not found.");
                }
                FieldHandler fh = fieldDescriptor.getHandler();

                // Unlike a null array element, a null field value is an error here rather than an
                // empty result.
                Object resultObject = fh.getValue(query.object);
                if (resultObject == null)
                {
                    throw new TagAddressException("Object is null");
                }

                Class objClass = resultObject.getClass();
                if (objClass.isArray())
                {
                    // No index and '*' behave alike: every element is walked with the rest of the
                    // path and its path gets the one-based position, e.g. 'Level[1]', 'Level[2]'.
                    if (xmlIndex == null || xmlIndex.isEmpty())
                    {
                        for (int i = 0; i < Array.getLength(resultObject); i++)
                        {
                            PathQuery sub = new PathQuery(this);
                            sub.object = Array.get(resultObject, i);
                            sub.parent = query.object;
                            sub.path = String.format("%s[%s]", basePath, i + 1);
                            // The leading '/' is ignored by the tokenizer; with an empty tail it
                            // becomes '/', which has no tokens, so the element itself is matched.
                            sub.remaining = String.format("/%s", remaining);
                            walkQuery(sub, results);
                        }
                        return results.size();
                    }
                    else if (xmlIndex.equals("*"))
                    {
                        for (int i = 0; i < Array.getLength(resultObject); i++)
                        {
                            PathQuery sub = new PathQuery(this);
                            sub.object = Array.get(resultObject, i);
                            sub.parent = query.object;
                            sub.path = String.format("%s[%s]", basePath, i + 1);
                            sub.remaining = String.format("/%s", remaining);
                            walkQuery(sub, results);
                        }
                        return results.size();
                    }
                    else
                    {
                        try
                        {
                            // A numeric index picks one element, counting from 1, and the walk
                            // continues on it without branching; 'Level[0]' asks for element -1
                            // and is reported as out of range.
                            int xmlIndexAsInt = Integer.parseInt(xmlIndex);
                            try
                            {
                                resultObject = Array.get(resultObject, xmlIndexAsInt - 1);
                                basePath += "[" + xmlIndexAsInt + "]";
                            }
                            catch (Exception ex)
                            {
                                throw new TagAddressException("Index out of range in address part " + tok);
                            }
                        }
                        catch (NumberFormatException ex)
                        {
                            // A non-numeric index must be 'field=value', split at the first '=' so
                            // the value may itself contain '='; every element is walked with that
                            // filter, which walkQuery tests on entry before following the tail.
                            int eqSign = xmlIndex.indexOf('=');
                            if (eqSign >= 0)
                            {
                                String field = xmlIndex.substring(0, eqSign);
                                String value = xmlIndex.substring(eqSign + 1, xmlIndex.length());
                                
                                for (int i = 0; i < Array.getLength(resultObject); i++)
                                {
                                    PathQuery sub = new PathQuery(this);
                                    sub.object = Array.get(resultObject, i);
                                    sub.parent = query.object;
                                    sub.path = String.format("%s[%s]", basePath, i + 1);
                                    sub.remaining = String.format("/%s", remaining);
                                    sub.filterField = field;
                                    sub.filterValue = value;
                                    walkQuery(sub, results);
                                }
                                
                                return results.size();
                            }
                            else
                            {
                                // Anything else, e.g. 'Level[abc]', is rejected.
                                throw new TagAddressException("Bad index in address part " + tok);
                            }
                        }
                    }
                }

                // Last segment on a non-array value or on a single indexed element: record it
                // directly, with the object the field was read from as its parent.
                if (remaining == null || remaining.isEmpty())
                {
                    PathMatch match = new PathMatch(this);
                    match.object = resultObject;
                    match.parent = query.object;
                    match.descriptor = descriptorFor(resultObject.getClass());
                    match.parentDescriptor = objectDescriptor;
                    match.path = basePath;
                    
                    results.add(match);
                    SysEvent.debug("FOUND RESULT: " + match.toString());
                    return 1;
                }

                // Otherwise the walk continues from the child in the same loop instead of
                // recursing, so long plain paths add no stack depth.
                PathQuery next = new PathQuery(this);
                next.object = resultObject;
                next.parent = query.object;
                next.path = basePath;
                next.remaining = String.format("/%s", remaining);
                query = next;
            }
        }
    }

    private XMLClassDescriptor descriptorFor(Class<? extends Object> objClass)
    {
        // Returns null instead of throwing when Castor cannot resolve the class; callers decide
        // whether that is an error.
        XMLClassDescriptor descriptor = null;
        try
        {
            XMLClassDescriptorResolver resv = getDescriptorResolver();
            descriptor = resv.resolve(objClass.getName());
        }
        catch (ResolverException ex)
        {
            descriptor = null;
        }
        return descriptor;
    }

    /**
     * Keeps only the IndexEntry objects among what TagNameIndex.findByPrefix returns for prefix;
     * anything else in that list is skipped rather than cast.
     */
    public final ArrayList<IndexEntry> getIndexEntries(String prefix)
    {
        ArrayList<IndexEntry> rlist = new ArrayList<IndexEntry>();
        ArrayList<?> tlist = tagNameIndex.findByPrefix(prefix);
        for (int i = 0; i < tlist.size(); i++)
        {
            Object obj = tlist.get(i);
            if (obj instanceof IndexEntry)
            {
                rlist.add((IndexEntry)obj);
            }
        }
        return rlist;
    }

    /**
     * Look up a tag database entry by address, and add it to the passed in vector.
     * @param address The address of the tag database entry
     * @param resultList Tag database entry corresponding to the specified address will be added to this vector.
     * @return 1 for success, 0 for failure
     */
    public final int findByAddress(String address, Vector<Object> resultList)
    {
        // Exact lookup after normalisation, adding at most one item, so the result is 0 or 1.
        // Levels are only in the tag-name and OID indexes, so a level's address finds nothing
        // here.
        Object entry = addressIndex.get(normaliseAddress(address));
        if (entry == null)
        {
            return 0;
        }
        resultList.add(((IndexEntry)entry).item);
        return 1;
    }

    private int collectByTagName(String tagName, Vector<Object> resultList)
    {
        // Every item sharing the tag name is added and the count returned; the name is normalised
        // like an address first, so a '//project/' prefix is stripped.
        Object[] entries = tagNameIndex.find(normaliseAddress(tagName));
        if (entries == null)
        {
            return 0;
        }
        int n = entries.length;
        for (int i = 0; i < n; i++)
        {
            IndexEntry ie = (IndexEntry)entries[i];
            resultList.add(ie.item);
        }
        return n;
    }

    /**
     * Look up the tag address for a specified OID.
     * @param oid
     * @return the tag address for a specified OID, or null if none could be found.
     */
    private String getAddressForOid(String oid)
    {
        // The stored address is the key given when the item was indexed, which is null for items
        // indexed without one, such as Display, Property or Location entries.
        String result = null;
        IndexEntry ie = oidIndex.getEntry(oid);
        if (ie != null)
        {
            result = ie.address;
        }
        return result;
    }

    /**
     * Look up tag database entries using a specified address payload.
     * @param addressPayload
     * @return String array of addresses corresponding to the specified address payload, or null if none could be found.
     */
    public final String[] getTagAddresses(String addressPayload)
    {
        // Normalised first, so '//proj/!oid' style input is handled like '!oid'.
        String ap = normaliseAddress(addressPayload);
        if (ap == null) return null;

        // If prefixed with "!", then we are searching by OID.
        // Remove the exclamation mark and find the specified OID address in the OID index.
        boolean oidSearch = ap.length() > 1 && ap.startsWith("!");
        if (oidSearch)
        {
            try
            {
                ap = ap.substring(1);
            }
            catch (NumberFormatException ex)
            {
                return null;
            }
            String[] results = new String[1];
            results[0] = getAddressForOid(ap);
            // An unknown OID falls through to a tag-name lookup of the text after '!', whatever
            // tagNamePrefix is set to.
            if (results[0] != null)
            {
                return results;
            }
        }
        // With tagNamePrefix on, a plain name is not searched at all; only '!'-prefixed input
        // reaches the tag-name index.
        if (oidSearch == false && tagNamePrefix == true)
        {
            return null;
        }

        // get a list of matching addresses
        Object[] entries = tagNameIndex.find(normaliseAddress(ap));

        Vector<String> addresses = new Vector<String>();
        if (entries == null)
        {
            return null;
        }
        for (int i = 0; i < entries.length; i++)
        {
            IndexEntry ie = (IndexEntry)entries[i];
            addresses.add(ie.address);
        }

        if (addresses.size() <= 0)
        {
            return null;
        }

        // One address per index entry, in index order, so several items sharing a tag name give
        // several addresses.
        String[] results = new String[addresses.size()];
        for (int i = 0; i < addresses.size(); i++)
        {
            results[i] = addresses.get(i);
        }
        return results;
    }

    /**
     * Returns the tag name of the item indexed at the normalised address, or null when the address
     * is null, not indexed, or points at an item that carries no tag name.
     */
    public final String getTagNameForAddress(String address)
    {
        if (address == null)
        {
            return null;
        }
        String addr = normaliseAddress(address);
        Object obj = addressIndex.get(addr);
        if (obj instanceof IndexEntry)
        {
            IndexEntry ie = (IndexEntry)obj;
            Object ieObj = ie.item;
            if (ieObj instanceof TaggedCBusEntityType)
            {
                TaggedCBusEntityType tce = (TaggedCBusEntityType)ieObj;
                return tce.getTagName();
            }
        }
        return null;
    }

    /**
     * Same lookup as getTagNameForAddress but returns the item's OID; only items in the address
     * index can be found, so levels always give null.
     */
    public final String getOidForAddress(String address)
    {
        if (address == null)
        {
            return null;
        }
        String addr = normaliseAddress(address);
        Object obj = addressIndex.get(addr);
        if (obj instanceof IndexEntry)
        {
            IndexEntry ie = (IndexEntry)obj;
            Object ieObj = ie.item;
            if (ieObj instanceof TaggedCBusEntityType)
            {
                TaggedCBusEntityType tce = (TaggedCBusEntityType)ieObj;
                return tce.getOID();
            }
        }
        return null;
    }

    /**
     * Remove installation address prefixes from addresses.
     * @param addr
     * @return normalised address
     */
    static String normaliseAddress(String addr)
    {
        // Examples: '//proj/254/56' gives '254/56', '//proj' gives the empty string, '//x' is
        // returned unchanged because the length must exceed 3, and '///254' is also unchanged
        // because the next slash sits at position 2.
        if (addr == null)
        {
            return null;
        }

        // Handle special case for installation level addresses
        if (addr.startsWith("//") && addr.length() > 3)
        {
            // If address starts with //, then jump to next slash and treat as root network level
            int addressOffset = addr.indexOf("/", 2);
            if (addressOffset > 2)
            {
                return addr.substring(addressOffset + 1, addr.length());
            }
            else if (addressOffset == -1)
            {
                return "";
            }
        }
        return addr;
    }

    /**
     * Resolves as many leading segments as the indexes allow and consumes exactly that many tokens
     * from originalPath, so the caller continues from there. Handles '!oid', tag names, 'network',
     * 'network/app/group-or-netvar-or-device[/level-or-channel]' and
     * 'network/p/unit[/input-or-output]', with 'p' also allowed before the network; returns null
     * when even the first segment fails.
     */
    private Object[] resolveRootEntities(StringTokenizer originalPath, String address, Vector<Object> owners)
    {
        // A private tokenizer lets the lookups read ahead; originalPath is advanced only once the
        // outcome and pathLength are known.
        StringTokenizer path = new StringTokenizer(address, "/", false);
        int pathLength = 0;
        
        // Find the first token
        if (!path.hasMoreTokens())
        {
            return null;
        }
        String firstToken;
        try
        {
            firstToken = path.nextToken();
            pathLength++;
        }
        catch (NoSuchElementException e)
        {
            return null;
        }

        // address could be !oid. If so, look up in OID index
        boolean oidSearch = firstToken.length() > 1 && firstToken.startsWith("!");
        // The '!' is stripped, and the rest is looked up as an OID.
        if (oidSearch)
        {
            try
            {
                firstToken = firstToken.substring(1);
            }
            catch (NumberFormatException ex)
            {
                return null;
            }
            // An OID hit resolves only the first segment, so '!' plus an OID followed by '/Level'
            // continues with 'Level' from the found item; its parent comes from the OID index
            // entry.
            IndexEntry ie = oidIndex.getEntry(firstToken);
            if (ie != null)
            {
                // With a length of 0 the loop runs once, consuming exactly the '!oid' token.
                int oidPathLength = 0; // !oid eats just one token
                Object oidor[] = new Object[1];
                oidor[0] = ie.item;
                owners.add(ie.parent);
                for (int i = 0; i <= oidPathLength; i++)
                {
                    originalPath.nextToken(); // discard oidPathLength+1 number of tokens
                }
                return oidor;
            }
        }

        // Tag names are searched for any '!' token whose OID was not found, and for plain tokens
        // only when tagNamePrefix is off.
        if (oidSearch == false && this.tagNamePrefix == true)
        {
            // Not allowing tag name searches unless the address starts with "!"
        }
        else
        {
            // get a list of matching addresses
            Object[] entries = tagNameIndex.find(firstToken);
            // A tag-name hit consumes one token and may return several entities, which the callers
            // reject as not unique; owners gets each entry's parent in the same order.
            if (entries != null)
            {
                int oidPathLength = 0; // Tag name eats just one token
                for (int i = 0; i <= oidPathLength; i++)
                {
                    originalPath.nextToken(); // discard oidPathLength+1 number of tokens
                }

                Object tn[] = new Object[entries.length];
                for (int i = 0; i < entries.length; i++)
                {
                    IndexEntry ie = (IndexEntry)entries[i];
                    tn[i] = ie.item;
                    owners.add(ie.parent);
                }
                return tn;
            }
        }

        boolean projectSearch = false;
        // A leading 'p', in either case, switches the lookups below to units and their inputs and
        // outputs.
        if (firstToken.equalsIgnoreCase("p"))
        {
            // Look for search by project path
            // /p/NETWORK/UNIT - find unit in network on project
            // /p/NETWORK/APPLICATION/GROUP - find group in application in network
            // /p/NETWORK/APPLICATION/DEVICE/CHANNEL - find channel in device in application in network
            projectSearch = true;
            
            if (!path.hasMoreTokens())
            {
                return null;
            }
            
            firstToken = path.nextToken();
            pathLength++;
        }
        
        // Networks are looked up by exact address key, so a '$' hex form is not converted here,
        // unlike the child lookups below.
        IndexEntry ie = addressIndex.getEntry(firstToken);
        if (ie == null)
        {
            return null;
        }

        Object rootObject = ie.item;
        // Only a Network may start an index path; e.g. 'project' finds the Project in the address
        // index but is rejected here, leaving the full field walk to handle it.
        if (!(rootObject instanceof Network))
        {
            return null;
        }
        Network network = (Network)rootObject;

        // Just the network: consume pathLength tokens, i.e. one, or two when a leading 'p' was
        // used.
        if (!path.hasMoreTokens())
        {
            // Add to result
            for (int i = 0; i < pathLength; i++)
            {
                originalPath.nextToken();
            }
            Object[] networkListObject = new Object[1];
            networkListObject[0] = network;
            owners.add(ie.parent);
            return networkListObject;
        }
        
        firstToken = path.nextToken();
        pathLength++;
        // The 'p' marker may instead follow the network, as in '254/p/12', which is the form
        // rebuildIndexes uses for unit keys.
        if (firstToken.equalsIgnoreCase("p"))
        {
            projectSearch = true;
            
            if (!path.hasMoreTokens())
            {
                return null;
            }
            
            firstToken = path.nextToken();
            pathLength++;
        }
        
        // With 'p' the next segment is a unit number, otherwise an application number; both accept
        // '$' hex, so '$38' matches '56'.
        Object resultCandidate = projectSearch
                ? (Object)findUnit(network, firstToken)
                : (Object)findApplication(network, firstToken);
        
        // Unknown child: consume all but the unresolved segment, e.g. for '254/p/99' with no unit
        // 99, '254' and 'p' are consumed and '99' is left for the field walk from the network.
        if (resultCandidate == null)
        {
            // We found a network, but that is all.
            for (int i = 0; i < pathLength - 1; i++)
            {
                originalPath.nextToken();
            }
            Object[] networkListObject = new Object[1];
            networkListObject[0] = network;
            owners.add(ie.parent);
            return networkListObject;
        }
        
        // Network plus application or unit and nothing more: every segment used is consumed.
        if (!path.hasMoreTokens())
        {
            // We found a network and an application or unit, but that is all.
            for (int i = 0; i < pathLength; i++)
            {
                originalPath.nextToken();
            }
            Object[] networkListObject = new Object[1];
            if (projectSearch)
                networkListObject[0] = (Unit)resultCandidate;
            else
                networkListObject[0] = (Application)resultCandidate;
            owners.add(network);
            return networkListObject;
        }
              
        firstToken = path.nextToken();
        pathLength++;
        Object returnObject = null;

        // Under a unit the segment is an input or output number; an input wins when both share the
        // number.
        if (projectSearch)
        {
            // Search for inputs and outputs in units
            Unit unit = (Unit)resultCandidate;
            returnObject = findUnitChild(unit, firstToken);
        }
        else
        {
            // Search for groups, net vars and devices in applications
            Application app = (Application)resultCandidate;
            // Lookup order is group, then net var, then device, so a group hides a net var or
            // device with the same number.
            Object group = findGroup(app, firstToken);
            if (group != null)
            {
                returnObject = group;
            }
            else
            {
                Object netVar = findNetVar(app, firstToken);
                if (netVar != null)
                {
                    returnObject = netVar;
                }
                else
                {
                    returnObject = (Object)findDevice(app, firstToken);
                }
            }
        }

        // Nothing under the candidate matched: back off one so the unknown segment is left for the
        // field walk from the application or unit.
        if (returnObject == null)
        {
            pathLength--; // Back track one level
            for (int i = 0; i < pathLength; i++)
            {
                originalPath.nextToken();
            }
            Object[] networkListObject = new Object[1];
            if (projectSearch)
                networkListObject[0] = (Unit)resultCandidate;
            else
                networkListObject[0] = (Application)resultCandidate;
            owners.add(resultCandidate);
            return networkListObject;
        }
        
        // Only a Device takes a further indexed segment, a channel; a missing channel leaves the
        // device as the result with the segment unconsumed and the application as owner.
        if (returnObject instanceof Device && path.hasMoreTokens())
        {
            // Search for channels in devices
            firstToken = path.nextToken();
            pathLength++;

            Device device = (Device)returnObject;
            Channel channel = findChannel(device, firstToken);
            if (channel != null)
            {
                Object[] networkListObject = new Object[1];
                networkListObject[0] = channel;
                for (int i = 0; i < pathLength; i++)
                {
                    originalPath.nextToken();
                }
                owners.add(returnObject);
                return networkListObject;
            }
            else
            {
                pathLength--;
                Object[] networkListObject = new Object[1];
                networkListObject[0] = returnObject;
                for (int i = 0; i < pathLength; i++)
                {
                    originalPath.nextToken();
                }
                owners.add(resultCandidate);
                return networkListObject;
            }
        }
        
        // Only the application branch reaches this point with a Group, NetVar or Device. A further
        // token is looked up as a level of a Group or NetVar.
        if (projectSearch == false)
        {
            // Search for levels in groups
            Level level = null;

            // A group or net var may be followed by a level number; on a level miss, or for a
            // device with no further segment, the group, net var or device itself is returned.
            if (path.hasMoreTokens())
            {
                firstToken = path.nextToken();
                pathLength++;
                
                if (returnObject instanceof Group)
                {
                    level = findLevel((Group)returnObject, firstToken); // this can get set to null
                }
                else if (returnObject instanceof NetVar)
                {
                    level = findNetVarLevel((NetVar)returnObject, firstToken);
                }
                if (level == null)
                {
                    // back track to the group
                    pathLength--;
                }
            }

            if (level == null)
            {
                // Return this match as the result
                for (int i = 0; i < pathLength; i++)
                {
                    originalPath.nextToken();
                }
                Object[] networkListObject = new Object[1];
                networkListObject[0] = returnObject;
                owners.add(resultCandidate);
                return networkListObject;
            }
            else
            {
                Object[] networkListObject = new Object[1];
                networkListObject[0] = level;
                for (int i = 0; i < pathLength; i++)
                {
                    originalPath.nextToken();
                }
                owners.add(returnObject);
                return networkListObject;
            }
        }
        
        // Return this match as the result
        for (int i = 0; i < pathLength; i++)
        {
            originalPath.nextToken();
        }
        // Reached only for unit paths with a matched input or output; any later segment is left
        // for the field walk, with the unit as owner.
        Object[] networkListObject = new Object[1];
        networkListObject[0] = returnObject;
        owners.add(resultCandidate);
        return networkListObject;
    }
    
    /**
     * Matches the unit whose last address segment is the decimal number, e.g. 12 matches '12' or
     * '254/p/12'.
     */
    public final Unit getUnitAt(Network net, int unitId)
    {
        String address = String.valueOf(unitId);
        return findUnit(net, address);  
    }

    /**
     * Returns the first unit whose last address segment equals address, accepting '$' hex; being
     * public and not final, a subclass may replace it.
     */
    public Unit findUnit(Network net, String address)
    {
        int i = indexOfUnit(net, address);
        if (i < 0)
        {
            return null;
        }
        return net.getUnit(i);
    }

    /**
     * A '$' prefix means hex, so '$0C' is compared as '12'; '$' alone or with bad digits throws
     * NumberFormatException to the caller.
     */
    private int indexOfUnit(Network net, String address)
    {
        // Find specified child
        if (address.startsWith("$"))
        {
            int hexDigitCount = address.length() - 1;
            Integer h = Integer.valueOf(address.substring(1, hexDigitCount + 1), 16);
            address = h.toString(); // convert from hex to dec
        }

        Unit[] units = net.getUnit();
        for (int i = 0; i < units.length; i++)
        {
            Unit unit = units[i];
            // Compared on the last segment of each unit address, so units stored as '12' and as
            // '254/p/12' both match '12'; the first match wins.
            if (address.equals(lastPathSegment(unit.getAddress())))
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * Matches on the last address segment only, with no '$' hex conversion; address must not be
     * null.
     */
    static Network findNetwork(Project project, String address)
    {
        Network[] networks = project.getNetwork();
        for (int i = 0; i < networks.length; i++)
        {
            if (address.equals(lastPathSegment(networks[i].getAddress())))
            {
                return networks[i];
            }
        }
        return null;
    }

    /**
     * Returns null when no application's last address segment equals the given number; '$' hex is
     * accepted.
     */
    static Application findApplication(Network net, String address)
    {
        int i = indexOfApplication(net, address);
        if (i < 0)
            return null;
        return net.getApplication(i);
    }
    
    /**
     * Same '$' hex conversion and last-segment comparison as indexOfUnit, over the network's
     * applications.
     */
    private static int indexOfApplication(Network net, String address)
    {
        // Find specified child
        if (address.startsWith("$"))
        {
            int hexDigitCount = address.length() - 1;
            Integer h = Integer.valueOf(address.substring(1, hexDigitCount + 1), 16);
            address = h.toString(); // convert from hex to dec
        }

        Application[] apps = net.getApplication();
        for (int i = 0; i < apps.length; i++)
        {
            Application app = apps[i];
            if (address.equals(lastPathSegment(app.getAddress())))
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * Same group, net var, device order as resolveRootEntities, so a group hides a net var or
     * device with the same number.
     */
    private Object findApplicationChild(Application app, String address)
    {
        // Find specified child
        Group group = findGroup(app, address);
        if (group != null)
        {
            return (Object)group;
        }

        NetVar netVar = findNetVar(app, address);
        if (netVar != null)
        {
            return (Object)netVar;
        }
        return (Object)findDevice(app, address);
    }

    /**
     * Package-visible static lookup of a group by number, '$' hex accepted; null when absent.
     */
    static Group findGroup(Application app, String address)
    {
        int i = indexOfGroup(app, address);
        if (i < 0)
        {
            return null;
        }
        return app.getGroup(i);
    }

    /**
     * Also used by the merge code to tell whether a live group already has a tag Group, before
     * adding one.
     */
    static int indexOfGroup(Application app, String address)
    {
        // Find specified child
        if (address.startsWith("$"))
        {
            int hexDigitCount = address.length() - 1;
            Integer h = Integer.valueOf(address.substring(1, hexDigitCount + 1), 16);
            address = h.toString(); // convert from hex to dec
        }

        Group[] groups = app.getGroup();
        for (int i = 0; i < groups.length; i++)
        {
            Group group = groups[i];
            if (address.equals(lastPathSegment(group.getAddress())))
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the first level of the group whose last address segment matches, or null.
     */
    private Level findLevel(Group group, String address)
    {
        int i = indexOfLevel(group, address);
        if (i < 0)
        {
            return null;
        }
        return group.getLevel(i);
    }

    /**
     * Same '$' hex and last-segment rule as the other index lookups, over the group's levels.
     */
    private int indexOfLevel(Group group, String address)
    {
        // Find specified child
        if (address.startsWith("$"))
        {
            int hexDigitCount = address.length() - 1;
            Integer h = Integer.valueOf(address.substring(1, hexDigitCount + 1), 16);
            address = h.toString(); // convert from hex to dec
        }

        Level[] levels = group.getLevel();
        for (int i = 0; i < levels.length; i++)
        {
            Level level = levels[i];
            if (address.equals(lastPathSegment(level.getAddress())))
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the net var whose last address segment matches, or null.
     */
    private NetVar findNetVar(Application app, String address)
    {
        int i = indexOfNetVar(app, address);
        if (i < 0)
        {
            return null;
        }
        return app.getNetVar(i);
    }

    /**
     * Unlike the other lookups this returns the Level itself and converts '$' hex in one step; a
     * bare '$' throws NumberFormatException.
     */
    private Level findNetVarLevel(NetVar netVar, String address)
    {
        if (address.startsWith("$"))
        {
            address = Integer.valueOf(address.substring(1), 16).toString(); // convert from hex to dec
        }
        Level[] levels = netVar.getLevel();
        for (int i = 0; i < levels.length; i++)
        {
            if (address.equals(lastPathSegment(levels[i].getAddress())))
            {
                return levels[i];
            }
        }
        return null;
    }

    /**
     * Same comparison rule as indexOfGroup, over the application's net vars.
     */
    private int indexOfNetVar(Application app, String address)
    {
        // Find specified child
        if (address.startsWith("$"))
        {
            int hexDigitCount = address.length() - 1;
            Integer h = Integer.valueOf(address.substring(1, hexDigitCount + 1), 16);
            address = h.toString(); // convert from hex to dec
        }

        NetVar[] netVar = app.getNetVar();
        for (int i = 0; i < netVar.length; i++)
        {
            NetVar var = netVar[i];
            if (address.equals(lastPathSegment(var.getAddress())))
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the measurement device whose last address segment matches, or null.
     */
    static Device findDevice(Application app, String address)
    {
        int i = indexOfDevice(app, address);
        if (i < 0)
        {
            return null;
        }
        return app.getDevice(i);
    }

    /**
     * Used both for lookups and by the merge code to decide whether a live device needs a new tag
     * Device.
     */
    private static int indexOfDevice(Application app, String address)
    {
        // Find specified child
        if (address.startsWith("$"))
        {
            int hexDigitCount = address.length() - 1;
            Integer h = Integer.valueOf(address.substring(1, hexDigitCount + 1), 16);
            address = h.toString(); // convert from hex to dec
        }

        Device[] devices = app.getDevice();
        for (int i = 0; i < devices.length; i++)
        {
            Device device = devices[i];
            if (address.equals(lastPathSegment(device.getAddress())))
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the channel whose last address segment matches, or null.
     */
    static Channel findChannel(Device device, String address)
    {
        int i = indexOfChannel(device, address);
        if (i < 0)
        {
            return null;
        }
        return device.getChannel(i);
    }

    /**
     * Channel addresses are zero-based in the model, so '0' finds the first measurement channel.
     */
    private static int indexOfChannel(Device device, String address)
    {
        // Find specified child
        if (address.startsWith("$"))
        {
            int hexDigitCount = address.length() - 1;
            Integer h = Integer.valueOf(address.substring(1, hexDigitCount + 1), 16);
            address = h.toString(); // convert from hex to dec
        }

        Channel[] channels = device.getChannel();
        for (int i = 0; i < channels.length; i++)
        {
            Channel channel = channels[i];
            if (address.equals(lastPathSegment(channel.getAddress())))
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * Both positions are computed, and an input at the given number takes precedence over an
     * output with the same number.
     */
    private Object findUnitChild(Unit unit, String address)
    {
        int i = indexOfOutput(unit, address);
        int j = indexOfInput(unit, address);
        if (j >= 0)
        {
            return unit.getInput(j);
        }
        if (i >= 0)
        {
            return unit.getOutput(i);
        }
        return null;
    }

    /**
     * Output addresses are one-based terminal numbers, so terminal 0 is found as '1'.
     */
    private int indexOfOutput(Unit unit, String address)
    {
        // Find specified child
        if (address.startsWith("$"))
        {
            int hexDigitCount = address.length() - 1;
            Integer h = Integer.valueOf(address.substring(1, hexDigitCount + 1), 16);
            address = h.toString(); // convert from hex to dec
        }

        Output[] outputs = unit.getOutput();
        for (int i = 0; i < outputs.length; i++)
        {
            Output output = outputs[i];
            if (address.equals(lastPathSegment(output.getAddress())))
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * Input addresses are one-based channel numbers, so channel 0 is found as '1'.
     */
    private int indexOfInput(Unit unit, String address)
    {
        // Find specified child
        if (address.startsWith("$"))
        {
            int hexDigitCount = address.length() - 1;
            Integer h = Integer.valueOf(address.substring(1, hexDigitCount + 1), 16);
            address = h.toString(); // convert from hex to dec
        }

        Input[] inputs = unit.getInput();
        for (int i = 0; i < inputs.length; i++)
        {
            Input input = inputs[i];
            if (address.equals(lastPathSegment(input.getAddress())))
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * Finds the item at address through the address index and, if it is a NetVar, returns the
     * value of its first level whose tag name equals tagName exactly, parsed and limited to 0..255
     * by AddressResolver. Every failure is a NumberFormatException, e.g. a group address always
     * fails because only net vars are searched.
     */
    public final int getLevelValue(String tagName, String address)
    {
        if (tagName == null || address == null)
        {
            throw new NumberFormatException("Bad tag or address");
        }
        Vector<Object> resultList = new Vector<Object>();
        if (findByAddress(address, resultList) != 1)
        {
            throw new NumberFormatException("Bad tag or address");
        }
        Object object = resultList.get(0);
        if (object instanceof NetVar)
        {
            NetVar netVar = (NetVar)object;
            Level[] levels = netVar.getLevel();
            if (levels != null)
            {
                for (int i = 0; i < levels.length; i++)
                {
                    String levelTagName = levels[i].getTagName();
                    if (levelTagName == null)
                    {
                        continue;
                    }
                    if (levelTagName.equals(tagName))
                    {
                        String levelValue = levels[i].getValue();
                        return AddressResolver.parseInRange(levelValue, 0, 255);
                    }
                }
            }
        }
        throw new NumberFormatException("Tag not found");
    }

    /**
     * The unknown fields hold the literal text '[unknown]', the host name falls back to it when
     * the local host cannot be resolved, and OS name and version come from system properties.
     */
    private static InstallationDetail createInstallationDetail()
    {
        InstallationDetail installationDetail = new InstallationDetail();
        Installer installer = new Installer();
        installer.setName("[unknown]");
        installationDetail.setInstaller(installer);
        installationDetail.setHardwareLocation("[unknown]");
        installationDetail.setSystemLocation("[unknown]");
        String s = "[unknown]";
        try
        {
            s = java.net.InetAddress.getLocalHost().getHostName();
        }
        catch (java.net.UnknownHostException uhe)
        {
            // Ignore this exception
        }
        installationDetail.setHostname(s);
        s = System.getProperty("os.name");
        installationDetail.setOSName(s);
        s = System.getProperty("os.version");
        installationDetail.setOSVersion(s);
        installationDetail.setHardwarePlatform("[unknown]");
        installationDetail.setMaintenanceEmail("[unknown]");
        return installationDetail;
    }

    /**
     * The project's tag name and address are both projectAddress, and its networks are copied from
     * the live project of that name.
     */
    private Project createProject()
    {
        Project project = new Project();
        setEntityTagName(project, projectAddress);
        project.setAddress(projectAddress);
        String desc = "C-Bus project generated from live network by C-Gate " + AppInfo.getVersion();
        project.setDescription(desc);
        syncNetworksFromProject(projectAddress, project);
        return project;
    }

    /**
     * Builds a tag Network for each non-phantom live network, with tag names derived from numbers:
     * 'n254', 'n254_a56', 'n254_a56_g12', 'n254_u12'. A missing live project, including one whose
     * lookup throws ProjectException, leaves the project with no networks.
     */
    private void syncNetworksFromProject(String projectAddress, Project project)
    {
        com.brinono.cgate.project.Project prj = null;
        try
        {
            prj = ProjectManager.getProject(projectAddress);
        }
        catch (ProjectException pe)
        {
        }
        if (prj != null)
        {
            Vector<CBusBaseNetwork> nw = prj.getNetworks();
            if (nw != null)
            {
                Enumeration<CBusBaseNetwork> e = nw.elements();
                while (e.hasMoreElements())
                {
                    CBusBaseNetwork n = e.nextElement();
                    if (n instanceof PhantomNetwork)
                    {
                        continue;
                    }
                    Network nw1 = new Network();
                    setEntityTagName(nw1, "n" + n.name);
                    String networkAddress = n.name;
                    nw1.setAddress(networkAddress);
                    nw1.setNetworkNumber("0xff");

                    // interface
                    Interface iface = new Interface();
                    iface.setInterfaceType(n.getType());
                    iface.setInterfaceAddress(n.getAddress());
                    nw1.setInterface(iface);

                    // applications
                    this.createApplications(nw1, n);

                    // units
                    this.createUnits(nw1, n);

                    // Add network
                    project.addNetwork(nw1);
                }
            }
        }
    }

    /**
     * Application numbers 0 through 254 are probed; only those the live network reports get an
     * entry, with the bare number as address, e.g. '56'.
     */
    private void createApplications(Network nw1, CBusBaseNetwork n)
    {
        for (int app = 0; app < 0xFF; app++)
        {
            CBusApplication na = n.getApplication(app, false);
            if (na != null)
            {
                Application ap = new Application();
                setEntityTagName(ap, "n" + n.name + "_a" + Integer.toString(app));
                ap.setAddress(Integer.toString(app));
                this.addApplicationChildren(ap, na);
                nw1.addApplication(ap);
            }
        }
    }

    /**
     * Builds one of three shapes: lighting applications get groups, measurement applications get
     * devices with channels, and any other application gets net vars; each branch returns, so only
     * one shape is built.
     */
    private void addApplicationChildren(Application ap, CBusApplication na)
    {
        if (na instanceof CBusLightingApplication)
        {
            // Group numbers 0 through 254; only the area flag is copied here, while the merge path
            // also sets the phantom flag.
            for (int group = 0; group < 0xff; group++)
            {
                CBusGroup g = (CBusGroup) na.findGroup(group);
                if (g != null)
                {
                    Group gr = new Group();
                    setEntityTagName(gr, ap.getTagName() + "_g" + Integer.toString(group));
                    gr.setAddress(Integer.toString(group));
                    gr.setArea(g.area);
                    ap.addGroup(gr);
                }
            }
            return;
        }
        else if (na instanceof CBusMeasurementApplication)
        {
            CBusMeasurementApplication measurementApp = (CBusMeasurementApplication)na;
            // Device numbers 0 through 255; only devices the measurement application already has
            // are copied, none are created.
            for (int device = 0; device < 256; device++)
            {
                MeasurementDevice md = measurementApp.getOrCreateDevice(device, false);
                if (md != null)
                {
                    Device dev = new Device();
                    setEntityTagName(dev, ap.getTagName() + "_d" + Integer.toString(device));
                    dev.setAddress(Integer.toString(device));

                    // Channels get zero-based addresses but one-based tag suffixes: channel 0 has
                    // address '0' and a tag name ending '_c1'.
                    for (int channel = 0; channel < MeasurementDevice.getChannelCount(); channel++)
                    {
                        com.brinono.cgate.cbus.app.measurement.Channel ch = md.getChannel(channel);
                        if (ch != null)
                        {
                            Channel chan = new Channel();
                            setEntityTagName(chan, dev.getTagName() + "_c" + Integer.toString(channel + 1));
                            chan.setAddress(Integer.toString(channel));
                            dev.addChannel(chan);
                        }
                    }

                    ap.addDevice(dev);
                }
            }
            return;
        }

        // Each index below the application's channel count that findGroup resolves gets a NetVar,
        // with the bare index as its address.
        for (int netvar = 0; netvar < na.getChannelCount(); netvar++)
        {
            CBusNetVar nv = na.findGroup(netvar);
            if (nv != null)
            {
                NetVar netVar = new NetVar();
                setEntityTagName(netVar, ap.getTagName() + "_nv" + Integer.toString(netvar));
                netVar.setAddress(Integer.toString(netvar));
                ap.addNetVar(netVar);
            }
        }
    }

    /**
     * Copies units 0 through 255 with identity fields, outputs, inputs and cached program blocks;
     * outputs and inputs are numbered from 1, e.g. terminal 0 becomes output '1' tagged
     * 'n254_u12_o1'.
     */
    private void createUnits(Network nw1, CBusBaseNetwork n)
    {
        for (int unitV = 0; unitV < 256; unitV++)
        {
            CBusUnit unit = n.getUnit(unitV);
            if (unit != null)
            {
                Unit u = new Unit();
                setEntityTagName(u, nw1.getTagName() + "_u" + Integer.toString(unitV));
                u.setAddress(Integer.toString(unitV));
                u.setUnitType(unit.getTypeName());
                u.setFirmwareVersion(unit.getVersionString());
                u.setFirmwareVersion2(unit.getFirmwareVersion2());
                u.setUnitName(unit.getUserName());
                u.setCatalogNumber(unit.getCatalogNumber());
                u.setPatchVersion(unit.getPatchVersion());
                if (unit instanceof CBusOutputUnit)
                {
                    CBusOutputUnit opu = (CBusOutputUnit)unit;
                    for (int terminal = 0; terminal < opu.terminalCount; terminal++)
                    {
                        Output output = new Output();
                        output.setAddress(Integer.toString(terminal + 1));
                        setEntityTagName(output, u.getTagName() + "_o" + Integer.toString(terminal + 1));
                        u.addOutput(output);
                    }
                }
                // CBus2OutputUnit terminals become outputs in the same way as CBusOutputUnit
                // terminals.
                if (unit instanceof CBus2OutputUnit)
                {
                    CBus2OutputUnit opu2 = (CBus2OutputUnit)unit;
                    for (int terminal = 0; terminal < opu2.terminalCount; terminal++)
                    {
                        Output output = new Output();
                        output.setAddress(Integer.toString(terminal + 1));
                        setEntityTagName(output, u.getTagName() + "_o" + Integer.toString(terminal + 1));
                        u.addOutput(output);
                    }
                }
                if (unit instanceof CBus2Unit)
                {
                    // CBus2 units have a serial number
                    CBus2Unit cbu = (CBus2Unit)unit;
                    u.setSerialNumber(cbu.getSerialNumber());
                }
                if (unit instanceof CBusGeneralInputUnit)
                {
                    CBusGeneralInputUnit giu = (CBusGeneralInputUnit)unit;
                    int iu = giu.getChannelCount();
                    for (int channel = 0; channel < iu; channel++)
                    {
                        Input input = new Input();
                        input.setAddress(Integer.toString(channel + 1));
                        // Input tag names made here end in '_c' plus the one-based channel, e.g.
                        // 'n254_u12_c1'.
                        setEntityTagName(input, u.getTagName() + "_c" + Integer.toString(channel + 1));
                        u.addInput(input);
                    }
                }
                // Each cached program block becomes a ProgramBlock with the same type, start and
                // bytes; a null enumeration means there are none.
                Enumeration<ProgramBlockEntry> pbe = unit.getCacheEntries();
                if (pbe != null)
                {
                    while (pbe.hasMoreElements())
                    {
                        ProgramBlockEntry pb = pbe.nextElement();
                        ProgramBlock ppb = new ProgramBlock();
                        ppb.setBytes(pb.getBytes());
                        ppb.setStart(pb.getStart());
                        ppb.setType(pb.getType());
                        u.addProgramBlock(ppb);
                    }
                }

                nw1.addUnit(u);
            }
        }
    }

    /**
     * Merge counterpart of createApplications: applications already present, matched by number,
     * keep their tag names; missing ones are added; children are merged for both. With verify true
     * a new application is named from getName2() instead of 'n254_a56' style.
     */
    private void updateApplications(Network nw1, CBusBaseNetwork n, boolean verify)
    {
        for (int app = 0; app < 0xff; app++)
        {
            CBusApplication na = n.getApplication(app, false);
            if (na != null)
            {
                Application ap = findApplication(nw1, Integer.toString(app));
                if (ap == null)
                {
                    ap = new Application();
                    if (verify)
                    {
                        setEntityTagName(ap, na.getName2());
                    }
                    else
                    {
                        setEntityTagName(ap, "n" + n.name + "_a" + Integer.toString(app));
                    }
                    ap.setAddress(Integer.toString(app));
                    nw1.addApplication(ap);
                }
                this.updateApplicationChildren(ap, na);
            }
        }
    }

    /**
     * Adds missing groups, devices and net vars but never removes any; existing groups get area
     * and phantom refreshed, devices get their channels reconciled, and existing net vars are left
     * as they are.
     */
    private void updateApplicationChildren(Application ap, CBusApplication na)
    {
        if (na instanceof CBusLightingApplication)
        {
            for (int group = 0; group < 0xff; group++)
            {
                CBusGroup g = (CBusGroup) na.findGroup(group);
                if (g != null)
                {
                    // The group number is looked up as a decimal string, so an existing tag group
                    // stored as '12' or '254/56/12' is reused.
                    int groupIndex = indexOfGroup(ap, Integer.toString(group));
                    Group gr = null;
                    if (groupIndex < 0)
                    {
                        gr = new Group();
                        setEntityTagName(gr, ap.getTagName() + "_g" + Integer.toString(group));
                        gr.setAddress(Integer.toString(group));
                        ap.addGroup(gr);
                    }
                    else
                    {
                        gr = ap.getGroup(groupIndex);
                    }
                    if (gr != null)
                    {
                        gr.setArea(g.area);
                        gr.setPhantom(g instanceof CBusPhantomGroup);
                    }
                }
            }
            return;
        }

        // measurement devices
        else if (na instanceof CBusMeasurementApplication)
        {
            CBusMeasurementApplication measurementApp = (CBusMeasurementApplication)na;
            for (int device = 0; device < 256; device++)
            {
                MeasurementDevice md = measurementApp.getOrCreateDevice(device, false);
                if (md != null)
                {
                    // Existing tag devices are kept with their tag names and only their channels
                    // change.
                    int deviceIndex = indexOfDevice(ap, Integer.toString(device));
                    Device dev = null;
                    if (deviceIndex < 0)
                    {
                        dev = new Device();
                        setEntityTagName(dev, ap.getTagName() + "_d" + Integer.toString(device));
                        dev.setAddress(Integer.toString(device));
                        ap.addDevice(dev);
                    }
                    else
                    {
                        dev = ap.getDevice(deviceIndex);
                    }

                    // measurement channels
                    updateMeasurementChannels(md, dev);
                }
            }
            return;
        }

        // net vars
        for (int netvar = 0; netvar < na.getChannelCount(); netvar++)
        {
            CBusNetVar nv = na.findGroup(netvar);
            if (nv != null)
            {
                int netvarIndex = indexOfNetVar(ap, Integer.toString(netvar));
                NetVar netVar = null;
                if (netvarIndex < 0)
                {
                    netVar = new NetVar();
                    setEntityTagName(netVar, ap.getTagName() + "_nv" + Integer.toString(netvar));
                    netVar.setAddress(Integer.toString(netvar));
                    ap.addNetVar(netVar);
                }
                else
                {
                    netVar = ap.getNetVar(netvarIndex);
                }
            }
        }
    }

    /**
     * Reconciles channels 0 up to the device channel count by zero-based address: tag channels the
     * live device lacks are removed and missing ones added with a zero-based tag suffix, e.g.
     * '_c0'. Channels numbered beyond that count are not touched.
     */
    private void updateMeasurementChannels(MeasurementDevice md, Device dev)
    {
        for (int channel = 0; channel < MeasurementDevice.getChannelCount(); channel++)
        {
            com.brinono.cgate.cbus.app.measurement.Channel ch = md.getChannel(channel);
            // Looked up afresh for each channel, so a removal does not leave a stale position for
            // the next number.
            int channelIndex = indexOfChannel(dev, Integer.toString(channel));

            // remove
            if (ch == null && channelIndex >= 0)
            {
                dev.removeChannelAt(channelIndex);
            }
            // add 
            else if (ch != null && channelIndex < 0)
            {
                Channel chan = new Channel();
                setEntityTagName(chan, dev.getTagName() + "_c" + Integer.toString(channel));
                chan.setAddress(Integer.toString(channel));
                dev.addChannel(chan);
            }
        }
    }

    /**
     * For each unit number 0 through 255, a tag unit with no live unit is removed only when
     * removeUndefinedUnits is set and kept otherwise; every other number goes to
     * updateUnitInNetwork, which does nothing for a null live unit.
     */
    private void updateUnits(Network nw, CBusBaseNetwork n, VerifyReport report, boolean removeUndefinedUnits)
    {
        for (int unitV = 0; unitV <= 0xff; unitV++)
        {
            CBusUnit unit = n.getUnit(unitV);
            // Recomputed per number, so removing a unit does not shift a position used later in
            // the loop.
            int unitIndex = this.indexOfUnit(nw, Integer.toString(unitV));
            if (unit == null && unitIndex >= 0)
            {
                if (removeUndefinedUnits)
                {
                    nw.removeUnitAt(unitIndex);
                }
                continue;
            }
            this.updateUnitInNetwork(nw, n, unit);
        }
    }

    /**
     * Finds the tag unit by the live unit's own address. If its type or firmware differs, or
     * either is unset, the old unit stays in the network with a null address and a new unit takes
     * the number. Fields and program blocks are then overwritten from the live unit and missing
     * inputs and outputs added.
     */
    private void updateUnitInNetwork(Network nw1, CBusBaseNetwork n, CBusUnit unit)
    {
        if (unit != null)
        {
            int unitIndex = unit.getUnitAddress();
            int appIndex = this.indexOfUnit(nw1, Integer.toString(unitIndex));
            Unit u = null;
            if (appIndex < 0)
            {
                u = new Unit();
                setEntityTagName(u, "n" + n.name + "_u" + Integer.toString(unitIndex));
                u.setAddress(Integer.toString(unitIndex));
                nw1.addUnit(u);
            }
            else
            {

                u = nw1.getUnit(appIndex);
                // Check to see if units match
                String unitType = u.getUnitType();
                String firmwareVersion = u.getFirmwareVersion();
                boolean unitTypeOk = (unitType != null && unitType.equals(unit.getTypeName()));
                boolean firmwareOk = (firmwareVersion != null && firmwareVersion.equals(unit.getVersionString()));

                // For example tag type 'DIMMER' against live type 'RELAY' moves the old unit
                // aside; its OID is kept so other entries still referring to it stay valid.
                if (!unitTypeOk || !firmwareOk)
                {
                    // Remove the unit tag from address index
                    if (u instanceof TaggedCBusEntityType)
                    {
                        TaggedCBusEntityType tu = (TaggedCBusEntityType)u;
                        String uadr = tu.getAddress();
                        // Only the address entry is dropped now; tag-name and OID entries of the
                        // moved-aside unit remain until the rebuild that updateNetwork and
                        // updateUnit run afterwards.
                        addressIndex.remove(uadr);
                    }
                    u.setAddress(null);
                    SysEvent.log(5, 752, TagDatabaseService.getServiceSignature(), "Unmatched unit moved aside, OID=" + u.getOID());
                    // Create new unit
                    u = new Unit();
                    setEntityTagName(u, "n" + n.name + "_u" + Integer.toString(unitIndex));
                    u.setAddress(Integer.toString(unitIndex));
                    nw1.addUnit(u);
                }
            }

            u.setUnitType(unit.getTypeName());
            u.setFirmwareVersion(unit.getVersionString());
            u.setFirmwareVersion2(unit.getFirmwareVersion2());
            u.setUnitName(unit.getUserName());
            u.setCatalogNumber(unit.getCatalogNumber());
            u.setPatchVersion(unit.getPatchVersion());
            if (unit instanceof CBus2Unit)
            {
                // CBus2 units have a serial number
                CBus2Unit cbu = (CBus2Unit)unit;
                u.setSerialNumber(cbu.getSerialNumber());
            }
            // Existing program blocks are all cleared first, so the tag unit ends with exactly the
            // live unit's cached blocks.
            u.removeAllProgramBlock();
            Enumeration<ProgramBlockEntry> pbe = unit.getCacheEntries();
            if (pbe != null)
            {
                while (pbe.hasMoreElements())
                {
                    ProgramBlockEntry pb = pbe.nextElement();
                    ProgramBlock ppb = new ProgramBlock();
                    ppb.setBytes(pb.getBytes());
                    ppb.setStart(pb.getStart());
                    ppb.setType(pb.getType());
                    u.addProgramBlock(ppb);
                }
            }

            // inputs
            this.createInputs(u, unit);
            // outputs
            this.createOutputs(u, unit);
        }
    }

    /**
     * Adds an Input for each live GIU channel that is non-null and within MAX_CHANNELS, numbered
     * from 1 with '_i' tag suffixes, e.g. 'n254_u12_i1'; inputs already present are kept
     * unchanged.
     */
    private void createInputs(Unit unit, CBusUnit cunit)
    {
        if (cunit instanceof CBusGeneralInputUnit)
        {
            CBusGeneralInputUnit giu = (CBusGeneralInputUnit)cunit;
            int iu = giu.getChannelCount();
            for (int channel = 0; channel < iu; channel++)
            {
                int chan = channel + 1;
                GIUChannel ch = null;
                // chan is one-based; the bounds check keeps the zero-based array access within
                // MAX_CHANNELS slots.
                if (chan > 0 && chan < CBusGeneralInputUnit.MAX_CHANNELS + 1)
                {
                    ch = giu.channels[chan - 1];
                }
                if (ch != null)
                {
                    int inputIndex = this.indexOfInput(unit, Integer.toString(channel + 1));
                    if (inputIndex < 0)
                    {
                        Input input = new Input();
                        input.setAddress(Integer.toString(channel + 1));
                        setEntityTagName(input, unit.getTagName() + "_i" + Integer.toString(channel + 1));
                        unit.addInput(input);
                    }
                    continue;
                }
                this.indexOfInput(unit, Integer.toString(channel + 1));
            }
        }
    }

    /**
     * Adds a missing output for each non-null terminal, numbered from 1; outputs already present
     * are left alone. CBusOutputUnit is tested first, so the CBus2OutputUnit branch runs only for
     * units that are not CBusOutputUnit.
     */
    private void createOutputs(Unit unit, CBusUnit cunit)
    {
        if (cunit instanceof CBusOutputUnit)
        {
            CBusOutputUnit op = (CBusOutputUnit)cunit;
            for (int terminal = 0; terminal < op.terminalCount; terminal++)
            {
                CBusTerminal o = op.getTerminal(terminal);
                if (o != null)
                {
                    int outputIndex = indexOfOutput(unit, Integer.toString(terminal + 1));
                    if (outputIndex < 0)
                    {
                        Output output = new Output();
                        output.setAddress(Integer.toString(terminal + 1));
                        setEntityTagName(output, unit.getTagName() + "_o" + Integer.toString(terminal + 1));
                        unit.addOutput(output);
                    }
                    continue;
                }
                indexOfOutput(unit, Integer.toString(terminal + 1));
            }
        }

        else if (cunit instanceof CBus2OutputUnit)
        {
            CBus2OutputUnit op = (CBus2OutputUnit)cunit;
            for (int terminal = 0; terminal < op.terminalCount; terminal++)
            {
                CBusTerminal o = op.getTerminal(terminal);
                if (o != null)
                {
                    int outputIndex = indexOfOutput(unit, Integer.toString(terminal + 1));
                    if (outputIndex < 0)
                    {
                        Output output = new Output();
                        output.setAddress(Integer.toString(terminal + 1));
                        setEntityTagName(output, unit.getTagName() + "_o" + Integer.toString(terminal + 1));
                        unit.addOutput(output);
                    }
                    continue;
                }
                indexOfOutput(unit, Integer.toString(terminal + 1));
            }
        }
    }

    /**
     * Assign network interface parameters to tag networks from 
     * network parameters specified in the network list.
     * @param networkList 
     */
    public final boolean applyNetworkInterfaces(ConfigSource networkList)
    {
        // look up networks
        if (this.installation == null)
        {
            // Returns false only when there is no installation or project; otherwise tag networks
            // are added or refreshed from the live list, indexes rebuilt, and true returned.
            return false;
        }
        Project pr = installation.getProject();
        if (pr == null)
        {
            return false;
        }

        // add any new networks in the network list to the tag database
        Vector<CBusBaseNetwork> na = networkList.networks;
        for (Enumeration<CBusBaseNetwork> e = na.elements(); e.hasMoreElements(); )
        {
            CBusBaseNetwork n = e.nextElement();
            // Phantom networks never get tag entries here either.
            if (n instanceof PhantomNetwork)
            {
                continue;
            }

            String netAddr = n.name;
            String netType = n.getType();
            String netParam = n.getAddress();
            // The primary string is turned into interface properties by setInterfaceProperties.
            String netConfig = n.getPrimary();
            // Find in tag-network in the tag database
            boolean tagNetworkFound = false;
            for (Enumeration<Network> te = pr.enumerateNetwork(); te.hasMoreElements(); )
            {
                Network tn = te.nextElement();

                String tna = tn.getAddress();
                if (!tna.equals(netAddr))
                {
                    continue;
                }

                tagNetworkFound = true;
                // update parameters in case they have changed
                Interface tif = tn.getInterface();
                tif.setInterfaceType(netType);
                tif.setInterfaceAddress(netParam);
                setInterfaceProperties(tif, netConfig);

                break;

            }

            // create a new network tag if not already found
            if (tagNetworkFound == false)
            {
                // A new network is named and numbered exactly as in updateNetwork, but has no
                // applications or units until a later merge.
                Network tn = new Network();
                setEntityTagName(tn, "n" + netAddr);

                tn.setAddress(netAddr);
                tn.setNetworkNumber("0xff");

                // interface
                Interface intf = new Interface();
                intf.setInterfaceType(netType);
                intf.setInterfaceAddress(netParam);
                setInterfaceProperties(intf, netConfig);
                tn.setInterface(intf);

                // Add network
                pr.addNetwork(tn);
            }
        }

        // scan the tag networks against the network list
        boolean done = false;
        while (!done)
        {
            done = true;
            for (int i = 0; i < pr.getNetworkCount(); i++)
            {
                Network tn = pr.getNetwork(i);
                if (tn == null)
                {
                    continue;
                }

                for (Enumeration<CBusBaseNetwork> e = na.elements(); e.hasMoreElements();)
                {
                    CBusBaseNetwork n = e.nextElement();

                    String netAddr = n.name;

                    if (netAddr == null)
                    {
                        continue;
                    }
                }
            }
        }

        // Rebuilt once after all additions, so the new networks become addressable.
        this.rebuildIndexes();

        return true;
    }

    /**
     * Splits on spaces, semicolons, '=' and other whitespace and pairs tokens in order, so 'baud
     * 9600;parity=none' gives baud=9600 and parity=none. A trailing key without a value is
     * dropped; a null string leaves properties unchanged, while one with no complete pair clears
     * them.
     */
    private static void setInterfaceProperties(Interface tif, String netConfig)
    {
        if (netConfig == null)
        {
            return;
        }

        StringTokenizer stok = null;

        String defaultDelims = " ;=\t\n\r\f";
        stok = new StringTokenizer(netConfig, defaultDelims);

        Vector<Property> pv = new Vector<Property>();

        while (stok.hasMoreTokens())
        {
            String key = stok.nextToken();
            if (stok.hasMoreTokens() == false)
            {
                break;
            }
            String value = stok.nextToken();
            Property p = new Property();
            p.setName(key);
            p.setValue(value);
            pv.add(p);
        }

        if (pv.size() <= 0)
        {
            tif.removeAllProperty();
            return;
        }

        Property[] pa = new Property[pv.size()];
        for (int i = 0; i < pv.size(); i++)
        {
            pa[i] = pv.get(i);
        }

        tif.setProperty(pa);
    }

    /**
     * Start or reconfigure networks
     * @param networkList Network list
     * @param message Message list
     */
    public final void startNetworks(ConfigSource networkList, ClockFixListener message)
    {
        // look up networks
        if (this.installation == null)
        {
            // Walks tag networks in order, creating each one missing from networkList or updating
            // the existing one, with interface properties flattened to 'key value ' pairs, e.g.
            // 'baud 9600 parity none '. Networks without an Interface are skipped.
            return;
        }
        Project pr = installation.getProject();
        if (pr == null)
        {
            return;
        }

        // start or reconfigure each tag network
        for (Enumeration<Network> te = pr.enumerateNetwork(); te.hasMoreElements(); )
        {
            Network tn = te.nextElement();

            Interface intf = tn.getInterface();
            if (intf == null)
            {
                continue;
            }

            String netAddr = tn.getAddress();
            String netType = intf.getInterfaceType();
            String netParams = intf.getInterfaceAddress();

            // Get additional parameters - config
            String netConfig = "";
            for (Enumeration<Property> pe = intf.enumerateProperty(); pe.hasMoreElements(); )
            {
                Property p = pe.nextElement();
                if (p == null)
                {
                    continue;
                }
                String k = p.getName();
                String v = p.getValue();
                // Properties with a null or empty name or value are left out of the config string.
                if (k != null && v != null && k.length() > 0 && v.length() > 0)
                {
                    netConfig = netConfig + k + ' ' + v + ' ';
                }
            }

            // Find in tag-network in the tag database
            CBusBaseNetwork netnet = (CBusBaseNetwork)networkList.getNetworkByName(netAddr);
            if (netnet == null)
            {
                // Attempt to start new network
                try
                {
                    networkList.createNetwork(netAddr, netType, netParams, netConfig);
                    // Success moves straight to the next network; the break at the bottom is
                    // reached only after a failure.
                    continue;
                }
                catch (CBusNetworksNoClassException nncx)
                {
                    // With no message sink a failure is logged and the method returns; with one,
                    // the message is printed and the loop stops at the break below, so later
                    // networks are not started either way.
                    if (message == null)
                    {
                        SysEvent.log(1, 932, networkList.signature, nncx.getMessage());
                        return;
                    }
                    message.println(netAddr + ": bad interfaceType");
                }
                catch (CBusNetworksCantStartException ncsx)
                {
                    if (message == null)
                    {
                        SysEvent.log(1, 936, networkList.signature, ncsx.getMessage());
                        return;
                    }
                    message.println(netAddr + ": bad network class");
                }
                catch (CBusNetworksException ncsx)
                {
                    if (message == null)
                    {
                        SysEvent.log(1, 936, networkList.signature, ncsx.getMessage());
                        return;
                    }
                    // Add message to list
                    message.println(netAddr + ": " + ncsx.getMessage());
                }
            }
            else
            {
                try
                {
                    // Same failure handling as for creation, applied when an existing live network
                    // is reconfigured.
                    networkList.updateNetwork(netnet, netAddr, netType, netParams, netConfig);
                    continue;
                }
                catch (CBusNetworksNoClassException nncx)
                {
                    if (message == null)
                    {
                        SysEvent.log(1, 932, networkList.signature, nncx.getMessage());
                        return;
                    }
                    message.println(netAddr + ": bad interfaceType");
                }
                catch (CBusNetworksCantStartException ncsx)
                {
                    if (message == null)
                    {
                        SysEvent.log(1, 936, networkList.signature, ncsx.getMessage());
                        return;
                    }
                    message.println(netAddr + ": bad network class");
                }
                catch (CBusNetworksException ncsx)
                {
                    if (message == null)
                    {
                        SysEvent.log(1, 936, networkList.signature, ncsx.getMessage());
                        return;
                    }
                    // Add message to list
                    message.println(netAddr + ": " + ncsx.getMessage());
                }
            }
            // Stop after the first reported failure
            break;
        }
    }

    /**
     * Set unit data models into network interface
     * @param network The network interface entry to update
     * 
     */
    public final void pushUnitDefinitions(CBusBaseNetwork network)
    {
        // Sends each tag unit of the matching network to the live network through defineUnit, with
        // type, firmware, catalogue number and program blocks. Every tag network with the matching
        // address is processed, not just the first.
        if (network == null)
        {
            return;
        }

        // look up networks
        if (this.installation == null)
        {
            return;
        }
        Project pr = installation.getProject();
        if (pr == null)
        {
            return;
        }

        CBusBaseNetwork cnw = network;

        String netAddr = cnw.name;

        for (Enumeration<Network> tne = pr.enumerateNetwork(); tne.hasMoreElements(); )
        {
            Network tn = tne.nextElement();

            String na = null;
            if (tn != null)
            {
                na = tn.getAddress();
            }
            if (na == null || na.equals(netAddr) == false)
            {
                continue;
            }

            Enumeration<Unit> etu = tn.enumerateUnit();
            while (etu.hasMoreElements())
            {
                Unit tu = etu.nextElement();

                // unit elements
                String unittype = tu.getUnitType();
                String firmwareVersion = tu.getFirmwareVersion();
                String catalogNumber = tu.getCatalogNumber();

                String unitaddr = tu.getAddress();
                int unitNumber = -1;
                try
                {
                    // Only the last address segment is parsed, so '12' and '254/p/12' both give
                    // unit 12; '$0C' hex is not accepted and such a unit is skipped.
                    unitNumber = Integer.parseInt(lastPathSegment(unitaddr));
                }
                catch (NumberFormatException nfe)
                {
                    continue;
                }

                ProgramBlockList pl = new ProgramBlockList();

                // program blocks
                Enumeration<ProgramBlock> epb = tu.enumerateProgramBlock();
                while (epb.hasMoreElements())
                {
                    ProgramBlock pbt = epb.nextElement();
                    // Program blocks are passed in stored order, as entries of type, start and
                    // bytes.
                    ProgramBlockEntry pb = new ProgramBlockEntry(pbt.getType(), pbt.getStart(), pbt.getBytes());
                    pl.add(pb);
                }

                // Apply to network interface
                cnw.defineUnit(unitNumber, unittype, firmwareVersion, pl, catalogNumber);
            }
        }
    }

    /**
     * Recursively adds every nested Location below parentLocation to the given OID index, each
     * with its immediate enclosing location as parent; synchronized like rebuildIndexes, which
     * calls it.
     */
    private synchronized void indexLocations(ParentChildHash index, Location parentLocation)
    {
        if (index == null || parentLocation == null)
        {
            return;
        }

        Enumeration<Location> le = parentLocation.enumerateLocation();
        while (le.hasMoreElements())
        {
            Location ll = le.nextElement();
            indexOidEntry(index, parentLocation, ll, null);
            indexLocations(index, ll);
        }
    }

    /**
     * Rebuild database indexes
     *
     * Walks the data model and inserts each entry into the address, tag name, and OID indexes,
     * then replaces the existing indexes with the new ones.
     */
    public synchronized final void rebuildIndexes()
    {
        // Built into fresh maps and assigned to the fields only at the very end, so lookups see
        // the old indexes until the walk finishes.
        final ParentChildHash newAddrIndex = new ParentChildHash();
        final TagNameIndex newTagIndex = new TagNameIndex();
        final ParentChildHash newOidIndex = new ParentChildHash();

        // With no installation, or no project as checked below, the old indexes are kept exactly
        // as they were.
        if (installation == null)
        {
            return;
        }

        // The installation is the OID root, indexed with a null parent.
        indexOidEntry(newOidIndex, null, installation, null);

        // Index installation detail
        InstallationDetail installationDetail = installation.getInstallationDetail();
        if (installationDetail != null)
        {
            indexOidEntry(newOidIndex, (Object)installation, installationDetail, null);
            indexOidEntry(newOidIndex, (Object)installationDetail, installationDetail.getInstaller(), null);
            indexOidEntry(newOidIndex, (Object)installationDetail, installationDetail.getConsultant(), null);
            indexOidEntry(newOidIndex, (Object)installationDetail, installationDetail.getArchitect(), null);
            indexOidEntry(newOidIndex, (Object)installationDetail, installationDetail.getOwner(), null);
        }

        Project project = installation.getProject();
        if (project == null)
        {
            return;
        }
        
        // The project is keyed by its own address, e.g. 'project', in all three indexes.
        indexOidEntry(newOidIndex, installation, project, project.getAddress());
        indexTagName(newTagIndex, (Object)installation, project, project.getAddress());

        indexByAddress(newAddrIndex, installation, project, project.getAddress());

        // Index project-level locations
        Enumeration<LocationTree> lte = project.enumerateLocationTree();
        // Location trees, routes, scenes and configs go into the OID index only, so they are
        // reachable by '!oid' but not by address or tag name.
        while (lte.hasMoreElements())
        {
            LocationTree lt = lte.nextElement();
            indexOidEntry(newOidIndex, (Object)project, lt, null);
            Enumeration<Location> le = lt.enumerateLocation();
            while (le.hasMoreElements())
            {
                Location ll = le.nextElement();
                indexOidEntry(newOidIndex, (Object)lt, ll, null);
                indexLocations(newOidIndex, ll);
            }
        }

        // Index routes
        Enumeration<Route> re = project.enumerateRoute();
        while (re.hasMoreElements())
        {
            Route r = re.nextElement();
            indexOidEntry(newOidIndex, (Object)project, r, null);
        }

        // Index scenes
        Enumeration<Scene> se = project.enumerateScene();
        while (se.hasMoreElements())
        {
            Scene scene = se.nextElement();
            indexOidEntry(newOidIndex, (Object)project, scene, null);

            Enumeration<PlayTrigger> pte = scene.enumeratePlayTrigger();
            while (pte.hasMoreElements())
            {
                PlayTrigger pt = pte.nextElement();
                indexOidEntry(newOidIndex, (Object)scene, pt, null);
            }
            Enumeration<RecordTrigger> rte = scene.enumerateRecordTrigger();
            while (rte.hasMoreElements())
            {
                RecordTrigger rt = rte.nextElement();
                indexOidEntry(newOidIndex, (Object)scene, rt, null);
            }
            Enumeration<SceneItem> ste = scene.enumerateSceneItem();
            while (ste.hasMoreElements())
            {
                SceneItem si = ste.nextElement();
                indexOidEntry(newOidIndex, (Object)scene, si, null);
            }
        }

        // Index Config
        Enumeration<Config> nce = project.enumerateConfig();
        while (nce.hasMoreElements())
        {
            Config nc = nce.nextElement();
            indexOidEntry(newOidIndex, (Object)project, nc, null);

            Enumeration<Property> npe = nc.enumerateProperty();
            while (npe.hasMoreElements())
            {
                Property p = npe.nextElement();
                indexOidEntry(newOidIndex, (Object)nc, p, null);
            }
        }

        // Walk tag database to index entries
        Enumeration<Network> ne = project.enumerateNetwork();
        while (ne.hasMoreElements())
        {
            Network nw = ne.nextElement();
            // Networks are keyed by bare address, e.g. '254'; each child key extends its parent's
            // with '/', e.g. '254/56' for an application.
            indexByAddress(newAddrIndex, (Object)project, nw, nw.getAddress());
            this.indexTagName(newTagIndex, project, nw, nw.getAddress());
            this.indexOidEntry(newOidIndex, (Object)project, (OIDType)nw, nw.getAddress());

            // Index languages
            Languages languages = nw.getLanguages();
            indexLanguages(newOidIndex, languages);

            // Index interface
            Interface nIf = nw.getInterface();
            if (nIf != null)
            {
                indexOidEntry(newOidIndex, (Object)nw, nIf, null);
                Enumeration<Property> pe = nIf.enumerateProperty();
                while (pe.hasMoreElements())
                {
                    Property newProperty = pe.nextElement();
                    indexOidEntry(newOidIndex, (Object)nIf, newProperty, null);
                }
            }

            // Index applications
            Enumeration<Application> le = nw.enumerateApplication();
            while (le.hasMoreElements())
            {
                Application la = le.nextElement();
                String curAddress = nw.getAddress() + "/" + la.getAddress();
                indexByAddress(newAddrIndex, (Object)nw, la, curAddress);
                this.indexTagName(newTagIndex, (Object)nw, la, curAddress);
                this.indexOidEntry(newOidIndex, (Object)nw, (OIDType)la, curAddress);

                Enumeration<Group> ge = la.enumerateGroup();
                while (ge.hasMoreElements())
                {
                    Group lgp = ge.nextElement();
                    curAddress = nw.getAddress() + "/" + la.getAddress() + "/" + lgp.getAddress();
                    indexByAddress(newAddrIndex, (Object)la, lgp, curAddress);
                    this.indexTagName(newTagIndex, (Object)la, lgp, curAddress);
                    this.indexOidEntry(newOidIndex, (Object)la, (OIDType)lgp, curAddress);

                    Enumeration<Level> lve = lgp.enumerateLevel();
                    while (lve.hasMoreElements())
                    {
                        Level lve1 = lve.nextElement();
                        curAddress = nw.getAddress() + "/" + la.getAddress() + "/" + lgp.getAddress() + "/" + lve1.getAddress();
                        // Levels go into the tag-name and OID indexes only, keyed
                        // network/application/group/level, so findByAddress cannot find them.
                        this.indexTagName(newTagIndex, (Object)lgp, lve1, curAddress);
                        this.indexOidEntry(newOidIndex, (Object)lgp, (OIDType)lve1, curAddress);
                        // Each level's TagsDLT entries are OID-indexed with the TagsDLT container
                        // as parent.
                        this.indexTagDlts(newOidIndex, lve1.getTagsDLT());
                    }
                    this.indexTagDlts(newOidIndex, lgp.getTagsDLT());
                }

                Enumeration<NetVar> nve = la.enumerateNetVar();
                while (nve.hasMoreElements())
                {
                    NetVar lnv = nve.nextElement();
                    curAddress = nw.getAddress() + "/" + la.getAddress() + "/" + lnv.getAddress();
                    indexByAddress(newAddrIndex, (Object)la, lnv, curAddress);
                    this.indexTagName(newTagIndex, (Object)la, lnv, curAddress);
                    this.indexOidEntry(newOidIndex, (Object)la, (OIDType)lnv, curAddress);

                    Enumeration<Level> lve = lnv.enumerateLevel();
                    while (lve.hasMoreElements())
                    {
                        Level lve1 = lve.nextElement();
                        curAddress = nw.getAddress() + "/" + la.getAddress() + "/" + lnv.getAddress() + "/" + lve1.getAddress();
                        this.indexTagName(newTagIndex, (Object)lnv, lve1, curAddress);
                        this.indexOidEntry(newOidIndex, (Object)lnv, (OIDType)lve1, curAddress);
                        this.indexTagDlts(newOidIndex, lve1.getTagsDLT());
                    }
                }

                Enumeration<Device> devices = la.enumerateDevice();
                while (devices.hasMoreElements())
                {
                    Device dev = devices.nextElement();
                    curAddress = nw.getAddress() + "/" + la.getAddress() + "/" + dev.getAddress();
                    indexByAddress(newAddrIndex, (Object)la, dev, curAddress);
                    this.indexTagName(newTagIndex, (Object)la, dev, curAddress);
                    this.indexOidEntry(newOidIndex, (Object)la, (OIDType)dev, curAddress);

                    Enumeration<Channel> dge = dev.enumerateChannel();
                    while (dge.hasMoreElements())
                    {
                        Channel lch = dge.nextElement();
                        curAddress = nw.getAddress() + "/" + la.getAddress() + "/" + dev.getAddress() + "/" + lch.getAddress();
                        indexByAddress(newAddrIndex, (Object)dev, lch, curAddress);
                        this.indexTagName(newTagIndex, (Object)dev, lch, curAddress);
                        this.indexOidEntry(newOidIndex, (Object)dev, (OIDType)lch, curAddress);

                        Enumeration<SubChannel> ee = lch.enumerateSubChannel();
                        while (ee.hasMoreElements())
                        {
                            SubChannel lse = ee.nextElement();
                            // Sub-channels are keyed five segments deep, e.g.
                            // network/application/device/channel/subchannel.
                            curAddress = nw.getAddress() + "/" + la.getAddress() + "/" + dev.getAddress() + "/" + lch.getAddress() + "/" + lse.getAddress();
                            indexByAddress(newAddrIndex, (Object)lch, lse, curAddress);
                            this.indexTagName(newTagIndex, (Object)lch, lse, curAddress);
                            this.indexOidEntry(newOidIndex, (Object)lch, (OIDType)lse, curAddress);
                        }
                    }
                }
            }

            // Index UnitGroups
            Enumeration<UnitsGroup> ue = nw.enumerateUnitsGroup();
            while (ue.hasMoreElements())
            {
                UnitsGroup ug = ue.nextElement();
                // Unit groups and units are keyed with '/p/', e.g. '254/p/12', the same form
                // resolveRootEntities accepts for unit paths.
                String curAddress = nw.getAddress() + "/p/" + ug.getAddress();
                indexByAddress(newAddrIndex, (Object)nw, ug, curAddress);
                this.indexTagName(newTagIndex, (Object)nw, ug, curAddress);
                this.indexOidEntry(newOidIndex, (Object)nw, (OIDType)ug, curAddress);
            }

            // Index units
            Enumeration<Unit> une = nw.enumerateUnit();
            while (une.hasMoreElements())
            {
                Unit lun = une.nextElement();
                String curAddress = nw.getAddress() + "/p/" + lun.getAddress();
                indexByAddress(newAddrIndex, (Object)nw, lun, curAddress);
                this.indexTagName(newTagIndex, (Object)nw, lun, curAddress);
                this.indexOidEntry(newOidIndex, (Object)nw, (OIDType)lun, curAddress);

                Enumeration<Input> ine = lun.enumerateInput();
                while (ine.hasMoreElements())
                {
                    Input inn = ine.nextElement();
                    curAddress = nw.getAddress() + "/p/" + lun.getAddress() + "/" + inn.getAddress();
                    indexByAddress(newAddrIndex, (Object)lun, inn, curAddress);
                    this.indexTagName(newTagIndex, (Object)lun, inn, curAddress);
                    this.indexOidEntry(newOidIndex, (Object)lun, (OIDType)inn, curAddress);
                }
                Enumeration<Output> oute = lun.enumerateOutput();
                while (oute.hasMoreElements())
                {
                    Output outo = oute.nextElement();
                    curAddress = nw.getAddress() + "/p/" + lun.getAddress() + "/" + outo.getAddress();
                    indexByAddress(newAddrIndex, (Object)lun, outo, curAddress);
                    this.indexTagName(newTagIndex, (Object)lun, outo, curAddress);
                    this.indexOidEntry(newOidIndex, (Object)lun, (OIDType)outo, curAddress);
                }
                NACObjectList nacol = lun.getNACObjectList();
                if (nacol != null)
                {
                    // The NAC object list is keyed under its unit with its own address as the last
                    // segment; the NAC objects inside are OID-indexed only.
                    curAddress = nw.getAddress() + "/p/" + lun.getAddress() + "/" + nacol.getAddress();
                    indexByAddress(newAddrIndex, (Object)lun, nacol, curAddress);
                    this.indexTagName(newTagIndex, (Object)lun, nacol, curAddress);
                    this.indexOidEntry(newOidIndex, (Object)lun, (OIDType)nacol, curAddress);

                    Enumeration<NACObject> naco = nacol.enumerateNACObject();
                    while (naco.hasMoreElements())
                    {
                        NACObject nac = naco.nextElement();
                        indexOidEntry(newOidIndex, (Object)nacol, nac, null);
                    }
                }
            }

            // Index Config
            nce = nw.enumerateConfig();
            // Network-level configs and their properties are OID-indexed with the network and the
            // config as parents.
            while (nce.hasMoreElements())
            {
                Config nc = nce.nextElement();
                indexOidEntry(newOidIndex, (Object)nw, nc, null);

                Enumeration<Property> npe = nc.enumerateProperty();
                while (npe.hasMoreElements())
                {
                    Property p = npe.nextElement();
                    indexOidEntry(newOidIndex, (Object)nc, p, null);
                }
            }
        }

        // The three fields are assigned one after another; the old index objects are simply
        // dropped.
        this.addressIndex = newAddrIndex;
        this.tagNameIndex = newTagIndex;
        this.oidIndex = newOidIndex;
    }

    /**
     * Insert the given item into the tag name index using the specified
     * address key.
     * @param index 
     * @param parent 
     * @param item 
     * @param key 
     */
    private static void indexTagName(TagNameIndex index, Object parent, TaggedCBusEntityType item, String key)
    {
        // Items without a tag name are left out, so they are reachable only by address or OID.
        String tn = item.getTagName();
        if (tn == null || tn.length() <= 0)
        {
            return;
        }
        IndexEntry ie = new IndexEntry(parent, item, key);
        index.add(tn, ie);
    }

    /**
     * Insert the given item into the tag database address index using the specified
     * address key.
     * @param index 
     * @param parent 
     * @param item 
     * @param key 
     */
    private static void indexByAddress(ParentChildHash index, Object parent, TaggedCBusEntityType item, String key)
    {
        // Items with a null or empty key are left out of the address index.
        if (key == null || key.length() <= 0)
        {
            return;
        }
        IndexEntry ie = new IndexEntry(parent, item, key);
        index.put(key, ie);
    }

    /**
     * Each TagDLT is indexed with its TagsDLT container as parent; the container itself is not
     * added here.
     */
    private void indexTagDlts(ParentChildHash index, TagsDLT ttg)
    {
        if (ttg == null)
        {
            return;
        }
        Enumeration<TagDLT> dlte = ttg.enumerateTagDLT();
        while (dlte.hasMoreElements())
        {
            TagDLT dlt = dlte.nextElement();
            indexOidEntry(index, (Object)ttg, dlt, null);
        }
    }

    /**
     * Each Language is indexed with the Languages container as parent; a null container adds
     * nothing.
     */
    private void indexLanguages(ParentChildHash index, Languages languages)
    {
        if (languages == null)
        {
            return;
        }
        Enumeration<Language> le = languages.enumerateLanguage();
        while (le.hasMoreElements())
        {
            Language language = le.nextElement();
            indexOidEntry(index, (Object)languages, language, null);
        }
    }

    /**
     * Public method to allow the addition to the OID index from other classes.
     * @param parent 
     * @param item 
     * @param address 
     * @see rebuildIndexes
     */
    public final void indexOid(Object parent, OIDType item, String address)
    {
        // Adds straight to the current OID index without a rebuild; the entry gets no address key,
        // so getAddressForOid returns null for it until the next rebuild.
        indexOidEntry(oidIndex, parent, item, null);
    }

    /**
     * Insert the given item into the tag name index using the specified
     * address key.
     * @param parent 
     * @param item 
     * @param key 
     */
    private void indexTagName(Object parent, TaggedCBusEntityType item, String key)
    {
        // Adds straight to the current tag-name index instead of a rebuild's new one.
        indexTagName(tagNameIndex, parent, item, key);
    }

    /**
     * Insert the given item into the OID index using the specified
     * address key. Also indexes the item's display, display properties
     * and location references.
     * @param index 
     * @param parent 
     * @param item 
     * @param key 
     */
    private void indexOidEntry(ParentChildHash index, Object parent, OIDType item, String key)
    {
        // Null items are common here, e.g. an installation detail without an architect, and are
        // skipped.
        if (item == null || index == null)
        {
            return;
        }

        String newOid;

        String oid = item.getOID();
        // OIDs missing or shorter than 36 characters are replaced by a generated one and written
        // back into the item, so indexing modifies the tree.
        if (oid == null || oid.length() < 36)
        {
            // Generate a new OID for items with a null or too short OID
            newOid = Initializer.generateOid();
            item.setOID(newOid);
        }
        else
        {
            newOid = oid;
        }

        IndexEntry ie = new IndexEntry(parent, item, key);
        index.put(newOid, ie);

        // For tagged items the Display, each of its properties and each location reference are
        // indexed too, with the tagged item or the display as parent.
        if (item instanceof TaggedCBusEntityType)
        {
            TaggedCBusEntityType tce = (TaggedCBusEntityType)item;

            Display disp = tce.getDisplay();
            if (disp != null)
            {
                indexOidEntry(index, (Object)tce, disp, null);
                Property[] pl = disp.getProperty();
                for (int i = 0; i < pl.length; i++)
                {
                    indexOidEntry(index, (Object)disp, pl[i], null);
                }
            }

            // Index location references
            for (int x = 0; x < tce.getLocationReferenceCount(); x++)
            {
                LocationReference lr = tce.getLocationReference(x);
                if (lr != null)
                {
                    indexOidEntry(index, (Object)tce, lr, null);
                }
            }
        }
    }

    /**
     * Look up the parent of an entity in the OID index.
     * @param child The entity whose parent is wanted
     * @param index 
     * @return The parent object, or null if no entry was found
     */
    public final Object findOwner(Object child, ParentChildHash index)
    {
        Object owner = null;
        // Looks the child's OID up in the current OID index; a child that is not a
        // TaggedCBusEntityType gives null.
        ParentChildHash idx = oidIndex;
        if (child instanceof TaggedCBusEntityType)
        {
            TaggedCBusEntityType tc = (TaggedCBusEntityType)child;
            IndexEntry ie = idx.getEntry(tc.getOID());
            if (ie != null)
            {
                owner = ie.parent;
            }
        }
        return owner;
    }

    /**
     * Iterates through all entries in the OID index and collects
     * the items whose parent is the given owner.
     * @param owner 
     * @param index 
     * @return The child objects of the owner
     */
    public final Vector<Object> findChildren(Object owner, ParentChildHash index)
    {
        // Scans every OID entry and compares parents by identity, so the cost grows with the whole
        // index and only the exact owner object counts, not an equal copy.
        Vector<Object> children = new Vector<Object>();
        ParentChildHash idx = oidIndex;
        for (Object e : idx.values())
        {
            IndexEntry entry = (IndexEntry)e;
            if (entry.parent == owner)
            {
                children.add(entry.item);
            }
        }
        return children;
    }

    /**
     * Set the tag name of an entity
     * @param entity The entity to set the tag name for
     * @param tagName The tag name to set
     */
    public static void setEntityTagName(Object entity, String tagName)
    {
        // Objects that are not TaggedCBusEntityType are ignored without error, so callers can pass
        // any model object.
        if (entity instanceof TaggedCBusEntityType)
        {
            ((TaggedCBusEntityType)entity).setTagName(tagName);
        }
    }

    /**
     * Remove a specific tag database entry from the address index.
     * @param object The object to be removed from the index
     */
    private void removeFromAddressIndex(Object object)
    {
        if (object instanceof TaggedCBusEntityType)
        {
            TaggedCBusEntityType tid = (TaggedCBusEntityType)object;
            String key = tid.getAddress();
            addressIndex.remove(key);
        }
    }

    /**
     * Remove a specific address from the address index.
     * @param address The address to be removed from the index
     */
    public final void removeAddress(String address)
    {
        // The address is used exactly as given, without normalising, so a '//project/' prefix must
        // already be stripped.
        if (address != null)
        {
            addressIndex.remove(address);
        }
    }

    /**
     * Remove a specific tag database entry from the tag name index.
     * @param object The entry to remove
     */
    public final void removeFromTagIndex(Object object)
    {
        // Passes both the tag name and the object to the tag-name index, since one name can belong
        // to several items.
        if (object instanceof TaggedCBusEntityType)
        {
            TaggedCBusEntityType tid = (TaggedCBusEntityType)object;
            String tagName = tid.getTagName();
            tagNameIndex.remove(tagName, object);
        }
    }

    /**
     * Remove a specific tag database entry from the OID index.
     * @param object The object to remove
     */
    public final void removeFromOidIndex(Object object)
    {
        // Any exception while reading or removing the OID is swallowed, so a failure leaves the
        // index as it was without notice.
        if (object instanceof OIDType)
        {
            OIDType tid = (OIDType)object;
            String oid = "";
            try
            {
                oid = tid.getOID();
                oidIndex.remove(oid);
            }
            catch (Exception ex)
            {
                // Ignore the exception
            }
        }
    }

    /**
     * Extract the last component from an address string. 
     * @param address
     * @return last address component
     */
    private static String lastPathSegment(String address)
    {
        // Examples: '254/p/12' gives '12', '12' gives '12', '254/' gives the empty string, and
        // null gives null.
        if (address == null)
        {
            return null;
        }
        int lp;
        try
        {
            if ((lp = address.lastIndexOf('/')) < 0)
            {
                return address;
            }
            return address.substring(lp + 1);
        }
        catch (IndexOutOfBoundsException ex)
        {
            return null;
        }
    }

    /**
     * Log a tag address without a tag name.
     * @param tagAddress The address of the modified entry
     */
    public final void logTagAddress(String tagAddress)
    {
        // The address is normalised first, so a '//project/' prefix is not doubled by
        // logTagChange, which adds its own.
        logTagChange(normaliseAddress(tagAddress), null, null);
    }

    /**
     * Log a tag address change.
     * @param tagname The address of the modified entry
     * @param oldname oldname
     * @param newname newname
     */
    public final void logTagChange(String tagname, String oldname, String newname)
    {
        // Logs when there is no old name or the name changed; equal old and new names produce no
        // log. The old and new names appear in the message only when a signature is set.
        if (tagname == null)
        {
            return;
        }
        if (oldname == null
                || !oldname.equals(newname))
        {
            // Tag information has changed.
            if (signature != null)
            {
                SysEvent.log(
                        5, 751, signature,
                        "Tag information changed at tag address: " + "//" + this.projectAddress + "/" + tagname + " oldtag: " + oldname + " newtag: " + newname);
            }
            else
            {
                SysEvent.log(
                        5, 751, TagDatabaseService.getServiceSignature(),
                        "Tag information changed at tag address: " + "//" + this.projectAddress + "/" + tagname);
            }
        }
    }

    /**
     * Copies each updatable parameter from the project's 'cgate' Config blocks into cc, adding
     * missing items and overwriting existing values. Unknown names are logged as warnings and
     * skipped, other ConfigException failures abort with TagException, and non-updatable
     * parameters are ignored.
     */
    public final void loadConfigFromProject(ConfigContext cc)
            throws TagException
    {
        if (installation == null)
        {
            throw new TagException("No Installation when loading config from project");
        }
        Project prj = installation.getProject();
        if (prj == null)
        {
            throw new TagException("No Project when loading config");
        }

        for (Enumeration<Config> c = prj.enumerateConfig(); c.hasMoreElements(); )
        {
            Config config = c.nextElement();
            if (config != null && config.getApplication().equals("cgate"))
            {
                for (Enumeration<Property> pe = config.enumerateProperty(); pe.hasMoreElements(); )
                {
                    Property prop = pe.nextElement();

                    String name = prop.getName();
                    String value = prop.getValue();

                    try
                    {
                        ConfigItem ci = ConfigRegistry.instance.getItem(name);

                        // Set updateable configuration parameters
                        if (ci.isUpdatable())
                        {
                            // A parameter not yet in the context is added from its registry item
                            // so the value has an entry to live in.
                            if (!cc.contains(name) == true)
                            {
                                (cc.add(ci)).value = value;
                            }
                            else
                            {
                                (cc.get(name)).value = value;
                            }
                        }
                    }
                    catch (ConfigUnknownParameterException cpx)
                    {
                        SysEvent.log(5, SysEvent.CONFIG_EVENT_CODE, signature,
                                "Config warning: " + cpx.getMessage());
                    }
                    catch (ConfigException cx)
                    {
                        throw new TagException("Config exception: " + cx.getMessage());
                    }
                }
            }
        }
    }

    /**
     * Replace "cgate" configuration within the project
     */
    public final void saveConfigToProject(ConfigContext cc)
            throws TagException
    {
        // Builds one 'cgate' Config from every registered project parameter, replaces all existing
        // 'cgate' configs with it, writes per-network overrides, then rebuilds indexes so the new
        // entries get OIDs.
        if (installation == null)
        {
            throw new TagException("No Installation when saving config to Project");
        }
        Project prj = installation.getProject();
        if (prj == null)
        {
            throw new TagException("No Project when saving config");
        }

        // Construct new Config entry
        Config config = new Config();
        config.setApplication("cgate");
        // Each value comes from cc when present, otherwise from the global setting, which may be
        // null and is stored as such.
        Iterator<String> iterator = ConfigRegistry.instance.getNames();
        if (iterator != null)
        {
            while (iterator.hasNext())
            {
                String name = iterator.next();

                if (name == null)
                {
                    continue;
                }
                if (ConfigRegistry.instance.isProjectParameter(name) == false)
                {
                    continue;
                }
                Property prop = new Property();
                String value = null;
                boolean haveValue = false;
                prop.setName(name);
                if (cc.contains(name) == true)
                {
                    try
                    {
                        value = cc.getValue(name);
                        haveValue = true;
                    }
                    catch (ConfigUnknownParameterException cume)
                    {
                        // ignore
                    }
                }
                if (!haveValue)
                {
                    value = GlobalConfig.get(name, null);
                }
                prop.setValue(value);

                config.addProperty(prop);
            }
        }

        // Find existing config entries and replace any with application="cgate"
        Config[] configList = prj.getConfig();
        Vector<Config> cl = new Vector<Config>();
        // Other configs keep their order and the new 'cgate' one goes last; every older 'cgate'
        // block is dropped, however many there were.
        for (int i = 0; i < configList.length; i++)
        {
            if (!configList[i].getApplication().equals("cgate"))
            {
                cl.add(configList[i]);
            }
        }
        cl.add(config);
        prj.removeAllConfig();
        for (int i = 0; i < cl.size(); i++)
        {
            prj.addConfig(cl.get(i));
        }

        // Set network-specific configuration
        saveNetworkConfigs(prj);

        // Rebuild the database indexes
        this.rebuildIndexes();
    }

    /**
     * Load network interface configuration for all networks
     */
    public final void loadNetworkConfigs(Project prj, com.brinono.cgate.project.Project nprj)
            throws TagException
    {
        // Each tag network is matched to the live network of the same name; names that are missing
        // or not CBusBaseNetwork objects are skipped.
        for (Enumeration<Network> n = prj.enumerateNetwork(); n.hasMoreElements(); )
        {
            Network nw = n.nextElement();
            ManagedObject no = nprj.getConfigSource().getNetworkByName(nw.getAddress());
            if (!(no instanceof CBusBaseNetwork))
            {
                continue;
            }
            CBusBaseNetwork h = (CBusBaseNetwork)no;
            loadNetworkConfig(nw, h.networkConfig);
        }
    }

    /**
     * Replace "cgate" configuration within each network, then
     * reload the configuration into each network.
     */
    private void saveNetworkConfigs(Project prj)
            throws TagException
    {
        for (Enumeration<Network> n = prj.enumerateNetwork(); n.hasMoreElements(); )
        {
            Network nw = n.nextElement();
            com.brinono.cgate.project.Project nprj;
            // The live project is looked up again for every network; a ProjectException is
            // rethrown as TagAddressException.
            try
            {
                nprj = ProjectManager.getProject(this.installation.getProject().getAddress());
            }
            catch (ProjectException ex)
            {
                throw new TagAddressException(ex.getMessage());
            }
            ManagedObject no = nprj.getConfigSource().getNetworkByName(nw.getAddress());
            if (!(no instanceof CBusBaseNetwork))
            {
                continue;
            }
            CBusBaseNetwork bn = (CBusBaseNetwork)no;
            // Order matters: the tag network is written from the live config first, then the live
            // config is cleared and reloaded from the tag network, so it ends holding only
            // updatable parameters that differed from the project.
            saveNetworkConfig(nw, bn);

            // Reload the network configuration from the tag network
            bn.networkConfig.entries.clear();

            loadNetworkConfig(nw, bn.networkConfig);
        }
    }

    private void loadNetworkConfig(Network nw, ConfigContext targetContext)
            throws TagException
    {
        // Same rules as loadConfigFromProject, but reads the network's own 'cgate' configs into
        // targetContext.
        if (installation == null)
        {
            throw new TagException("No Installation when loading config from Network");
        }
        for (Enumeration<Config> c = nw.enumerateConfig(); c.hasMoreElements(); )
        {
            Config config = c.nextElement();
            if (config != null && config.getApplication().equals("cgate"))
            {
                for (Enumeration<Property> pe = config.enumerateProperty(); pe.hasMoreElements(); )
                {
                    Property prop = pe.nextElement();

                    String name = prop.getName();
                    String value = prop.getValue();

                    try
                    {
                        ConfigItem ci = ConfigRegistry.instance.getItem(name);

                        // Set updateable configuration parameters
                        if (ci.isUpdatable())
                        {
                            if (!targetContext.contains(name) == true)
                            {
                                (targetContext.add(ci)).value = value;
                            }
                            else
                            {
                                (targetContext.get(name)).value = value;
                            }
                        }
                    }
                    catch (ConfigUnknownParameterException cpx)
                    {
                        SysEvent.log(5, SysEvent.CONFIG_EVENT_CODE, signature,
                                "Config warning: " + cpx.getMessage());
                    }
                    catch (ConfigException cx)
                    {
                        throw new TagException("Config exception: " + cx.getMessage());
                    }
                }
            }
        }
    }

    /**
     * Writes a 'cgate' Config holding only network parameters whose network value differs,
     * ignoring case, from the project value, or from the global default when the project lacks
     * one. If none differ, the network ends with no 'cgate' Config; rebuilding then gives new
     * entries OIDs.
     */
    private void saveNetworkConfig(Network tn, CBusBaseNetwork n)
            throws TagException
    {
        if (installation == null)
        {
            throw new TagException("No Installation when saving config to Network");
        }

        // Modified network configuration property
        Vector<Property> cl = new Vector<Property>();

        // Add any network parameters that differ from the project values
        Iterator<String> iterator = ConfigRegistry.instance.getNames();
        if (iterator != null)
        {
            while (iterator.hasNext())
            {
                String name = iterator.next();

                if (name == null)
                {
                    continue;
                }
                if (ConfigRegistry.instance.isNetworkParameter(name) == false)
                {
                    continue;
                }

                // Get absolute and relative values for comparison
                String valueRelative = null;
                try
                {
                    valueRelative = n.networkConfig.getValue(name);
                }
                catch (ConfigUnknownParameterException cume)
                {
                    // ignore
                }
                String valueAbsolute = null;
                try
                {
                    valueAbsolute = n.project.tags.getValue(name);
                }
                catch (ConfigUnknownParameterException cume)
                {
                    valueAbsolute = GlobalConfig.get(name, null);
                }

                // A null network value never becomes an override; e.g. network '9600' against
                // project '19200' is stored, while '9600' against '9600' is not.
                if (valueRelative != null && !valueRelative.equalsIgnoreCase(valueAbsolute))
                {
                    Property prop = new Property();
                    prop.setName(name);
                    prop.setValue(valueRelative);
                    cl.add(prop);
                }
            }
        }

        // Find existing config entries and replace any with application="cgate"
        Vector<Config> cc = new Vector<Config>();
        // Other applications' configs are kept in their original order.
        for (int i = 0; i < tn.getConfig().length; i++)
        {
            if (!tn.getConfig(i).getApplication().equals("cgate"))
            {
                cc.add(tn.getConfig(i));
            }
        }

        if (cl.size() > 0)
        {
            // Construct new Config entry
            Config config = new Config();
            config.setApplication("cgate");
            for (Property prop : cl)
            {
                config.addProperty(prop);
            }
            cc.add(config);
        }

        tn.removeAllConfig();
        for (int i = 0; i < cc.size(); i++)
        {
            tn.addConfig(cc.get(i));
        }

        this.rebuildIndexes();
    }

    /**
     * Retrieves the installation
     *
     * @return Installation
     */
    public final Installation getInstallation()
    {
        return installation;
    }

    /**
     * Shares the other database's installation object, and leaves this database's indexes as they
     * were until rebuildIndexes is called.
     */
    public final void copyFrom(TagDatabase db)
    {
        this.installation = db.installation;
    }
    
    public static String getVersion()
    {
        return TagDatabase.dbVersion;
    }

    /**
     * Removes every OID element and puts a newline before each plain opening Project, Network,
     * Application, Unit and InstallationDetail tag; e.g. '<Network><OID>x</OID>' becomes a line
     * break followed by '<Network>'. Tags with attributes are not matched.
     */
    public final String formatXml(String xml)
    {
        // Use regex for speed
        xml = oidPattern.matcher(xml).replaceAll("");
        xml = projectPattern.matcher(xml).replaceAll("\n<Project>");
        xml = networkPattern.matcher(xml).replaceAll("\n<Network>");
        xml = applicationPattern.matcher(xml).replaceAll("\n<Application>");
        xml = unitPattern.matcher(xml).replaceAll("\n<Unit>");
        xml = installationDetailPattern.matcher(xml).replaceAll("\n<InstallationDetail>");
        return xml;
    }

    /**
     * Add a new sub-element as a child of an existing element.
     * @param parentObject The object to add the child to
     * @param fieldName The name of the field to add the child under
     * @return The newly added and referenced object instance
     * @throws TagUpdateException If parent is null or sub-element cannot be added
     */
    public final OIDType addChild(OIDType parentObject, String fieldName) throws TagUpdateException
    {
        // Creates a child through the Castor field handler for fieldName, gives it a new OID, adds
        // it to the OID index under the parent, then stores it in the parent. It reaches the
        // address and tag-name indexes only after rebuildIndexes; checked exceptions escape
        // unchecked through sneakyThrow.
        try
        {
            if (parentObject == null)
            {
                throw new TagUpdateException("Parent is null");
            }

            // Resolve parent descriptor
            XMLClassDescriptor descriptor = descriptorFor(parentObject.getClass());
            if (descriptor == null)
            {
                throw new TagUpdateException("No Object Descriptor found for " + parentObject.getClass().getName());
            }

            Object entry = null;
            try
            {
                XMLFieldDescriptor xfd = descriptor.getFieldDescriptor(fieldName, null, null);
                if (xfd == null)
                {
                    throw new TagUpdateException("No Field Descriptor found for " + fieldName);
                }

                FieldHandler fh = xfd.getHandler();
                // Any failure inside, including a missing field descriptor, is rewrapped as
                // 'Unable to add element' with the original message.
                entry = fh.newInstance(parentObject);
                if (entry instanceof OIDType)
                {
                    // Set new object OID
                    OIDType OT = (OIDType)entry;
                    String newoid = Initializer.generateOid();
                    OT.setOID(newoid);
                    indexOid(parentObject, OT, null);
                }
                fh.setValue(parentObject, entry);
            }
            catch (Exception ex)
            {
                throw new TagUpdateException("Unable to add element: " + ex.getMessage());
            }

            if (!(entry instanceof OIDType))
            {
                throw new TagUpdateException("New object is not an OIDType instance");
            }

            OIDType oidte = (OIDType)entry;

            return oidte;
        }
        catch (Throwable t)
        {
            throw sneakyThrow(t);
        }
    }

    /**
     * Set the specified field to the specified value in the specified object.
     * @param object
     * @param fieldName
     * @param stringValue
     * @throws TagUpdateException
     */
    public final void setField(OIDType object, String fieldName, String stringValue) throws TagUpdateException
    {
        // Converts the string to the field's type and stores it through the Castor handler: String
        // and Date fields receive the raw string, boolean is true only for 'true' ignoring case,
        // and other types need a public String constructor, e.g. Integer("5") for an int wrapper.
        try
        {
            if (object == null)
            {
                throw new TagUpdateException("Object is null");
            }

            // Resolve target field
            XMLClassDescriptor descriptor = descriptorFor(object.getClass());
            if (descriptor == null)
            {
                throw new TagUpdateException("No Object Descriptor found for " + object.getClass().getName());
            }

            // Locate the target field descriptor
            XMLFieldDescriptor xfd = descriptor.getFieldDescriptor(fieldName, null, null);
            if (xfd == null)
            {
                throw new TagUpdateException("Field '" + fieldName + "' not found");
            }
            // OID cannot be changed here because the OID index is keyed by it and would no longer
            // find the object.
            if (!fieldName.equals("OID"))
            {
            }
            else
            {
                throw new TagUpdateException("Field '" + fieldName + "' cannot be changed");
            }

            // Convert value from string
            Class fieldType = xfd.getFieldType();
            Object newValue = null;
            if (fieldType == String.class)
            {
                newValue = stringValue;
            }
            else if (fieldType == boolean.class)
            {
                newValue = new Boolean(stringValue);
            }
            else if (fieldType == Date.class)
            {
                newValue = stringValue;
            }
            else
            {
                try
                {
                    Constructor cons = fieldType.getConstructor(String.class);
                    newValue = cons.newInstance(stringValue);
                }
                catch (NoSuchMethodException ex)
                {
                    throw new TagUpdateException("Cannot resolve to a String: " + ex.getMessage());
                }
                catch (InvocationTargetException ex)
                {
                    throw new TagUpdateException("Cannot resolve to a String: " + ex.getMessage());
                }
                catch (IllegalAccessException ex)
                {
                    throw new TagUpdateException("Cannot resolve to a String: " + ex.getMessage());
                }
                catch (InstantiationException ex)
                {
                    throw new TagUpdateException("Cannot resolve to a String: " + ex.getMessage());
                }
            }

            // Set the new field value
            FieldHandler fh = xfd.getHandler();
            // The index is not touched, so changing an address or tag name here needs a
            // rebuildIndexes before lookups reflect it.
            fh.setValue(object, newValue);
        }
        catch (Throwable t)
        {
            throw sneakyThrow(t);
        }
    }

    /**
     * Rethrow a checked exception from a method that does not declare it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        // The generic cast is erased at runtime, so the original checked exception propagates
        // unchanged; the return type only lets callers write 'throw sneakyThrow(t)'.
        throw (T)thrown;
    }
}
