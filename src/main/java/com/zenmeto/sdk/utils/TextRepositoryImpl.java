/*
 * Looks a text up first among the values set at runtime for the language, then among the app's
 * string resources named by the code, and otherwise returns the code itself. Set values live in
 * one static map per language, shared by every instance and guarded by the class lock.
 */
package com.zenmeto.sdk.utils;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Texts set by the host (kept for the whole process, per language) over the app's string
 * resource of the same name; a code with neither is returned as it is.
 */
public class TextRepositoryImpl implements TextRepository {

    private static final Map<String, Map<String, String>> TEXTS = new HashMap<>();

    private final Context context;

    public TextRepositoryImpl(Context context) {
        this.context = context;
    }

    /**
     * Creates and registers an empty map on a language's first use, so an unknown language reads
     * as empty rather than null.
     */
    private static synchronized Map<String, String> language(String language) {
        Map<String, String> texts = TEXTS.get(language);
        if (texts == null) {
            texts = new HashMap<>();
            TEXTS.put(language, texts);
        }
        return texts;
    }

    @Override
    public String getText(String language, String code) {
        String text;
        synchronized (TextRepositoryImpl.class) {
            text = language(language).get(code);
        }
        if (text != null) {
            return text;
        }
        // getIdentifier returns 0 for a missing resource, and a null context also gives 0, so a
        // code such as btn_x with no set value and no resource comes back as btn_x.
        int id = context == null ? 0 : context.getResources().getIdentifier(code, "string", context.getPackageName());
        return id != 0 ? context.getString(id) : code;
    }

    @Override
    public Map<String, String> getTexts(String language) {
        synchronized (TextRepositoryImpl.class) {
            // Returns a copy, so callers can change the result without touching the shared store.
            return new HashMap<>(language(language));
        }
    }

    @Override
    public synchronized void setText(String language, String code, String value) {
        synchronized (TextRepositoryImpl.class) {
            language(language).put(code, value);
        }
    }

    @Override
    public synchronized void setTexts(String language, HashMap<String, String> texts) {
        synchronized (TextRepositoryImpl.class) {
            language(language).putAll(texts);
        }
    }
}
