/*
 * Bound from the list of shipping barcodes in the settings; options maps a destination country to
 * the option name to set.
 */
package com.quavato.scanandprint.settings;

import java.util.HashMap;
import java.util.Map;

/**
 * A configured shipping barcode: the text after "SHIP" and, for each destination country, the
 * name of the shipping option to set.
 */
public class ShippingBarcode
{
    private String barcode;

    /**
     * Starts empty, so a lookup before binding returns null instead of failing.
     */
    private Map<String, String> options = new HashMap<String, String>();

    public String getBarcode()
    {
        return this.barcode;
    }

    public void setBarcode(String barcode)
    {
        this.barcode = barcode;
    }

    public Map<String, String> getOptions()
    {
        return this.options;
    }

    public void setOptions(Map<String, String> options)
    {
        this.options = options;
    }

    /**
     * Returns the option name mapped to the given country, or null where the country is not
     * mapped.
     */
    public String getOptionForDestination(String destinationCountry)
    {
        // A plain map lookup: a country with no entry gives null, and matching is exact, including
        // case.
        return this.options.get(destinationCountry);
    }
}
