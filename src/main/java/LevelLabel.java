/**
 * Text item with one number substituted into its string.
 */
public final class LevelLabel extends TextItem
{
    /** Value substituted for "XXXX". */
    public int value;

    /** Shows "XXXX" replaced with value. */
    public final String getText()
    {
        String s = new String(MainCanvas.texts[ 274 ]);

        String v = value + "";
        // If text 274 has no XXXX, the level number is left out of the result.
        if(s.indexOf("XXXX") >= 0)
            s = MainCanvas.replace(s, "XXXX", v);

        return s;
    }

    /** Default constructor. */
    public LevelLabel() {}

    /** Create a level label. */
    public LevelLabel(int depth, boolean visible, int level)
    {
        // The level is stored as given; getText formats it fresh on every call.
        super(7, depth, visible);
        value = level;
    }
}
