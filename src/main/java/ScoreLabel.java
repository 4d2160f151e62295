/**
 * Text item with one number substituted into its string.
 */
public final class ScoreLabel extends TextItem
{
    /** Value substituted for "XXXX". */
    public int value;

    /** Shows "XXXX" replaced with value. */
    public final String getText()
    {
        String s = new String(MainCanvas.texts[ 277 ]);

        String v = value + "";
        // If text 277 has no XXXX, it is returned as is and the score is not shown.
        if(s.indexOf("XXXX") >= 0)
            s = MainCanvas.replace(s, "XXXX", v);

        return s;
    }

    /** Default constructor. */
    public ScoreLabel() {}

    /** Create a score label. */
    public ScoreLabel(int depth, boolean visible, int score)
    {
        super(9, depth, visible);
        // The score is kept as given; a negative one prints with a minus sign.
        value = score;
    }
}
