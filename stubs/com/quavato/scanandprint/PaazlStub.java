package com.quavato.scanandprint;

import ch.qos.logback.classic.Level;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.jws.WebService;
import javax.xml.ws.Endpoint;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.slf4j.LoggerFactory;

/**
 * Stands in for the Paazl web service, which can't be had here: a SOAP endpoint on localhost with
 * the contract of PaazlWebService. Its orders come from a properties file (order reference =
 * destination country) and are held in memory. Start it with: PaazlStub port ordersFile.
 */
@WebService(endpointInterface = "com.quavato.scanandprint.PaazlWebService", serviceName = "PaazlWebService")
public class PaazlStub implements PaazlWebService
{
    /**
     * What the stand-in holds of one order.
     */
    static class Order
    {
        String country;
        int packageCount = 1;
        boolean mps;
        String shippingOption;
    }

    final Map<String, Order> orders = new ConcurrentHashMap<String, Order>();

    /** The references of each printLabels call, in order. */
    final List<List<String>> printed = new ArrayList<List<String>>();

    public static void main(String[] args)
            throws IOException
    {
        ((ch.qos.logback.classic.Logger)LoggerFactory.getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME)).setLevel(Level.ERROR);
        start(Integer.parseInt(args[0]), args[1]);
        System.out.println("Paazl stand-in listening on http://localhost:" + args[0] + "/paazl");
    }

    static PaazlStub start(int port, String ordersFile)
            throws IOException
    {
        PaazlStub stub = new PaazlStub();
        Properties properties = new Properties();
        try (InputStream in = Files.newInputStream(Paths.get(ordersFile)))
        {
            properties.load(in);
        }
        for (String reference : properties.stringPropertyNames())
        {
            Order order = new Order();
            order.country = properties.getProperty(reference);
            stub.orders.put(reference, order);
        }
        Endpoint.publish("http://localhost:" + port + "/paazl", stub);
        return stub;
    }

    private Order order(String orderReference)
    {
        Order order = this.orders.get(orderReference);
        if (order == null)
        {
            throw new IllegalArgumentException("Unknown order reference '" + orderReference + "'");
        }
        return order;
    }

    @Override
    public String setPackageCount(String orderReference, int packageCount, boolean mps)
    {
        Order order = order(orderReference);
        order.packageCount = packageCount;
        order.mps = mps;
        return orderReference;
    }

    @Override
    public String getDestinationCountry(String orderReference)
    {
        return order(orderReference).country;
    }

    @Override
    public String setShippingOption(String orderReference, String shippingOptionName)
    {
        order(orderReference).shippingOption = shippingOptionName;
        return orderReference;
    }

    /**
     * One page a package, with a barcode drawn from a one-pixel-high image of the reference's
     * bits, the kind of image that the label printer's repair setting stretches.
     */
    @Override
    public synchronized byte[] printLabels(String[] orderReferences)
    {
        this.printed.add(Arrays.asList(orderReferences));
        try (PDDocument document = new PDDocument())
        {
            for (String reference : orderReferences)
            {
                Order order = order(reference);
                byte[] bits = reference.getBytes(StandardCharsets.US_ASCII);
                BufferedImage barcode = new BufferedImage(bits.length * 8, 1, BufferedImage.TYPE_BYTE_GRAY);
                for (int x = 0; x < barcode.getWidth(); x++)
                {
                    barcode.setRGB(x, 0, (bits[x / 8] >> (7 - x % 8) & 1) == 1 ? 0 : 0xFFFFFF);
                }
                PDImageXObject image = LosslessFactory.createFromImage(document, barcode);
                for (int i = 1; i <= order.packageCount; i++)
                {
                    PDPage page = new PDPage(new PDRectangle(288, 432));
                    document.addPage(page);
                    try (PDPageContentStream content = new PDPageContentStream(document, page))
                    {
                        content.beginText();
                        content.setFont(PDType1Font.HELVETICA, 14);
                        content.setLeading(20);
                        content.newLineAtOffset(20, 400);
                        content.showText(reference + " to " + order.country);
                        content.newLine();
                        content.showText("Shipping option: " + order.shippingOption);
                        content.newLine();
                        content.showText("Package " + i + " of " + order.packageCount + (order.mps ? " (MPS)" : ""));
                        content.endText();
                        content.drawImage(image, 20, 200, 248, 80);
                    }
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            document.save(out);
            return out.toByteArray();
        }
        catch (IOException iox)
        {
            throw new UncheckedIOException(iox);
        }
    }
}
