package app.reader.library.text.language;

/**
 * Stand-in (stubs/lib) for the e-book text engine's language manager (hyphenation and text
 * direction rules per language); this one only keeps the current language.
 */
public final class LanguageManager {
    private static final LanguageManager instance = new LanguageManager();
    private volatile String language;

    public static LanguageManager getInstance() {
        return instance;
    }

    public void setLanguage(String language) {
        this.language = language;
    }
}
