/**
 * Two-value display label.
 *
 * Shows a formatted string containing two numbers,
 * substituted for XXXX and YYYY.
 */
public final class DualLevelLabel extends TextItem
{
    /** Value substituted for "XXXX". */
    public int first;

    /** Value substituted for "YYYY". */
    public int second;

    /** Shows "XXXX" -> first, "YYYY" -> second substitution. */
    public final String getText()
    {
        String s = new String(MainCanvas.texts[ 273 ]);

        {
            // XXXX takes first and YYYY takes second. Each placeholder is replaced only if it is
            // present in text 273.
            String v1 = first + "";
            if(s.indexOf("XXXX") >= 0)
                s = MainCanvas.replace(s, "XXXX", v1);
        }
        {
            String v2 = second + "";
            if(s.indexOf("YYYY") >= 0)
                s = MainCanvas.replace(s, "YYYY", v2);
        }
        return s;
    }

    /** Default constructor. */
    public DualLevelLabel()
    {}

    /** Create a two-value label with initial values. */
    public DualLevelLabel(int depth, boolean visible, int firstValue, int secondValue)
    {
        // Swapping firstValue and secondValue swaps the two numbers shown.
        super(5, depth, visible);
        first = firstValue;
        second = secondValue;
    }
}
