package translator;

/**
 * A resource editor that can spell check a text.
 */
public interface Spellcheckable {

    /**
     * Tells whether the text holds a misspelled word.
     */
    boolean globalCheckSpell(String string);
}
