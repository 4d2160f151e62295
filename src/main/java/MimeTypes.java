/**
 * MIME type strings by index.
 * Index 13 is audio/amr (all others audio/midi).
 */
public interface MimeTypes
{
    /**
     * Valid indexes are 0 to 18; only index 13 is AMR, all others MIDI.
     */
    String[] mimeTypes = {
        "audio/midi", "audio/midi", "audio/midi", "audio/midi",
        "audio/midi", "audio/midi", "audio/midi", "audio/midi",
        "audio/midi", "audio/midi", "audio/midi", "audio/midi",
        "audio/midi", "audio/amr",  "audio/midi", "audio/midi",
        "audio/midi", "audio/midi", "audio/midi"
    };
}
