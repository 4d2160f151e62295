/**
 * Text item with one number substituted into its string.
 */
public final class CounterLabel extends TextItem
{
    /** Value substituted for "XXXX". */
    public int value;

    /** Shows "XXXX" replaced with value. */
    public final String getText()
    {
        // No constructor here sets value, so XXXX shows 0 until the field is assigned.
        String s = new String(MainCanvas.texts[ 279 ]);

        String v = value + "";
        if(s.indexOf("XXXX") >= 0)
            s = MainCanvas.replace(s, "XXXX", v);

        return s;
    }
}
