/*
 * Loads and saves a project's tag database. A path ending in ".db" goes through XmlToSqlConverter,
 * and any other path is UTF-8 XML handled with Castor. A successful load or save records its URL,
 * so a later save with a null URL goes back to that file. The installation, sourceUrl,
 * projectAddress and dirty flag change only after a read or write succeeds; a failure leaves them
 * as they were.
 */
package unnamed;

import com.brinono.cgate.tag.TagException;
import com.brinono.cgate.tag.TagFilenameException;
import com.brinono.cgate.tag.TagReadException;
import com.brinono.cgate.tag.model.Installation;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.exolab.castor.xml.Marshaller;
import org.exolab.castor.xml.Unmarshaller;
import org.exolab.castor.xml.XMLContext;

/**
 * The tag database of a project, read from and written to an XML file (Castor) or a project
 * database file (".db").
 */
public final class CBusTagDatabase extends TagDatabase
{
    /** The file the database was read from; a save without a URL writes here. */
    private URL sourceUrl;

    @Override
    public void loadFromFile(String filename)
            throws TagException
    {
        try
        {
            // Passes the current projectAddress as the name, so the project name is kept. Only
            // URL-building failures are turned into TagFilenameException here.
            loadFromFileWithUrl(projectAddress, new File(filename).toURI().toURL());
        }
        catch (IOException ex)
        {
            throw new TagFilenameException("Bad filename: " + filename);
        }
    }

    @Override
    public void loadFromFileWithUrl(String name, URL url)
            throws TagFilenameException, TagReadException
    {
        if (url == null)
        {
            throw new TagFilenameException("No file for project " + name);
        }
        Installation inst;
        // The suffix decides the format: ".db" is read by the converter, and anything else is
        // parsed as XML.
        if (isDatabase(url))
        {
            try
            {
                inst = XmlToSqlConverter.readInstallation(toFile(url));
            }
            catch (Exception ex)
            {
                throw new TagReadException("Can't read " + url + ": " + ex.getMessage());
            }
        }
        else
        {
            try (Reader in = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8))
            {
                inst = (Installation)fromXml(in, Installation.class);
            }
            catch (IOException ex)
            {
                // Failures while opening or reading the stream count as filename errors; failures
                // while unmarshalling become TagReadException.
                throw new TagFilenameException("Can't open " + url + ": " + ex.getMessage());
            }
            catch (Exception ex)
            {
                throw new TagReadException("Can't read " + url + ": " + ex.getMessage());
            }
        }
        // A null name keeps the current project address.
        if (name != null)
        {
            projectAddress = name;
        }
        // Assigned only after a successful read, so a failed load leaves the previous database in
        // place.
        installation = inst;
        sourceUrl = url;
        // Runs after the installation is replaced, so the indexes match the new data.
        rebuildIndexes();
        dirty = false;
    }

    /**
     * Writes the database to the given file, or with null to the file it was read from.
     */
    @Override
    public void loadFromUrl(URL url)
            throws TagException
    {
        if (url == null)
        {
            // With no URL given, the file last loaded or saved is used.
            url = sourceUrl;
        }
        if (url == null)
        {
            throw new TagFilenameException("No file to save project " + projectAddress + " into");
        }
        if (installation == null)
        {
            throw new TagException("No tag database to save.");
        }
        // The modified date is stamped before writing, and it stays set even if the write then
        // fails.
        installation.setModified(new Date());
        File file;
        try
        {
            file = toFile(url);
        }
        catch (URISyntaxException ex)
        {
            throw new TagFilenameException("Bad file URL: " + url);
        }
        try
        {
            // getParentFile is null for a bare file name, which has no directories to create.
            if (file.getParentFile() != null)
            {
                file.getParentFile().mkdirs();
            }
            if (isDatabase(url))
            {
                XmlToSqlConverter.writeInstallation(installation, file);
            }
            else
            {
                String xml = toXml(installation);
                // The previous file is kept as "<file>.old".
                File old = new File(file.getPath() + ".old");
                if (file.exists())
                {
                    // An earlier ".old" file is deleted first so the rename has a free target. For
                    // example, saving "a.xml" moves the previous "a.xml" to "a.xml.old".
                    old.delete();
                    file.renameTo(old);
                }
                try (Writer out = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8))
                {
                    out.write(xml);
                }
            }
        }
        catch (Exception ex)
        {
            // Any write failure becomes a TagException naming the file; sourceUrl and dirty stay
            // unchanged.
            throw new TagException("Can't write " + file + ": " + ex.getMessage());
        }
        // For example, after saving to "copy.xml", a save with null writes "copy.xml" again.
        sourceUrl = url;
        dirty = false;
    }

    /**
     * A tag database object read from XML text.
     */
    public static Object fromXml(Reader in, Class<?> type)
            throws Exception
    {
        Unmarshaller unmarshaller = new XMLContext().createUnmarshaller();
        unmarshaller.setClass(type);
        // Unknown elements are skipped instead of failing the read, and validation is off.
        unmarshaller.setIgnoreExtraElements(true);
        unmarshaller.setValidation(false);
        return unmarshaller.unmarshal(in);
    }

    /**
     * A tag database object (the installation or a part of it) as XML text.
     */
    public static String toXml(Object object)
            throws Exception
    {
        StringWriter sw = new StringWriter();
        SAXTransformerFactory tf = (SAXTransformerFactory)TransformerFactory.newInstance();
        TransformerHandler th = tf.newTransformerHandler();
        th.getTransformer().setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        th.getTransformer().setOutputProperty(OutputKeys.INDENT, "yes");
        // Sets a two-space indent; the key is an output property of the JDK's built-in
        // transformer.
        th.getTransformer().setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
        th.setResult(new StreamResult(sw));
        Marshaller marshaller = new XMLContext().createMarshaller();
        marshaller.setValidation(false);
        marshaller.setContentHandler(th);
        marshaller.marshal(object);
        return sw.toString();
    }

    private static boolean isDatabase(URL url)
    {
        // The test ignores case, so "Project.DB" also counts as a database.
        return url.getPath().toLowerCase().endsWith(".db");
    }

    private static File toFile(URL url)
            throws URISyntaxException
    {
        // toURI throws URISyntaxException for a URL that is not a valid URI, such as one with an
        // unescaped space.
        return new File(url.toURI());
    }
}
