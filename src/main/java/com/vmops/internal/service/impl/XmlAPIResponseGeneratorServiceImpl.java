package com.vmops.internal.service.impl;

import java.io.StringWriter;
import java.util.Collection;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Writes API responses as XML under a "response" element, without whitespace between elements; a
 * null object gives an empty one. A collection is an element marked class="array" holding one
 * element per member; numbers and booleans are marked with their type (the hints of json-lib's
 * XMLSerializer). Null values are left out.
 */
public class XmlAPIResponseGeneratorServiceImpl extends AbstractAPIResponseGeneratorService {

    private static final String ROOT = "response";

    /** The element name of the members of an array that gives none. */
    private static final String ITEM = "item";

    @Override
    protected String write(Map<String, Object> response) {
        try {
            // A new factory and builder are made on each call, so no parser state is shared
            // between responses.
            Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element root = document.createElement(ROOT);
            document.appendChild(root);
            appendMembers(root, response);
            StringWriter out = new StringWriter();
            // The default transformer sets no indent, so elements are written with no whitespace
            // between them.
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(out));
            return out.toString();
        } catch (ParserConfigurationException e) {
            throw new IllegalStateException("No XML document builder", e);
        } catch (TransformerException e) {
            throw new IllegalStateException("Cannot write the XML response", e);
        }
    }

    private static void appendMembers(Element parent, Map<?, ?> members) {
        for (Map.Entry<?, ?> member : members.entrySet()) {
            // String.valueOf turns a null key into the name "null".
            append(parent, String.valueOf(member.getKey()), member.getValue());
        }
    }

    private static void append(Element parent, String name, Object value) {
        // Null members of a collection add no element either, so an array can have fewer items
        // than its collection has members.
        if (value == null) {
            return;
        }
        Element element = parent.getOwnerDocument().createElement(elementName(name));
        parent.appendChild(element);
        if (value instanceof Map) {
            appendMembers(element, (Map<?, ?>) value);
        } else if (value instanceof Collection) {
            element.setAttribute("class", "array");
            // An Items collection names its own members; any other collection uses "item".
            String itemName = value instanceof Items ? ((Items) value).getItemName() : ITEM;
            for (Object member : (Collection<?>) value) {
                append(element, itemName, member);
            }
        } else {
            if (value instanceof Number) {
                element.setAttribute("type", "number");
            } else if (value instanceof Boolean) {
                element.setAttribute("type", "boolean");
            }
            // For example, Integer 5 gives type="number" with the text 5. Any other value is
            // written through its toString.
            element.setTextContent(value.toString());
        }
    }

    /** The name with each character that an element name cannot hold replaced by "_". */
    private static String elementName(String name) {
        // Without the UNICODE flag, \w is ASCII letters, digits and "_". So "first name" gives
        // "first_name", and a non-ASCII letter or ":" also becomes "_".
        String safe = name.replaceAll("[^\\w.-]", "_");
        // An element name must start with a letter or "_". So "2fa" gives "_2fa", and an empty
        // name gives "_".
        return safe.matches("[A-Za-z_].*") ? safe : "_" + safe;
    }
}
