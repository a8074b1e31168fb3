/*
 * Reads group definitions from a text file in the configured directory and keeps them as CGroup
 * objects. The constructor names the set "cgroups" and registers it under that name. load splits
 * the file into whitespace-separated words, drops text after '#', and treats line ends as tokens.
 * It builds one CGroup per line from its first word, second word and remaining words. A syntax
 * error or read failure is logged and stops the load, keeping the groups built so far.
 */
package unnamed;

import com.brinono.cgate.sys.SysEvent;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.StreamTokenizer;
import java.util.Vector;

public final class CGroupSet extends BaseObject {

    public Vector<CGroup> groups;

    public CGroupSet() {
        groups = new Vector<CGroup>();
        signature.setName("cgroups", null, false);
        ComponentRegistry.register("cgroups", this);
    }

    public final void load(String s) {
        try {
            // The directory comes from the "config-path" setting, with "config" passed as the
            // default. A missing file lands in the IOException branch.
            FileReader filereader = new FileReader(new File(GlobalConfig.get("config-path", "config"), s));
            StreamTokenizer streamtokenizer = new StreamTokenizer(filereader);
            streamtokenizer.resetSyntax();
            // After resetSyntax, every character above space is a word character, so digits and
            // quotes are plain word characters. Only words (-3), line ends and end of file (-1)
            // come back.
            streamtokenizer.whitespaceChars(0, 32);
            streamtokenizer.wordChars(33, 255);
            streamtokenizer.commentChar('#');
            streamtokenizer.slashSlashComments(false);
            streamtokenizer.eolIsSignificant(true);
            int i = streamtokenizer.nextToken();
            // Each line: a name, a mode, then the group's member words (at least one)
            do {
                if(i == -3 || i == -1)
                {
                    if(i == -1)
                        break;
                    String s1 = streamtokenizer.sval;
                    i = streamtokenizer.nextToken();
                    // A line with a name but no second or third word, e.g. "kitchen" alone, stops
                    // the whole load.
                    if(i != -3)
                    {
                        reportSyntaxError(s1);
                        break;
                    }
                    String s2 = streamtokenizer.sval;
                    i = streamtokenizer.nextToken();
                    if(i != -3)
                    {
                        reportSyntaxError(s1);
                        break;
                    }
                    String s3 = streamtokenizer.sval;
                    Vector vector = new Vector();
                    vector.addElement(s3);
                    // Collects words until a line end or end of file. That token stays in i for
                    // the next pass, which is why continue does no read.
                    for(i = streamtokenizer.nextToken(); i == -3; i = streamtokenizer.nextToken())
                    {
                        String s4 = streamtokenizer.sval;
                        vector.addElement(s4);
                    }

                    CGroup cgroup = new CGroup(s1, s2, vector);
                    // Groups are appended rather than replaced, so calling load twice keeps the
                    // first file's groups too.
                    groups.addElement(cgroup);
                    continue;
                }
                // Line-end tokens, including those of blank and comment lines, are skipped here.
                i = streamtokenizer.nextToken();
            } while(true);
            filereader.close();
            return;
        }
        catch(IOException ioexception) {
            SysEvent.log(1, 933, signature, (new StringBuilder()).append("Can't open C-Groups file: ").append(s).toString());
            return;
        }
    }

    public void reportSyntaxError(String s) {
        SysEvent.log(1, 934, signature, (new StringBuilder()).append("Syntax error in C-Group file: ").append(s).toString());
    }
}
