package unnamed;

import com.brinono.cgate.cmd.Response;

/**
 * One difference between the tag database and the server: kind 1 is missing in the tag database,
 * 2 missing in the server, 3 a field that differs.
 */
public final class VerifyMismatch
{
    public int kind;
    public String tagAddress;
    public String cgateAddress;
    public String message;

    public VerifyMismatch(int kind, String tagAddress, String cgateAddress, String message)
    {
        this.kind = kind;
        this.tagAddress = tagAddress;
        this.cgateAddress = cgateAddress;
        this.message = message;
    }

    public void visit(Response response)
    {
        // A null response is ignored.
        if (response != null)
        {
            // The code is 300 plus the kind: 301 missing in the tag database, 302 missing in the
            // server, 303 a differing field.
            response.setResponse(300 + kind, toString());
        }
    }

    @Override
    public String toString()
    {
        return "tag=" + tagAddress + " cgate=" + cgateAddress + " " + message;
    }
}
