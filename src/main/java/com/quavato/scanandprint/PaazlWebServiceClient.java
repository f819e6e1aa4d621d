/*
 * Wraps one JAX-WS port so that every operation goes through getPort, which builds the port once
 * under the instance lock and reuses it afterwards. Calls pass straight through, except
 * setShippingOption, which sends only the option's name.
 */
package com.quavato.scanandprint;

import com.quavato.scanandprint.settings.Settings;

import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.Service;
import javax.xml.ws.WebServiceException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Calls the Paazl web service over SOAP at the address in the settings. The port is made from the
 * service's WSDL at the first call, so the program starts while the service is down; every
 * failure comes out as a WebServiceException.
 */
@Component
public class PaazlWebServiceClient
{
    /**
     * Must match the namespace and service name in the WSDL, or the service cannot be found; the
     * namespace is the JAX-WS default for this package, and the stub publishes under the name
     * PaazlWebService.
     */
    private static final QName SERVICE_NAME = new QName("http://scanandprint.quavato.com/", "PaazlWebService");

    @Autowired
    private Settings settings;

    /**
     * Stays null until a build succeeds, then is kept for good, so a later change to the URL
     * setting has no effect.
     */
    private PaazlWebService port;

    public String setPackageCount(String orderReference, int packageCount, boolean mps)
    {
        return getPort().setPackageCount(orderReference, packageCount, mps);
    }

    public String getDestinationCountry(String orderReference)
    {
        return getPort().getDestinationCountry(orderReference);
    }

    public String setShippingOption(String orderReference, ShippingOption shippingOption)
    {
        return getPort().setShippingOption(orderReference, shippingOption.getName());
    }

    public byte[] printLabels(String[] orderReferences)
    {
        return getPort().printLabels(orderReferences);
    }

    /**
     * Synchronized so that two first calls cannot both build a port.
     */
    private synchronized PaazlWebService getPort()
    {
        if (this.port == null)
        {
            String address = this.settings.getPaazlWebServiceUrl();
            try
            {
                PaazlWebService newPort = Service.create(new URL(address + "?wsdl"), SERVICE_NAME).getPort(PaazlWebService.class);
                ((BindingProvider)newPort).getRequestContext().put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, address);
                // Assigned only after both steps succeed, so a failed build is tried again on the
                // next call.
                this.port = newPort;
            }
            catch (MalformedURLException mux)
            {
                // Turned into a WebServiceException so callers catch one unchecked type; a null
                // address also ends here, because "null?wsdl" has no protocol.
                throw new WebServiceException("Invalid Paazl web service address '" + address + "'", mux);
            }
        }
        return this.port;
    }
}
