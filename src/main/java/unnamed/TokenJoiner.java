package unnamed;

import java.util.StringTokenizer;

/**
 * Joins the tokens left in a tokenizer.
 */
public final class TokenJoiner
{
    /**
     * The tokens left in st joined by sep; "" when none is left.
     */
    public static String joinTokens(StringTokenizer st, String sep)
    {
        StringBuilder sb = new StringBuilder();
        while (st.hasMoreTokens())
        {
            // The separator goes only between tokens: "a b" with "," gives "a,b". Consumes the
            // tokenizer.
            if (sb.length() > 0)
            {
                sb.append(sep);
            }
            sb.append(st.nextToken());
        }
        return sb.toString();
    }
}
