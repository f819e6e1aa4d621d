/*
 * Spring binds these fields through the setters at startup, using relaxed names:
 * paazl-web-service-url fills paazlWebServiceUrl, as the test registers it. The bean is one shared
 * instance, and its scan flags change at run time (the test switches them with the setters), so a
 * change stays in force for later sessions until it is set again.
 */
package com.quavato.scanandprint.settings;

import java.util.ArrayList;
import java.util.List;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * The program's settings, bound from application.yml under "scanandprint". The control barcodes
 * change the scan settings of the running program.
 */
@Component
@ConfigurationProperties("scanandprint")
public class Settings
{
    /**
     * Per the test, this is matched against queue names without regard to case, and null leaves
     * printing to the default queue.
     */
    private String printerName;

    private boolean repairGarbledBarcodes;

    private boolean scanPackageCount;

    private boolean scanShippingOption;

    /**
     * Starts empty, so a configuration without shipping barcodes gives an empty list rather than
     * null.
     */
    private List<ShippingBarcode> shippingBarcodes = new ArrayList<ShippingBarcode>();

    /**
     * Read by the client only when it builds its port at the first call.
     */
    private String paazlWebServiceUrl;

    public String getPrinterName()
    {
        return this.printerName;
    }

    public void setPrinterName(String printerName)
    {
        this.printerName = printerName;
    }

    public boolean isRepairGarbledBarcodes()
    {
        return this.repairGarbledBarcodes;
    }

    public void setRepairGarbledBarcodes(boolean repairGarbledBarcodes)
    {
        this.repairGarbledBarcodes = repairGarbledBarcodes;
    }

    public boolean isScanPackageCount()
    {
        return this.scanPackageCount;
    }

    public void setScanPackageCount(boolean scanPackageCount)
    {
        this.scanPackageCount = scanPackageCount;
    }

    public boolean isScanShippingOption()
    {
        return this.scanShippingOption;
    }

    public void setScanShippingOption(boolean scanShippingOption)
    {
        this.scanShippingOption = scanShippingOption;
    }

    public List<ShippingBarcode> getShippingBarcodes()
    {
        return this.shippingBarcodes;
    }

    public void setShippingBarcodes(List<ShippingBarcode> shippingBarcodes)
    {
        this.shippingBarcodes = shippingBarcodes;
    }

    public String getPaazlWebServiceUrl()
    {
        return this.paazlWebServiceUrl;
    }

    public void setPaazlWebServiceUrl(String paazlWebServiceUrl)
    {
        this.paazlWebServiceUrl = paazlWebServiceUrl;
    }
}
