/*
 * Gives text access bound to one language. The language is read from EnvConfig once, at
 * construction, and every get or set forwards to TextRepositoryImpl with it, so a later
 * setLanguage call does not affect an existing instance.
 */
package com.zenmeto.sdk.utils;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class ObStrings {

    private String language;
    private TextRepository repository;

    public ObStrings(Context context) {

        repository = new TextRepositoryImpl(context);
        language = EnvConfig.getInstance().getLanguage();
    }

    // Methods

    public String getText(String code) {
        return (repository.getText(language, code));
    }

    public Map<String, String> getTexts() {
        return repository.getTexts(language);
    }

    public void setText(String code, String value) {
        repository.setText(language, code, value);
    }

    public void setTexts(HashMap<String, String> texts) {
        repository.setTexts(language, texts);
    }

    /**
     * Stores each key as its own value, so screens show the text codes instead of translations;
     * the values passed in are ignored.
     */
    public void setTextsDemo(HashMap<String, String> texts) {

        HashMap<String, String> textsDemo = new HashMap<>();

        for (String key : texts.keySet()) {
            textsDemo.put(key, key);
        }

        repository.setTexts(language, textsDemo);
    }
}
