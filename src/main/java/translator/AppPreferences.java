package translator;

import java.util.Locale;

/**
 * The editor's preferences. Each takes the Java system property of its own name when one is
 * given, e.g. -DeditorEmbeded=false opens documents in LibreOffice's own window.
 */
public class AppPreferences {

    /** 1 turns spell checking of the target pane on. */
    public static int spellChecker = Integer.getInteger("spellChecker", 1);
    /** Documents open in a tab of the editor instead of their own window. */
    public static boolean editorEmbeded = Boolean.parseBoolean(System.getProperty("editorEmbeded", "true"));
    /** 0 is Linux, 1 any other system. */
    public static int operatingSystem = Integer.getInteger("operatingSystem", System.getProperty("os.name").startsWith("Linux") ? 0 : 1);
    /** The folder the file chooser opens in. */
    public static String fileDirectory = System.getProperty("fileDirectory", System.getProperty("user.home"));
    /** The tag that opens each extracted segment. */
    public static String segFormat = System.getProperty("segFormat", "<x id=\"0\" ctype=\"x-break\" equiv-text=\" \"/>");

    /**
     * The JVM's default locale. The menu texts follow it, and so does spell checking when no
     * project names a target language.
     */
    public static Locale getUserLocale() {
        return Locale.getDefault();
    }
}
