package unnamed;

import com.brinono.cgate.cbus.pp.PPException;
import com.brinono.cgate.cbus.pp.unitspec.Param;
import com.brinono.cgate.cbus.pp.unitspec.Parameters;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

import org.exolab.castor.xml.Unmarshaller;

/**
 * A unit specification file: the program parameters of one unit type and version, read from
 * the pp.spec-base-directory folder (default unitspec/).
 */
public class ParsedUnitSpec
{

    private String fileName;
    private Vector<Param> params = new Vector<Param>();

    public ParsedUnitSpec(String fileName)
    {
        this.fileName = fileName;
    }

    public void load() throws PPException
    {
        File file = new File(fileName);
        if (!file.isAbsolute())
        {
            // A relative name is taken under the configured base directory, not the working
            // directory.
            file = new File(GlobalConfig.get("pp.spec-base-directory", "unitspec/"), fileName);
        }
        Parameters parameters;
        try (InputStreamReader in = new InputStreamReader(new FileInputStream(file), "UTF-8"))
        {
            Unmarshaller unm = new Unmarshaller(Parameters.class);
            // Validation is off, so the file is read without checking it against a schema.
            unm.setValidation(false);
            parameters = (Parameters)unm.unmarshal(in);
        }
        catch (IOException e)
        {
            throw new PPException("I/O error reading spec file " + e.getMessage());
        }
        catch (Exception e)
        {
            throw new PPException("Bad unit specification " + fileName + ": " + e.getMessage());
        }
        // The old params are replaced only after the whole file has parsed, so a failed load keeps
        // the earlier ones.
        params.clear();
        for (Param p : parameters.getParam())
        {
            // Each parameter records the name as given, not the resolved path.
            p.setSourceSpec(fileName);
            params.add(p);
        }
    }

    public Iterator<Param> getAllParams()
    {
        return params.iterator();
    }

    /**
     * The parameters named or tagged by any of the tags; all of them when there are no tags.
     */
    public Iterator<Param> getParamsByTags(ArrayList<String> tags)
    {
        if (tags == null || tags.isEmpty()) return params.iterator();
        Vector<Param> found = new Vector<Param>();
        for (Param p : params)
        {
            for (String tag : tags)
            {
                // A parameter is added once even when several of its tags match.
                if (p.hasTag(tag))
                {
                    found.add(p);
                    break;
                }
            }
        }
        return found.iterator();
    }

    /**
     * The parameter of that name; an array index ("Name[3]") is ignored.
     */
    public Param getParam(String name)
    {
        if (name == null) return null;
        int i = name.indexOf('[');
        // Only an index after the first character is stripped; a name starting with '[' is
        // searched as it is.
        if (i > 0) name = name.substring(0, i);
        for (Param p : params)
        {
            // Names match without regard to case, and the first match wins.
            if (name.equalsIgnoreCase(p.getName())) return p;
        }
        return null;
    }


    /**
     * A file name without its extension: "event.log" gives "event".
     */
    public static String baseName(String s)
    {
        // Only the last dot counts: "a.b.c" gives "a.b", and a name without a dot comes back
        // unchanged.
        int i = s.lastIndexOf('.');
        return i < 0 ? s : s.substring(0, i);
    }
}
