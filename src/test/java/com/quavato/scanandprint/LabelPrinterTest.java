/*
 * Runs the real LabelPrinter against an in-process SOAP service started on a free port, whose
 * address replaces the configured URL before the context starts. Each test passes barcode arrays
 * the way the main loop passes a session. It then checks what the service recorded (package
 * counts, options and each printLabels call) and what reached CUPS, either by counting lpstat jobs
 * or by opening the PDF that the PDF queue writes to ~/PDF. The service and the Settings bean live
 * for the whole class, so reset puts both back before every test.
 */
package com.quavato.scanandprint;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.quavato.scanandprint.settings.Settings;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.util.TestSocketUtils;

/**
 * The jobs of the LabelPrinter in the program's Spring context, against the Paazl stand-in and
 * the CUPS queues PDF (the default) and Labels.
 */
@SpringBootTest(classes = ScanAndPrintApplication.class)
class LabelPrinterTest
{
    /**
     * Static because the DynamicPropertySource method is static and runs before any test instance
     * exists.
     */
    private static PaazlStub stub;

    @Autowired
    private LabelPrinter labelPrinter;

    @Autowired
    private Settings settings;

    @DynamicPropertySource
    static void paazl(DynamicPropertyRegistry registry)
            throws IOException
    {
        // The port must be known before the service is published and the URL is registered, so a
        // free one is looked up first.
        int port = TestSocketUtils.findAvailableTcpPort();
        stub = PaazlStub.start(port, "stubs/orders.properties");
        // The supplier is read when Spring binds the property, so the client's first call goes to
        // this service.
        registry.add("scanandprint.paazl-web-service-url", () -> "http://localhost:" + port + "/paazl");
    }

    @BeforeEach
    void reset()
    {
        // Puts back the values that PaazlStub.Order starts with, since earlier tests change
        // counts, flags and options.
        for (PaazlStub.Order order : stub.orders.values())
        {
            order.packageCount = 1;
            order.mps = false;
            order.shippingOption = null;
        }
        // Cleared so that each test asserts only on its own printLabels calls.
        stub.printed.clear();
        this.settings.setScanPackageCount(false);
        this.settings.setScanShippingOption(false);
        this.settings.setRepairGarbledBarcodes(false);
        // Null leaves printing to the default PDF queue, which the landed checks read from.
        this.settings.setPrinterName(null);
    }

    @Test
    void startRegistersTheLabelFonts()
    {
        // Nothing in the test registers these font families, so this passes only if starting the
        // context did.
        assertThat(GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames()).contains("slash_0", "Kixbrg");
    }

    @Test
    void printsTheLabelsOfScannedOrders()
            throws Exception
    {
        // Taken before printing, so that landed skips older PDFs with the same job name.
        long start = System.currentTimeMillis();
        assertThat(this.labelPrinter.printLabels(new String[] { "ORD1001", "ORD1002" })).isTrue();

        assertThat(stub.printed).containsExactly(Arrays.asList("ORD1001", "ORD1002"));
        assertThat(this.labelPrinter.getLastOrderReferences()).containsExactly("ORD1001", "ORD1002");
        // The job name holds the references joined by two underscores; two orders with one package
        // each give two pages, because the stub draws one page per package.
        try (PDDocument landed = landed("ORD1001__ORD1002", start))
        {
            assertThat(landed.getNumberOfPages()).isEqualTo(2);
        }
    }

    @Test
    void controlBarcodesSwitchTheModeForTheBarcodesAfterThem()
            throws Exception
    {
        // Package scanning is switched on after ORD1001, so the session waits and nothing is
        // printed yet.
        assertThat(this.labelPrinter.printLabels(new String[] { "ORD1001", "SCAN_PACK_ON", "ORD1002" })).isFalse();
        assertThat(this.settings.isScanPackageCount()).isTrue();

        // Switched off first, so ORD1003 needs no pack barcode and prints at once; printed holds
        // only this call, which shows ORD1001 was never printed.
        assertThat(this.labelPrinter.printLabels(new String[] { "SCAN_PACK_OFF", "ORD1003" })).isTrue();
        assertThat(stub.printed).containsExactly(Collections.singletonList("ORD1003"));
    }

    @Test
    void packBarcodeSetsTheCountOfTheWaitingOrders()
            throws Exception
    {
        this.settings.setScanPackageCount(true);

        // PACKMPS2 means a count of 2 with the MPS flag, applied to the waiting ORD1002 before its
        // labels print.
        assertThat(this.labelPrinter.printLabels(new String[] { "ORD1002", "PACKMPS2" })).isTrue();

        assertThat(stub.orders.get("ORD1002").packageCount).isEqualTo(2);
        assertThat(stub.orders.get("ORD1002").mps).isTrue();
        assertThat(stub.printed).containsExactly(Collections.singletonList("ORD1002"));
    }

    @Test
    void packCountThatDoesNotParseOrIsZeroIsRefused()
    {
        this.settings.setScanPackageCount(true);

        // PACKX does not parse and PACK0 is zero; each must throw.
        for (String pack : Arrays.asList("PACKX", "PACK0"))
        {
            assertThrows(LabelPrintingException.class, () -> this.labelPrinter.printLabels(new String[] { "ORD1002", pack }));
        }
        // 1 is the value that reset gave, so no count was sent for either refused barcode.
        assertThat(stub.orders.get("ORD1002").packageCount).isEqualTo(1);
        assertThat(stub.printed).isEmpty();
    }

    @Test
    void shipBarcodeMapsTheDestinationCountryOrNamesTheOption()
            throws Exception
    {
        this.settings.setScanShippingOption(true);

        // NL is mapped, DE is mapped to a blank name, FR is not mapped.
        assertThat(this.labelPrinter.printLabels(new String[] { "ORD1001", "ORD1003", "ORD1004", "SHIPSTANDARD" })).isTrue();
        // A separate session, so POSTNL applies only to ORD1002.
        assertThat(this.labelPrinter.printLabels(new String[] { "ORD1002", "SHIPPOSTNL" })).isTrue();

        assertThat(stub.orders.get("ORD1001").shippingOption).isEqualTo("DHL_NL");
        // The orders without a usable mapping still print, with no option set, so one of them does
        // not hold up the others.
        assertThat(stub.orders.get("ORD1003").shippingOption).isNull();
        assertThat(stub.orders.get("ORD1004").shippingOption).isNull();
        assertThat(stub.orders.get("ORD1002").shippingOption).isEqualTo("POSTNL");
        // One printLabels call per session, with the three orders of the first session together.
        assertThat(stub.printed).containsExactly(Arrays.asList("ORD1001", "ORD1003", "ORD1004"), Collections.singletonList("ORD1002"));
    }

    @Test
    void waitingOrdersPrintNothingUntilTheirBarcodeComes()
            throws Exception
    {
        this.settings.setScanShippingOption(true);

        // With shipping scanning on, an order on its own waits for its SHIP barcode.
        assertThat(this.labelPrinter.printLabels(new String[] { "ORD1001" })).isFalse();
        assertThat(stub.printed).isEmpty();

        // The main loop resends the whole session, so ORD1001 comes again; a bare SHIP prints
        // without setting any option.
        assertThat(this.labelPrinter.printLabels(new String[] { "ORD1001", "SHIP" })).isTrue();
        assertThat(stub.printed).containsExactly(Collections.singletonList("ORD1001"));
        assertThat(stub.orders.get("ORD1001").shippingOption).isNull();
    }

    @Test
    void configuredPrinterIsMatchedWithoutRegardToCase()
            throws Exception
    {
        this.settings.setPrinterName("labels");
        // Counted before printing; lpstat -W all also lists finished jobs, so the count only
        // grows.
        int jobs = jobs("Labels");

        this.labelPrinter.printLabels(new String[] { "ORD1003" });

        // Exactly one more job on Labels shows that the lowercase name chose that queue.
        assertThat(jobs("Labels")).isEqualTo(jobs + 1);
    }

    @Test
    void repairStretchesOnePixelHighBarcodes()
            throws Exception
    {
        this.settings.setRepairGarbledBarcodes(true);
        long start = System.currentTimeMillis();

        // ORD1003 is 7 ASCII bytes, so the stub's barcode image is 56 by 1 pixels before any
        // repair.
        this.labelPrinter.printLabels(new String[] { "ORD1003", "ORD1004" });

        // Unrepaired, the barcode prints as a raster 333 rows high; the stretched copy has 500.
        try (PDDocument landed = landed("ORD1003__ORD1004", start))
        {
            PDResources resources = landed.getPage(0).getResources();
            // The stub draws one image on each page, so the first XObject is the barcode.
            COSName name = resources.getXObjectNames().iterator().next();
            assertThat(((PDImageXObject)resources.getXObject(name)).getHeight()).isEqualTo(500);
        }
    }

    @Test
    void unknownReferenceIsReportedWithTheOrdersInvolved()
    {
        // ORD9999 is not in the orders file, and the stub rejects unknown references.
        LabelPrintingException x = assertThrows(LabelPrintingException.class,
                () -> this.labelPrinter.printLabels(new String[] { "ORD1001", "ORD9999" }));
        assertThat(x.getMessage()).contains("ORD9999");
        // Both references are recorded even though the call failed, so the main loop can report
        // them.
        assertThat(this.labelPrinter.getLastOrderReferences()).containsExactly("ORD1001", "ORD9999");

        // While the shipping option is set, only the failing order is reported.
        this.settings.setScanShippingOption(true);
        assertThrows(LabelPrintingException.class,
                () -> this.labelPrinter.printLabels(new String[] { "ORD1001", "ORD9999", "SHIPSTANDARD" }));
        assertThat(this.labelPrinter.getLastOrderReferences()).containsExactly("ORD9999");
    }

    /**
     * The jobs that CUPS holds or held for a queue.
     */
    private static int jobs(String queue)
            throws IOException
    {
        // -o limits the list to the queue, and each job takes one line of output, so the line
        // count is the job count.
        Process lpstat = new ProcessBuilder("lpstat", "-W", "all", "-o", queue).start();
        return (int)new String(lpstat.getInputStream().readAllBytes(), StandardCharsets.UTF_8).lines().count();
    }

    /**
     * Waits for the cups-pdf queue to write a print job whose name holds the given text.
     */
    private static PDDocument landed(String jobName, long since)
            throws InterruptedException
    {
        // The folder where the PDF queue writes its files for the current user.
        File folder = new File(System.getProperty("user.home"), "PDF");
        // Polls once a second, for up to 60 seconds.
        for (int i = 0; i < 60; i++)
        {
            // listFiles gives null while the folder does not exist, which counts as no files.
            File[] files = folder.listFiles((dir, name) -> name.contains(jobName));
            for (File file : files == null ? new File[0] : files)
            {
                try
                {
                    // Accepts files modified up to one second before since, and skips older files
                    // with the same name.
                    if (file.lastModified() >= since - 1000)
                    {
                        // If loading fails, the file is tried again on the next round, after the
                        // pause.
                        return PDDocument.load(file);
                    }
                }
                catch (IOException iox)
                {
                    // Still being written.
                }
            }
            Thread.sleep(1000);
        }
        // Reached after 60 rounds without a loadable match; fails the test with the job name and
        // folder.
        throw new AssertionError("No print job " + jobName + " landed in " + folder);
    }
}
