/*
 * Declares the SOAP operations that PaazlWebServiceClient calls through a JAX-WS port, and that
 * PaazlStub implements as its endpoint in the tests. Callers continue with the reference that the
 * setters return, not the one they sent.
 */
package com.quavato.scanandprint;

import javax.jws.WebService;

/**
 * The SOAP contract of the Paazl web service, as far as this program uses it.
 */
@WebService
public interface PaazlWebService
{
    /**
     * Sets the package count and MPS flag of an order; returns the reference to use from then on.
     */
    String setPackageCount(String orderReference, int packageCount, boolean mps);

    String getDestinationCountry(String orderReference);

    /**
     * Sets the shipping option of an order by its name; returns the reference to use from then on.
     */
    String setShippingOption(String orderReference, String shippingOptionName);

    /**
     * Returns one PDF document with the labels of all the given orders.
     */
    byte[] printLabels(String[] orderReferences);
}
