/**
 * Static text label.
 * Displays a fixed string with no substituted value.
 */
public final class StaticLabel extends TextItem
{
    /** Returns the fixed static text string. */
    public final String getText()
    {
        // Text 272 is shown unchanged, so this label has no value field.
        return new String(MainCanvas.texts[ 272 ]);
    }

    /** Default constructor. */
    public StaticLabel() {}

    /** Create a static label. */
    public StaticLabel(int depth, boolean visible)
    {
        super(3, depth, visible);
    }
}
