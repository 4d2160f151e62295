/**
 * Type 1 goal cell completed by Board.activateType1 once the reported value reaches value. Its
 * label puts value into the XXXX placeholder of text 268.
 */
final class ValueCell extends Cell
{
    public int value;

    public ValueCell()
    {
        super();
    }

    public ValueCell(int value)
    {
        super(1, 2);
        this.value = value;
    }

    public final String label()
    {
        String msg = new String(GameCanvas.texts[268]);
        String val = new StringBuffer().append("").append(value).toString();

        if(msg.indexOf("XXXX") >= 0)
            msg = GameCanvas.replace(msg, "XXXX", val);

        return msg;
    }
}
