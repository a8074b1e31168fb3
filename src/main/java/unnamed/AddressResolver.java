package unnamed;

import com.brinono.cgate.cbus.core.CBusBaseNetwork;
import com.brinono.cgate.sys.AddressParseException;
import com.brinono.cgate.sys.AddressSyntaxException;
import com.brinono.cgate.sys.DoesNotExistException;

import java.util.Locale;
import java.util.StringTokenizer;

/**
 * Resolves object addresses to the objects they name.
 * <p>
 * A name without "/" that is registered in the ComponentRegistry (such as "cc" or "cmd1") names that
 * component. Any other address is a path: "//PROJECT/254/56/1" names project, network, application
 * and group; a path without the leading "//PROJECT" is taken within the project of the given base,
 * or the default project when the base is null. The project object is looked up in the
 * ComponentRegistry and the rest of the path is handed to its visitAddress, each object taking its
 * own token and passing the remaining tokens on. A path that does not resolve is looked up once
 * more through the TagLookup, when one is set, as a path of tag names.
 * <p>
 * Numbers in addresses are decimal, or hexadecimal after a "$".
 */
public final class AddressResolver
{

    /**
     * The lookup is static, so a new one applies to every later resolve. Passing null turns the
     * tag fallback off.
     */
    public static void setTagLookup(TagLookup taglookup)
    {
        tagLookup = taglookup;
    }

    public static AddressMatchSet resolve(String base, String address, boolean create, String option)
        throws AddressParseException
    {
        // A null or blank address is refused before any lookup is made.
        if(address == null || address.trim().length() == 0)
            throw new AddressSyntaxException("No address given");
        address = address.trim();
        AddressMatchSet addressmatchset = new AddressMatchSet();
        // A bare name is tried as a component first. If no component has that name, the name is
        // read as a path, so "254" becomes "//HOME/254" under project HOME.
        if(address.indexOf('/') < 0)
        {
            ManagedObject managedobject = ComponentRegistry.find(address);
            if(managedobject != null)
            {
                addressmatchset.add(managedobject);
                return addressmatchset;
            }
        }
        // From here on the path always starts with "//" and a project.
        String path = absolutePath(base, address);
        try
        {
            visitPath(path, create, addressmatchset, option);
        }
        catch(AddressParseException addressparseexception)
        {
            // When the path fails, it is retried as tag names. The first error is rethrown when
            // there is no lookup or no tag comes back.
            String as[] = null;
            if(tagLookup != null)
                as = tagLookup.getTags(projectOf(path), path);
            if(as == null || as.length == 0)
                throw addressparseexception;
            // Every tag is resolved under the failed path's project and adds to the same set. A
            // tag that fails to resolve throws, and the matches gathered so far are not returned.
            for(int i = 0; i < as.length; i++)
                visitPath(absolutePath(path, as[i]), create, addressmatchset, option);
        }
        return addressmatchset;
    }

    /**
     * The unit number of a unit address ("//PROJECT/254/p/12" or "//PROJECT/p/254/12"), or -1 when
     * the address does not name a unit.
     */
    public static int resolveUnitId(String base, String address)
        throws AddressParseException
    {
        // The tokens include the project, so "//HOME/254/p/12" gives HOME, 254, p and 12.
        String as[] = pathTokens(absolutePath(base, address));
        if(as.length != 4)
            return -1;
        String s;
        // Both "254/p/12" and "p/254/12" are accepted. The unit number is the last token in either
        // order.
        if(as[2].equalsIgnoreCase("p"))
            s = as[3];
        else
        if(as[1].equalsIgnoreCase("p"))
            s = as[3];
        else
            return -1;
        try
        {
            // A unit number runs from 0 to 255. "12" and "$C" both give 12.
            return parseInRange(s, 0, 255);
        }
        catch(NumberFormatException numberformatexception)
        {
            throw new AddressSyntaxException((new StringBuilder("Invalid unit address: ")).append(s).toString());
        }
    }

    /**
     * The network an address lies in, or null when that part of the address is not a network.
     */
    public static CBusBaseNetwork resolveNetwork(String base, String address)
        throws AddressParseException
    {
        String as[] = pathTokens(absolutePath(base, address));
        if(as.length < 2)
            throw new AddressSyntaxException("No network in address");
        // In "//HOME/p/254/..." the network follows "p". Otherwise the network is the token right
        // after the project.
        String s = as[1].equalsIgnoreCase("p") && as.length > 2 ? as[2] : as[1];
        // The path is already absolute, so no base is needed. Passing false means nothing is
        // created.
        AddressMatchSet addressmatchset = resolve(null, (new StringBuilder("//")).append(as[0]).append("/").append(s).toString(), false, null);
        // getMatch returns null when nothing matched, and null fails the instanceof test.
        ManagedObject managedobject = addressmatchset.getMatch(0);
        if(managedobject instanceof CBusBaseNetwork)
            return (CBusBaseNetwork)managedobject;
        else
            return null;
    }

    /**
     * The form in which parameter and method names are looked up: trimmed and in lower case.
     */
    public static String normalise(String s)
    {
        if(s == null)
            return null;
        else
            return s.trim().toLowerCase(Locale.ENGLISH);
    }

    /**
     * A number, decimal or hexadecimal after "$".
     */
    public static int parseNumber(String s)
        throws NumberFormatException
    {
        if(s == null)
            throw new NumberFormatException("No number");
        s = s.trim();
        // "$1F" gives 31. A lone "$" throws, because an empty string does not parse.
        if(s.startsWith("$"))
            return Integer.parseInt(s.substring(1), 16);
        else
            return Integer.parseInt(s);
    }

    /**
     * A number from min to max; anything else throws NumberFormatException.
     */
    public static int parseInRange(String s, int min, int max)
        throws NumberFormatException
    {
        int i = parseNumber(s);
        // Both bounds are included, so parseInRange("255", 0, 255) returns 255.
        if(i < min || i > max)
            throw new NumberFormatException((new StringBuilder()).append(s).append(" is not in the range ").append(min).append(" to ").append(max).toString());
        else
            return i;
    }

    /**
     * Takes a level, 0 to 255, from the tokens.
     */
    public static int parseLevel(StringTokenizer stringtokenizer)
        throws NumberFormatException
    {
        if(!stringtokenizer.hasMoreTokens())
            throw new NumberFormatException("No level");
        else
            return parseInRange(stringtokenizer.nextToken(), 0, 255);
    }

    /**
     * Takes a time in seconds from the tokens: a number with an optional unit, "s" for seconds or
     * "m" for minutes ("90", "90s" and "1.5m" are the same time). With no token left the time is 0
     * when optional.
     */
    public static int parseTime(StringTokenizer stringtokenizer, boolean optional)
        throws NumberFormatException
    {
        if(!stringtokenizer.hasMoreTokens())
        {
            if(optional)
                return 0;
            else
                throw new NumberFormatException("No time");
        }
        // The unit letter is checked after lower-casing, so "2M" means two minutes.
        String s = stringtokenizer.nextToken().toLowerCase(Locale.ENGLISH);
        double d = 1.0D;
        if(s.endsWith("m"))
        {
            d = 60D;
            s = s.substring(0, s.length() - 1);
        } else
        if(s.endsWith("s"))
            s = s.substring(0, s.length() - 1);
        // "1.5m" gives 1.5 * 60 = 90. Double.parseDouble also accepts forms such as "1e2" and
        // "Infinity".
        double d1 = Double.parseDouble(s) * d;
        // NaN fails every comparison, so it needs its own test. The upper bound keeps the int cast
        // in range and refuses infinity.
        if(Double.isNaN(d1) || d1 < 0.0D || d1 > 2147483647D)
            throw new NumberFormatException((new StringBuilder("Bad time: ")).append(s).toString());
        else
            return (int)Math.round(d1);
    }

    private static void visitPath(String path, boolean create, AddressMatchSet addressmatchset, String option)
        throws AddressParseException
    {
        // Empty tokens are skipped, so "//HOME//254" is read as HOME and 254.
        StringTokenizer stringtokenizer = new StringTokenizer(path, "/", false);
        if(!stringtokenizer.hasMoreTokens())
            throw new AddressSyntaxException("No project in address");
        String s = stringtokenizer.nextToken();
        // The first token must name a registered component, which is taken as the project.
        ManagedObject managedobject = ComponentRegistry.find(s);
        if(managedobject == null)
            throw new DoesNotExistException((new StringBuilder("Project not found: ")).append(s).toString());
        // The project and the objects below it each take their own token and pass the rest on,
        // adding matches to the set.
        managedobject.visitAddress(stringtokenizer, create, addressmatchset, true, option);
    }

    /**
     * The address as a path from its project: "//PROJECT/..." stays as it is, any other address is
     * put under the project of the base.
     */
    private static String absolutePath(String base, String address)
    {
        if(address.startsWith("//"))
            return address;
        // The base may be a bare project name or a full path. Only its first token is used.
        String s = base != null ? projectOf(base) : null;
        // With no base, or a base without tokens, the project comes from the "project.default"
        // setting, with "system" as its default.
        if(s == null)
            s = GlobalConfig.get("project.default", "system");
        int i;
        // Leading slashes are dropped, so "/254" and "254" both become "//HOME/254".
        for(i = 0; i < address.length() && address.charAt(i) == '/'; i++);
        return (new StringBuilder("//")).append(s).append("/").append(address.substring(i)).toString();
    }

    /**
     * The project part of a base or path: "HOME", "//HOME" and "//HOME/254" all give "HOME".
     */
    private static String projectOf(String s)
    {
        StringTokenizer stringtokenizer = new StringTokenizer(s, "/", false);
        if(stringtokenizer.hasMoreTokens())
            return stringtokenizer.nextToken();
        else
            return null;
    }

    /**
     * Splits on "/" and drops empty tokens, so for an absolute path the project is element 0.
     */
    private static String[] pathTokens(String path)
    {
        StringTokenizer stringtokenizer = new StringTokenizer(path, "/", false);
        String as[] = new String[stringtokenizer.countTokens()];
        for(int i = 0; i < as.length; i++)
            as[i] = stringtokenizer.nextToken();

        return as;
    }

    /**
     * Shared by every caller. While it is null, unresolved paths are not retried as tags.
     */
    private static TagLookup tagLookup = null;
}
