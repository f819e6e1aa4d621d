/*
 * Immutable holder of an option name, which the client sends to the service as a plain string.
 */
package com.quavato.scanandprint;

/**
 * The shipping option that the Paazl service is to set on an order, by its name.
 */
public class ShippingOption
{
    private final String name;

    public ShippingOption(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return this.name;
    }
}
