package org.geometerplus.zlibrary.text.view;

/**
 * Stand-in (stubs/lib) for the e-book text engine's word region soul; d the word, whose g is its
 * text.
 */
public class q extends u.g {
    public final Word d;

    public q(String word) {
        this.d = new Word(word);
    }

    public static class Word {
        public final String g;

        Word(String text) {
            this.g = text;
        }
    }
}
