package com.lanviza;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The server's options text: tokens split on commas or spaces. "key" or "key=true" enables a
 * setting, "-key" or "key=false" disables it, and "key=value" carries a value.
 */
public class Arguments {
    private final List<String> tokens = new ArrayList<String>();

    public Arguments(String optionsText) {
        if (optionsText != null && optionsText.trim().length() > 0) {
            tokens.addAll(Arrays.asList(optionsText.trim().split("[,\\s]+")));
        }
    }

    /**
     * The tokens as startup flags for OptionsParser.parseArgs.
     */
    public String[] getFlags() {
        return tokens.toArray(new String[0]);
    }

    public boolean isEnabled(String key) {
        return tokens.contains(key) || tokens.contains(key + "=true");
    }

    public boolean isDisabled(String key) {
        return tokens.contains("-" + key) || tokens.contains(key + "=false");
    }

    public Boolean getBoolean(String key, Boolean defaultValue) {
        if (isDisabled(key)) return false;
        if (isEnabled(key)) return true;
        return defaultValue;
    }

    /**
     * The whole "key=value" token, or null when the key carries no value.
     */
    public String getString(String key) {
        for (String token : tokens) {
            if (token.startsWith(key + "=")) return token;
        }
        return null;
    }
}
