/**
 * Text item with one number substituted into its string.
 */
public final class StatLabel extends TextItem
{
    /** Value substituted for "XXXX". */
    public int value;

    /** Shows "XXXX" replaced with value string. */
    public final String getText()
    {
        String s = new String(MainCanvas.texts[ 269 ]);

        String valStr = value + "";
        // If text 269 lacks XXXX, the value is silently left out of the result.
        if(s.indexOf("XXXX") >= 0)
            s = MainCanvas.replace(s, "XXXX", valStr);

        return s;
    }

    /** Default constructor. */
    public StatLabel() {}

    /** Create a stat label with a value. */
    public StatLabel(int depth, boolean visible, int v)
    {
        // The value is stored as given; getText formats it fresh on each call.
        super(4, depth, visible);
        value = v;
    }
}
