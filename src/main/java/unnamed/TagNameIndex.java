/*
 * Keeps a sorted map from each tag name to a list of entries, so one name can map to several
 * entries. Every public method synchronizes on the index, so calls to it never interleave. find
 * returns null for a null name, an unknown name or an empty list, and a new array otherwise.
 * remove drops entries whose item is the same object (compared with ==, not equals) and deletes
 * the name once its list is empty.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * Index from tag name to the entries that carry it; several entries may share a name.
 */
public final class TagNameIndex
{
    private TreeMap<String, ArrayList<IndexEntry>> entries = new TreeMap<String, ArrayList<IndexEntry>>();

    public synchronized void add(String tagName, IndexEntry entry)
    {
        ArrayList<IndexEntry> list = entries.get(tagName);
        if (list == null)
        {
            list = new ArrayList<IndexEntry>();
            entries.put(tagName, list);
        }
        list.add(entry);
    }

    public synchronized Object[] find(String tagName)
    {
        if (tagName == null)
        {
            return null;
        }
        ArrayList<IndexEntry> list = entries.get(tagName);
        if (list == null || list.isEmpty())
        {
            return null;
        }
        return list.toArray();
    }

    public synchronized ArrayList<IndexEntry> findByPrefix(String prefix)
    {
        ArrayList<IndexEntry> result = new ArrayList<IndexEntry>();
        for (Map.Entry<String, ArrayList<IndexEntry>> e : entries.entrySet())
        {
            // A null prefix matches every name, so findByPrefix(null) returns every entry, grouped
            // by name in sorted order.
            if (prefix == null || e.getKey().startsWith(prefix))
            {
                result.addAll(e.getValue());
            }
        }
        return result;
    }

    public synchronized void remove(String tagName, Object item)
    {
        ArrayList<IndexEntry> list = entries.get(tagName);
        if (list == null)
        {
            return;
        }
        for (Iterator<IndexEntry> i = list.iterator(); i.hasNext(); )
        {
            if (i.next().item == item)
            {
                i.remove();
            }
        }
        if (list.isEmpty())
        {
            entries.remove(tagName);
        }
    }

    public synchronized void clear()
    {
        entries.clear();
    }
}
