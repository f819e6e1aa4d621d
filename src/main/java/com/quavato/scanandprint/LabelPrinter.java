/*
 * Processes one batch of scanned barcodes and prints the resulting labels. Exact control codes
 * switch the package-count and shipping-option modes in the shared settings. Order references wait
 * in a buffer until a PACK or SHIP barcode applies a count or shipping option through the web
 * service client. The finished references go to the service, which returns PDF bytes. The PDF is
 * loaded, optionally rebuilt with one-pixel-high images stretched, and sent to the configured or
 * default print service. The last submitted or failing references stay readable afterwards through
 * the getter.
 */
package com.quavato.scanandprint;

import com.google.common.collect.Lists;
import com.quavato.scanandprint.settings.Settings;
import com.quavato.scanandprint.settings.ShippingBarcode;

import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.GraphicsEnvironment;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.xml.ws.WebServiceException;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.log4j.Logger;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.io.IOUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.graphics.PDXObject;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;
import org.apache.pdfbox.pdmodel.graphics.image.JPEGFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.printing.PDFPageable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class LabelPrinter
{
    private static final Logger logger = Logger.getLogger(LabelPrinter.class);

    /**
     * Barcodes starting with PACK carry a package count, optionally after MPS, as in PACKMPS3.
     * Barcodes starting with SHIP carry a shipping option name after the prefix.
     */
    private static final String PACK_BARCODE_PREFIX = "PACK";
    private static final String MPS_BARCODE_INFIX = "MPS";
    private static final String SHIP_BARCODE_PREFIX = "SHIP";

    /**
     * Exact-match control barcodes that switch the two scan modes in settings; they are consumed
     * and never treated as order references.
     */
    private static final String SCAN_PACKAGE_COUNT = "SCAN_PACK_ON";
    private static final String DONT_SCAN_PACKAGE_COUNT = "SCAN_PACK_OFF";
    private static final String SCAN_SHIPPING_OPTION = "SCAN_SHIP_ON";
    private static final String DONT_SCAN_SHIPPING_OPTION = "SCAN_SHIP_OFF";

    @Autowired
    private PaazlWebServiceClient webServiceClient;

    @Autowired
    private Settings settings;

    @Autowired
    @Qualifier("messages")
    private Messages messages;

    /**
     * Holds the references of the most recent batch sent to the service, or a one-element list
     * naming the reference whose shipping call failed. It is null until either happens.
     */
    private List<String> lastOrderReferences;

    /**
     * Registers the two bundled TrueType fonts with the local graphics environment so later
     * rendering can resolve them by name. A font that cannot be read makes bean creation fail with
     * the thrown exception.
     */
    @PostConstruct
    public void postConstruct()
            throws FontFormatException,
            IOException
    {
        GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
        try (InputStream slash0 = this.getClass().getResourceAsStream("/fonts/slash_0.ttf");
                InputStream kixbrg = this.getClass().getResourceAsStream("/fonts/Kixbrg__.ttf"))
        {
            ge.registerFont(Font.createFont(Font.TRUETYPE_FONT, slash0));
            ge.registerFont(Font.createFont(Font.TRUETYPE_FONT, kixbrg));
        }
    }

    /**
     * Returns the stored list as is, so it may be null, unmodifiable or a singleton.
     */
    public List<String> getLastOrderReferences()
    {
        return this.lastOrderReferences;
    }

    /**
     * Handles barcodes in scan order. It returns false when references are still waiting for a
     * PACK or SHIP barcode at the end. It returns true when there was nothing to print or the job
     * was handed to the printer. The buffer is local, so waiting references are not carried into
     * the next call.
     */
    public boolean printLabels(String[] barcodes)
            throws LabelPrintingException
    {
        // orderReferences collects references ready to print, while referenceBuffer holds those
        // waiting for a PACK or SHIP barcode because a scan mode is on.
        List<String> orderReferences = new LinkedList<String>();
        List<String> referenceBuffer = new LinkedList<String>();

        for (String barcode : barcodes)
        {
            if (SCAN_PACKAGE_COUNT.equals(barcode))
            {
                this.settings.setScanPackageCount(true);
            }
            else if (DONT_SCAN_PACKAGE_COUNT.equals(barcode))
            {
                this.settings.setScanPackageCount(false);
            }
            else if (SCAN_SHIPPING_OPTION.equals(barcode))
            {
                this.settings.setScanShippingOption(true);
            }
            else if (DONT_SCAN_SHIPPING_OPTION.equals(barcode))
            {
                this.settings.setScanShippingOption(false);
            }
            else if (barcode.startsWith(PACK_BARCODE_PREFIX))
            {
                // Tracing PACKMPS3: stripping the prefix leaves MPS3, which sets mps and leaves 3.
                // PACK2 gives 2 with mps false.
                String basePackageCountString = barcode.substring(PACK_BARCODE_PREFIX.length());

                String packageCountString = basePackageCountString;
                boolean mps = false;
                if (basePackageCountString.startsWith(MPS_BARCODE_INFIX))
                {
                    mps = true;
                    packageCountString = basePackageCountString.substring(MPS_BARCODE_INFIX.length());
                }
                // A non-numeric, empty or out-of-range count becomes -1, and zero is rejected too,
                // so only positive counts pass. The exception aborts the whole call with nothing
                // printed.
                int packageCount = NumberUtils.toInt(packageCountString, -1);
                if (packageCount <= 0)
                {
                    throw new LabelPrintingException("Cannot parse package count barcode '" + barcode + "'");
                }

                // Each buffered reference is replaced by the one the service returns, so any later
                // shipping call or print uses the returned reference.
                List<String> newReferenceBuffer = new LinkedList<String>();                
                for (String orderReference : referenceBuffer)
                {
                    newReferenceBuffer.add(this.webServiceClient.setPackageCount(orderReference, packageCount, mps));
                }
                referenceBuffer = newReferenceBuffer;

                // With shipping options not scanned, the count completes the references and they
                // move to the print list. Otherwise they stay buffered until the SHIP barcode
                // arrives.
                if (!this.settings.isScanShippingOption())
                {
                    orderReferences.addAll(referenceBuffer);
                    referenceBuffer.clear();
                }
            }
            else if (barcode.startsWith(SHIP_BARCODE_PREFIX))
            {
                String shippingOptionName = barcode.substring(SHIP_BARCODE_PREFIX.length());

                // SHIP with nothing after it passes the buffered references on without setting an
                // option.
                if (!StringUtils.isBlank(shippingOptionName))
                {
                    // The first configured shipping barcode whose code equals the scanned name
                    // wins. Without a match, the scanned name itself becomes the option for every
                    // buffered reference.
                    ShippingBarcode matchingBarcode = null;
                    for (ShippingBarcode shippingBarcode : this.settings.getShippingBarcodes())
                    {
                        if (shippingOptionName.equals(shippingBarcode.getBarcode()))
                        {
                            matchingBarcode = shippingBarcode;
                            break;
                        }
                    }

                    for (String orderReference : referenceBuffer)
                    {
                        ShippingOption shippingOption = null;
                        if (matchingBarcode != null)
                        {
                            String destinationCountry;
                            try
                            {
                                // A failed country lookup records only this reference in
                                // lastOrderReferences and aborts the call. References already
                                // moved to orderReferences are not printed.
                                destinationCountry = this.webServiceClient.getDestinationCountry(orderReference);
                            }
                            catch (WebServiceException wsx)
                            {
                                logger.error("Label printing failed", wsx);
                                this.lastOrderReferences = Collections.singletonList(orderReference);
                                throw new LabelPrintingException(wsx.getLocalizedMessage(), wsx);
                            }

                            // Later iterations also take this branch and never read the scanned
                            // name again, so overwriting it does not affect them. A blank result
                            // skips setting an option for this reference.
                            shippingOptionName = matchingBarcode.getOptionForDestination(destinationCountry);

                            if (StringUtils.isNotBlank(shippingOptionName))
                            {
                                shippingOption = new ShippingOption(shippingOptionName);
                            }
                        }
                        else
                        {
                            shippingOption = new ShippingOption(shippingOptionName);
                        }

                        // When an option is set, the reference returned by the service replaces
                        // the scanned one in the print list.
                        String adjustedOrderReference = orderReference;
                        if (shippingOption != null)
                        {
                            try
                            {
                                adjustedOrderReference = this.webServiceClient.setShippingOption(orderReference, shippingOption);
                            }
                            catch (WebServiceException wsx)
                            {
                                logger.error("Label printing failed", wsx);
                                this.lastOrderReferences = Collections.singletonList(orderReference);
                                throw new LabelPrintingException(wsx.getLocalizedMessage(), wsx);
                            }
                        }

                        orderReferences.add(adjustedOrderReference);
                    }                    
                }
                else
                {
                    orderReferences.addAll(referenceBuffer);
                }
                // The buffer is emptied in both branches, so every SHIP barcode ends the pending
                // group.
                referenceBuffer.clear();
            }
            else if (!this.settings.isScanPackageCount() && !this.settings.isScanShippingOption())
            {
                // With both modes off, a reference is printable at once.
                orderReferences.add(barcode);
            }
            else
            {
                // Otherwise the reference waits in the buffer for the PACK or SHIP barcode that
                // completes it.
                referenceBuffer.add(barcode);
            }
        }

        // References are still pending, so nothing is sent to the service or printed.
        if (!referenceBuffer.isEmpty())
        {
            return false;
        }

        // An empty array, or one holding only control barcodes, yields true without contacting the
        // service.
        if (orderReferences.isEmpty())
        {
            return true;
        }

        // Recorded before the service call, so a print failure still leaves the batch readable
        // through the getter.
        this.lastOrderReferences = Collections.unmodifiableList(orderReferences);

        byte[] labelData;
        try
        {            
            labelData = this.webServiceClient.printLabels(orderReferences.toArray(new String[orderReferences.size()]));
        }
        catch (WebServiceException wsx)
        {
            logger.error("Label printing failed", wsx);
            throw new LabelPrintingException(wsx.getLocalizedMessage(), wsx);
        }
        if (labelData == null)
        {
            throw new LabelPrintingException("Document has no data");
        }

        // The default service is used unless a configured name matches a service name
        // case-insensitively. An unmatched name falls back to the default, and
        // lookupDefaultPrintService returns null when no default exists.
        PrintService labelPrintService = PrintServiceLookup.lookupDefaultPrintService();
        String printerName = this.settings.getPrinterName();
        if (StringUtils.isNotBlank(printerName))
        {
            for (PrintService printService : PrinterJob.lookupPrintServices())
            {
                if (StringUtils.equalsIgnoreCase(printerName, printService.getName()))
                {
                    labelPrintService = printService;
                    break;
                }
            }
        }

        PDDocument pdf;
        try
        {
            pdf = PDDocument.load(new ByteArrayInputStream(labelData));
        }
        catch (IOException iox)
        {
            throw new LabelPrintingException("Failed to print labels: " + iox.getLocalizedMessage(), iox);
        }

        // An empty document is closed here because print, which otherwise closes it, is never
        // reached.
        if (pdf.getNumberOfPages() == 0)
        {
            IOUtils.closeQuietly(pdf);
            throw new LabelPrintingException("Document has no pages");
        }

        PDDocument renderedDocument = null;
        // If rebuilding fails, repairBarcodes closes both documents before throwing, so nothing is
        // left open here.
        if (this.settings.isRepairGarbledBarcodes())
        {
            renderedDocument = repairBarcodes(pdf);
        }
        
        if (this.settings.isRepairGarbledBarcodes())
        {
            // The rebuilt pages share their resources and content streams with the service's
            // document, so that one is closed only after printing.
            try
            {
                print(orderReferences, labelPrintService, renderedDocument);
            }
            finally
            {
                IOUtils.closeQuietly(pdf);
            }
        }
        else
        {
            // In this branch print closes the service's document itself.
            print(orderReferences, labelPrintService, pdf);
        }
        
        return true;
    }

    /**
     * Names the job with the title message followed by the comma-joined references, such as
     * "<title> - A1, B2". The document is closed in every case, and a failure to close is only
     * logged.
     */
    private void print(List<String> orderReferences, PrintService labelPrintService, PDDocument document)
            throws LabelPrintingException
    {
        try
        {
            PrinterJob printerJob = PrinterJob.getPrinterJob();
            printerJob.setJobName(messages.get("title") + " - " + StringUtils.join(orderReferences, ", "));
            printerJob.setPrintService(labelPrintService);
            printerJob.setPageable(new PDFPageable(document));
            printerJob.print();
        }
        catch (PrinterException px)
        {
            throw new LabelPrintingException("Failed to print labels: " + px.getLocalizedMessage(), px);
        }
        finally
        {
            try
            {
                document.close();
            }
            catch (IOException iox)
            {
                logger.error("Failed to close PDF document, ignoring", iox);
            }
        }
    }

    /**
     * Builds a new document whose pages copy each source page's boxes, rotation, metadata,
     * annotations and content streams. Only the image resources are replaced. Annotations that
     * cannot be copied are dropped with a warning, and the page is still produced.
     * When a page fails, both documents are closed.
     */
    private PDDocument repairBarcodes(PDDocument pdf)
            throws LabelPrintingException
    {
        PDDocument renderedDocument = new PDDocument();

        for (PDPage page : pdf.getDocumentCatalog().getPages())
        {
            // The new page starts from the source media box, and every box and attribute below is
            // copied from the source page.
            PDPage renderedPage = new PDPage(page.getMediaBox());
            renderedPage.setActions(page.getActions());
            try
            {
                renderedPage.setAnnotations(page.getAnnotations());
            }
            catch (IOException iox)
            {
                logger.warn("Failed to transfer PDF annotations", iox);
            }
            renderedPage.setArtBox(page.getArtBox());
            renderedPage.setBleedBox(page.getBleedBox());
            renderedPage.setCropBox(page.getCropBox());
            renderedPage.setMediaBox(page.getMediaBox());
            renderedPage.setMetadata(page.getMetadata());
            // This is the source page's resources object, so fixResources below also rewrites the
            // source document's image entries.
            renderedPage.setResources(page.getResources());
            renderedPage.setRotation(page.getRotation());
            renderedPage.setStructParents(page.getStructParents());
            renderedPage.setThreadBeads(page.getThreadBeads());
            renderedPage.setTrimBox(page.getTrimBox());

            try
            {
                // Replacement images are created in renderedDocument before the copied content
                // streams are attached.
                fixResources(renderedDocument, renderedPage.getResources());
                renderedPage.setContents(Lists.newArrayList(page.getContentStreams()));
            }
            catch (IOException iox)
            {
                IOUtils.closeQuietly(renderedDocument);
                IOUtils.closeQuietly(pdf);
                throw new LabelPrintingException("Failed to convert page to image", iox);
            }

            renderedDocument.addPage(renderedPage);
        }

        return renderedDocument;
    }

    /**
     * Walks the XObjects of one resource dictionary and recurses into form XObjects. Each
     * one-pixel-high image is swapped for a copy 500 times taller, encoded as JPEG in the target
     * document. Null resources, such as a form with none of its own, are skipped.
     */
    private void fixResources(PDDocument document, PDResources resources)
            throws IOException
    {
        if (resources == null)
        {
            return;
        }

        // Names are snapshotted first and replacements gathered separately, so the resource
        // dictionary is not modified while its names are being iterated.
        Map<COSName, PDXObject> xObjects = getXObjects(resources);

        Map<COSName, PDImageXObject> scaledImages = new HashMap<COSName, PDImageXObject>();

        for (Map.Entry<COSName, PDXObject> entry : xObjects.entrySet())
        {
            COSName name = entry.getKey();
            PDXObject xObject = entry.getValue();                

            if (xObject instanceof PDFormXObject)
            {
                PDFormXObject form = (PDFormXObject)xObject;
                fixResources(document, form.getResources());
            }
            else if (xObject instanceof PDImageXObject)
            {
                PDImageXObject imageXObject = (PDImageXObject)xObject;
                // Stretch one-pixel-high images vertically and replace them with the scaled copy
                if (imageXObject.getHeight() == 1)
                {
                    BufferedImage image = imageXObject.getImage();
                    // Scales only the height, so a 200×1 image becomes 200×500, and bilinear
                    // filtering interpolates the new rows.
                    AffineTransform scale = AffineTransform.getScaleInstance(1, 500);
                    image = new AffineTransformOp(scale, AffineTransformOp.TYPE_BILINEAR).filter(image, null);
                    scaledImages.put(name, JPEGFactory.createFromImage(document, image));
                }
            }
        }

        // Storing under the same name makes content that draws that name show the stretched image
        // instead.
        for (Map.Entry<COSName, PDImageXObject> entry : scaledImages.entrySet())
        {
            resources.put(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Builds a name-to-XObject snapshot of the resources. An XObject that cannot be read throws
     * IOException, which reaches repairBarcodes and aborts the conversion.
     */
    private Map<COSName, PDXObject> getXObjects(PDResources resources)
            throws IOException
    {
        Map<COSName, PDXObject> xObjects = new HashMap<COSName, PDXObject>();
        for (COSName name : resources.getXObjectNames())
        {
            xObjects.put(name, resources.getXObject(name));
        }

        return xObjects;
    }    
}
