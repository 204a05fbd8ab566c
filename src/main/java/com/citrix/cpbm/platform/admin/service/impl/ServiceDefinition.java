/*
 * Parses a service definition from XML into plain data holders and checks its references while
 * reading. read parses the stream with DOCTYPE declarations refused, then copies the root
 * attributes and reads the property sections, the units, the usage types and the resource types,
 * in that order. The order matters: a usage type's unit must already be in units, and a generated
 * usage must already be in usageTypes. The child and children helpers look only at direct
 * children, so a missing section simply gives no entries. Each name-keyed map keeps document
 * order, and a later entry with the same name replaces the earlier one's value.
 */
package com.citrix.cpbm.platform.admin.service.impl;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

import com.citrix.cpbm.platform.admin.service.exceptions.ConnectorManagementServiceException;
import com.vmops.model.ServiceResourceType.ResourceConstraint;

/**
 * A service definition as a connector bundle ships it (serviceDefinition.xml):
 *
 * <pre>
 * &lt;service name="..." category="STAAS" type="CLOUD" adapterRef="..." version="1.0"&gt;
 *   &lt;configuration&gt;&lt;property name="..." type="String" required="true" unique="false"
 *       encrypted="false" default="..." validation="..."/&gt;...&lt;/configuration&gt;
 *   &lt;accountControls&gt;property...&lt;/accountControls&gt;
 *   &lt;accountConfiguration editor="..."&gt;property...&lt;/accountConfiguration&gt;
 *   &lt;channelSettings&gt;property...&lt;/channelSettings&gt;
 *   &lt;units&gt;&lt;unit name="..." countable="false"&gt;&lt;scale name="..." factor="1"/&gt;...&lt;/unit&gt;...&lt;/units&gt;
 *   &lt;usageTypes&gt;&lt;usageType name="..." unit="..."&gt;&lt;discriminator name="..."/&gt;...&lt;/usageType&gt;...&lt;/usageTypes&gt;
 *   &lt;resourceTypes&gt;&lt;resourceType name="..." constraint="NONE"&gt;
 *       &lt;componentGroup name="..."&gt;&lt;component name="..."/&gt;...&lt;/componentGroup&gt;
 *       &lt;component name="..."/&gt; &lt;generatedUsage usageType="..."/&gt;...
 *   &lt;/resourceType&gt;...&lt;/resourceTypes&gt;
 * &lt;/service&gt;
 * </pre>
 *
 * Every section is optional. A usage type is discrete when its unit is countable. The editor of
 * the account configuration is the name of the screen fragment that edits it.
 */
class ServiceDefinition {

    /** The definition of one property. */
    static class Property {
        String name;
        /**
         * The declared type text, or "String" when the attribute is absent.
         */
        String type;
        /**
         * Each of these three flags is true only when its attribute reads "true" in any letter
         * case, and false when it is absent.
         */
        boolean required;
        boolean unique;
        boolean encrypted;
        /**
         * Null when the attribute is absent, and an empty string when it is present but empty; the
         * same holds for validation.
         */
        String defaultValue;
        String validation;
    }

    /**
     * A unit of measure; countable decides whether the usage types measured in it are discrete.
     */
    static class Unit {
        String name;
        boolean countable;
        /** Conversion factors by scale name. */
        Map<String, BigDecimal> scales = new LinkedHashMap<String, BigDecimal>();
    }

    static class UsageType {
        String name;
        /**
         * The name of an entry in the definition's units, checked while reading.
         */
        String unit;
        List<String> discriminators = new ArrayList<String>();
    }

    /**
     * A resource type, whose constraint is NONE when the attribute is absent.
     */
    static class ResourceType {
        String name;
        ResourceConstraint constraint;
        /** The group of each component (null for none), by component name. */
        Map<String, String> components = new LinkedHashMap<String, String>();
        /**
         * Names of entries in the definition's usageTypes, in document order, duplicates kept.
         */
        List<String> generatedUsages = new ArrayList<String>();
    }

    String name;
    String category;
    String type;
    String adapterRef;
    String version;
    /**
     * Null unless the first accountConfiguration element has an editor attribute; an empty
     * attribute gives an empty string.
     */
    String accountConfigurationEditor;
    List<Property> configuration = new ArrayList<Property>();
    List<Property> accountControls = new ArrayList<Property>();
    List<Property> accountConfiguration = new ArrayList<Property>();
    List<Property> channelSettings = new ArrayList<Property>();
    /**
     * Keyed by unit name, in document order.
     */
    Map<String, Unit> units = new LinkedHashMap<String, Unit>();
    Map<String, UsageType> usageTypes = new LinkedHashMap<String, UsageType>();
    Map<String, ResourceType> resourceTypes = new LinkedHashMap<String, ResourceType>();

    /** Reads and checks a definition: every name a definition refers to must be defined in it. */
    static ServiceDefinition read(InputStream in) throws ConnectorManagementServiceException {
        // A null stream is refused before any parser is built.
        if (in == null) {
            throw new ConnectorManagementServiceException("No service definition");
        }
        Element root;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // With DOCTYPE declarations disallowed, a document that carries one fails to parse and
            // surfaces as a malformed definition.
            factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            // A parser that does not know this feature makes setFeature throw
            // ParserConfigurationException, handled below.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            DocumentBuilder builder = factory.newDocumentBuilder();
            root = builder.parse(in).getDocumentElement();
        } catch (ParserConfigurationException e) {
            // A parser that cannot be configured is a platform fault rather than a bad definition,
            // so it becomes unchecked.
            throw new IllegalStateException(e);
        } catch (SAXException e) {
            throw new ConnectorManagementServiceException("Malformed service definition", e);
        } catch (IOException e) {
            throw new ConnectorManagementServiceException("Unreadable service definition", e);
        }
        ServiceDefinition definition = new ServiceDefinition();
        // All five root attributes must be present and non-blank; the first one missing stops the
        // read with an exception.
        definition.name = required(root, "name");
        definition.category = required(root, "category");
        definition.type = required(root, "type");
        definition.adapterRef = required(root, "adapterRef");
        definition.version = required(root, "version");
        readProperties(root, "configuration", definition.configuration);
        readProperties(root, "accountControls", definition.accountControls);
        readProperties(root, "channelSettings", definition.channelSettings);
        Element accountConfiguration = child(root, "accountConfiguration");
        // Only the first accountConfiguration element is consulted, the same one readProperties
        // reads.
        if (accountConfiguration != null && accountConfiguration.hasAttribute("editor")) {
            definition.accountConfigurationEditor = accountConfiguration.getAttribute("editor");
        }
        readProperties(root, "accountConfiguration", definition.accountConfiguration);
        // Units are read before usage types so that known can check each usage type's unit against
        // the units already put.
        for (Element element : children(child(root, "units"), "unit")) {
            Unit unit = new Unit();
            unit.name = required(element, "name");
            unit.countable = Boolean.parseBoolean(element.getAttribute("countable"));
            for (Element scale : children(element, "scale")) {
                // The factor is parsed as a BigDecimal, so factor="1024" gives exactly 1024; a
                // repeated scale name replaces the earlier factor.
                unit.scales.put(required(scale, "name"), number(required(scale, "factor")));
            }
            definition.units.put(unit.name, unit);
        }
        for (Element element : children(child(root, "usageTypes"), "usageType")) {
            UsageType usageType = new UsageType();
            usageType.name = required(element, "name");
            // known hands the name back unchanged, or throws when no unit of that name was read
            // above.
            usageType.unit = known(definition.units, required(element, "unit"), "unit");
            for (Element discriminator : children(element, "discriminator")) {
                usageType.discriminators.add(required(discriminator, "name"));
            }
            definition.usageTypes.put(usageType.name, usageType);
        }
        // Resource types come last because each generatedUsage is checked against the usage types
        // read above.
        for (Element element : children(child(root, "resourceTypes"), "resourceType")) {
            ResourceType resourceType = new ResourceType();
            resourceType.name = required(element, "name");
            // valueOf matches the enum constant name exactly, with no trimming or case folding; an
            // unknown value throws IllegalArgumentException rather than the checked exception.
            resourceType.constraint = element.hasAttribute("constraint") ? ResourceConstraint.valueOf(element
                    .getAttribute("constraint")) : ResourceConstraint.NONE;
            // Grouped components are put first and ungrouped ones after. A component listed both
            // in group "g" and directly ends with a null group, because the second put replaces
            // "g".
            for (Element group : children(element, "componentGroup")) {
                for (Element component : children(group, "component")) {
                    resourceType.components.put(required(component, "name"), required(group, "name"));
                }
            }
            for (Element component : children(element, "component")) {
                resourceType.components.put(required(component, "name"), null);
            }
            // A usage type named twice here appears twice in the list.
            for (Element generated : children(element, "generatedUsage")) {
                resourceType.generatedUsages.add(known(definition.usageTypes, required(generated, "usageType"),
                        "usage type"));
            }
            definition.resourceTypes.put(resourceType.name, resourceType);
        }
        return definition;
    }

    /**
     * Appends the properties of the first section element of that name to the list; an absent
     * section adds nothing.
     */
    private static void readProperties(Element root, String section, List<Property> properties)
            throws ConnectorManagementServiceException {
        for (Element element : children(child(root, section), "property")) {
            Property property = new Property();
            property.name = required(element, "name");
            property.type = element.hasAttribute("type") ? element.getAttribute("type") : "String";
            // parseBoolean gives true for "TRUE", false for "yes", and false for an absent
            // attribute, since getAttribute then returns "".
            property.required = Boolean.parseBoolean(element.getAttribute("required"));
            property.unique = Boolean.parseBoolean(element.getAttribute("unique"));
            property.encrypted = Boolean.parseBoolean(element.getAttribute("encrypted"));
            // hasAttribute is needed to tell an absent attribute, stored as null, from an empty
            // one, because getAttribute returns "" for both.
            property.defaultValue = element.hasAttribute("default") ? element.getAttribute("default") : null;
            property.validation = element.hasAttribute("validation") ? element.getAttribute("validation") : null;
            properties.add(property);
        }
    }

    /**
     * Returns the trimmed attribute, so name=" disk " gives "disk". An absent attribute and one of
     * only spaces both trim to "" and are refused.
     */
    private static String required(Element element, String attribute) throws ConnectorManagementServiceException {
        String value = element.getAttribute(attribute).trim();
        if (value.length() == 0) {
            throw new ConnectorManagementServiceException("Element " + element.getTagName() + " of the service"
                    + " definition has no " + attribute);
        }
        return value;
    }

    /**
     * Returns the name it was given so that callers can check and assign in one expression.
     */
    private static String known(Map<String, ?> defined, String name, String kind)
            throws ConnectorManagementServiceException {
        if (!defined.containsKey(name)) {
            throw new ConnectorManagementServiceException("The service definition refers to the " + kind + " "
                    + name + ", which it does not define");
        }
        return name;
    }

    private static BigDecimal number(String value) throws ConnectorManagementServiceException {
        try {
            // Accepts any BigDecimal syntax, so "1e3" gives 1E+3; text such as "ten" is wrapped in
            // the checked exception.
            return new BigDecimal(value);
        } catch (NumberFormatException e) {
            throw new ConnectorManagementServiceException("Not a number in the service definition: " + value, e);
        }
    }

    /** The first child element of the name, or null. */
    private static Element child(Element parent, String name) {
        // Builds the full list of matches and takes the first, so later elements of the same name
        // are ignored by callers of child.
        List<Element> found = children(parent, name);
        return found.isEmpty() ? null : found.get(0);
    }

    /** The child elements of the name; none for a null parent. */
    private static List<Element> children(Element parent, String name) {
        List<Element> found = new ArrayList<Element>();
        if (parent != null) {
            // Walks only direct children, skipping text and comment nodes, so nested elements of
            // the same tag name are not matched.
            for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
                if (node instanceof Element && name.equals(((Element) node).getTagName())) {
                    found.add((Element) node);
                }
            }
        }
        return found;
    }
}
