/**
 * Pairs a text string with a byte kind code, both publicly mutable.
 */
public final class Token {
    public String text;

    public byte kind;

    public Token(String text, byte kind) {
        this.text = text;
        this.kind = kind;
    }
}
