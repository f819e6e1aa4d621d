/*
 * Looks up program texts by key in one bundle loaded when the bean is made; a missing key throws
 * MissingResourceException.
 */
package com.quavato.scanandprint;

import java.util.ResourceBundle;

import org.springframework.stereotype.Component;

/**
 * The program's texts, read from messages.properties.
 */
@Component("messages")
public class Messages
{
    private final ResourceBundle bundle = ResourceBundle.getBundle("messages");

    public String get(String key)
    {
        return this.bundle.getString(key);
    }
}
