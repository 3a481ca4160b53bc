/*
 * Holds a TextView's text for the parser, and stores an empty string in place of null.
 */
package viewelements;

/**
 * The text of a TextView.
 */
public class TextElement extends ViewElement {
    private final CharSequence text;

    public TextElement(CharSequence text) {
        this.text = text != null ? text : "";
    }

    public CharSequence getText() {
        return text;
    }
}
