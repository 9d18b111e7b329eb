/*
 * Stand-in for the composite validator of the SOA development install, which is not served. It
 * prints the arguments it got and checks only that the composite file is a well-formed XML
 * document whose root element is "composite": exit 0 when it is, else 1 with the reason.
 */
package oracle.soa.scac;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

public class ValidateComposite {
    public static void main(String[] args) {
        System.out.println("ValidateComposite arguments: " + String.join(" ", args));
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Element root = factory.newDocumentBuilder().parse(new File(args[0])).getDocumentElement();
            if (!"composite".equals(root.getLocalName())) {
                System.out.println("Invalid composite " + args[0] + ": root element is " +
                                   root.getLocalName() + ", not composite");
                System.exit(1);
            }
            System.out.println("Composite " + args[0] + " is valid");
        } catch (Exception e) {
            System.out.println("Invalid composite " + args[0] + ": " + e.getMessage());
            System.exit(1);
        }
    }
}
