package com.zenmeto.sdk.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * The old SDK's texts, looked up by code for a language.
 */
public interface TextRepository {

    String getText(String language, String code);

    Map<String, String> getTexts(String language);

    void setText(String language, String code, String value);

    void setTexts(String language, HashMap<String, String> texts);
}
