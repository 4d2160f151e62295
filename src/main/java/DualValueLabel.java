/**
 * Two-value display label.
 *
 * Shows a formatted string containing two numbers,
 * substituted for XXXX and YYYY.
 */
public final class DualValueLabel extends TextItem
{
    /** Value substituted for "XXXX". */
    public int first;

    /** Value substituted for "YYYY". */
    public int second;

    /** Shows "XXXX" -> first, "YYYY" -> second substitution. */
    public final String getText()
    {
        String s = new String(MainCanvas.texts[ 276 ]);

        String v1 = first + "";
        // XXXX is replaced before YYYY. For example, first 3 and second 7 turn "XXXX/YYYY" into
        // "3/7".
        if(s.indexOf("XXXX") >= 0)
            s = MainCanvas.replace(s, "XXXX", v1);

        String v2 = second + "";
        if(s.indexOf("YYYY") >= 0)
            s = MainCanvas.replace(s, "YYYY", v2);

        return s;
    }

    /** Default constructor. */
    public DualValueLabel() {}

    /** Create a dual-value label. */
    public DualValueLabel(int depth, boolean visible, int firstValue, int secondValue)
    {
        // Argument firstValue fills first (XXXX) and secondValue fills second (YYYY).
        super(6, depth, visible);
        first = firstValue;
        second = secondValue;
    }
}
