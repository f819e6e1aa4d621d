/*
 * main builds the Spring context, takes the LabelPrinter, Messages and Settings beans from it, and
 * then loops over standard input. Each non-blank line is trimmed and added to the session list,
 * and the whole list goes to LabelPrinter.printLabels. The result, and whether
 * getLastOrderReferences changed, decide which message is printed. The session is cleared unless
 * the printer is still waiting. The context is closed only when input ends.
 */
package com.quavato.scanandprint;

import com.quavato.scanandprint.settings.Settings;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.LinkedList;
import java.util.List;

import javax.xml.ws.WebServiceException;

import org.apache.commons.lang3.StringUtils;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Starts the program and hands the scans to the LabelPrinter: one barcode a line on standard
 * input. After each line the whole session goes to the LabelPrinter; the session ends when it
 * has printed, or nothing was left to print, or printing failed. The end of input ends the
 * program.
 */
@SpringBootApplication
public class ScanAndPrintApplication
{
    public static void main(String[] args)
            throws IOException
    {
        ConfigurableApplicationContext context = SpringApplication.run(ScanAndPrintApplication.class, args);
        LabelPrinter labelPrinter = context.getBean(LabelPrinter.class);
        Messages messages = context.getBean(Messages.class);
        Settings settings = context.getBean(Settings.class);

        BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
        // Holds every barcode since the last clear and is resent in full on each line; after
        // ORD1001 and then ORD1002, the second call gets both.
        List<String> session = new LinkedList<String>();
        System.out.println(messages.get("ready"));
        String line;
        while ((line = reader.readLine()) != null)
        {
            // Blank lines are neither added nor sent, so they cause no call.
            if (StringUtils.isBlank(line))
            {
                continue;
            }
            session.add(line.trim());

            // The LabelPrinter hands out a new list each time it sets the references, so a
            // changed list tells that this session printed, or names the orders of a failure.
            List<String> previousOrderReferences = labelPrinter.getLastOrderReferences();
            try
            {
                // true means the session is finished, whether or not anything printed.
                if (labelPrinter.printLabels(session.toArray(new String[session.size()])))
                {
                    if (labelPrinter.getLastOrderReferences() != previousOrderReferences)
                    {
                        System.out.println(messages.get("printed") + " " + StringUtils.join(labelPrinter.getLastOrderReferences(), ", "));
                    }
                    else
                    {
                        // Finished with no new references, so nothing was printed; the current
                        // scan flags are shown instead.
                        System.out.println(messages.get("scanPackageCount") + " " + settings.isScanPackageCount() + ", "
                                + messages.get("scanShippingOption") + " " + settings.isScanShippingOption());
                    }
                    // Cleared so that the next line starts a new session.
                    session.clear();
                }
                else
                {
                    // false keeps the session, and the next line is appended to it.
                    System.out.println(messages.get("waiting"));
                }
            }
            catch (LabelPrintingException | WebServiceException x)
            {
                // A WebServiceException is caught too, because the client throws it unchecked for
                // any SOAP failure; the failed session is dropped so that it is not sent again
                // with later lines.
                System.out.println(messages.get("failed") + " " + x.getLocalizedMessage());
                if (labelPrinter.getLastOrderReferences() != previousOrderReferences)
                {
                    System.out.println(messages.get("orders") + " " + StringUtils.join(labelPrinter.getLastOrderReferences(), ", "));
                }
                session.clear();
            }
        }
        context.close();
    }
}
