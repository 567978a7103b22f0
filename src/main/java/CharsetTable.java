import java.io.DataInputStream;
import java.io.IOException;

/**
 * Turns text into the glyph codes of the bitmap fonts. The table is one writeUTF string that holds
 * the characters in code order, the first one code 1; code 0 is no character.
 */
public final class CharsetTable {
    private String characters;
    private boolean skipUnknown;

    public CharsetTable(String resource, boolean skipUnknown) throws IOException {
        DataInputStream input = new DataInputStream(getClass().getResourceAsStream(resource));
        characters = input.readUTF();
        input.close();
        this.skipUnknown = skipUnknown;
    }

    /**
     * The codes of a text, one byte a character, four characters packed in each int with the first
     * in the low byte; the last int ends in a 0 byte. A character not in the table is left out, or
     * else drawn as the first one (the space).
     */
    public int[] toCodes(String text) {
        StringBuffer codes = new StringBuffer();
        for (int index = 0; index < text.length(); index++) {
            int code = characters.indexOf(text.charAt(index)) + 1;
            if (code > 0 || !skipUnknown) {
                codes.append((char) Math.max(code, 1));
            }
        }
        return BitmapFont.pack(codes.toString());
    }
}
