package com.citrix.cpbm.billing.export.stream.service.impl;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.springframework.beans.factory.annotation.Autowired;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.citrix.cpbm.billing.export.stream.service.StreamExportService;
import com.citrix.cpbm.platform.bootstrap.service.CustomizationResourceService;

public class StreamExportServiceImpl implements StreamExportService {

    @Autowired
    private CustomizationResourceService customizationResourceService;

    /** The stream definitions of the configuration, by stream name. */
    private volatile Map<String, Element> streamDefinitions = new HashMap<String, Element>();

    @Override
    public void initialize() {
        Map<String, Element> definitions = new HashMap<String, Element>();
        InputStream config = customizationResourceService.getBillingExportConfig();
        if (config != null) {
            try {
                NodeList streams = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(config)
                        .getElementsByTagName("stream");
                for (int i = 0; i < streams.getLength(); i++) {
                    Element stream = (Element) streams.item(i);
                    definitions.put(stream.getAttribute("name"), stream);
                }
            } catch (Exception e) {
                throw new IllegalStateException("The billing export configuration cannot be read", e);
            }
        }
        streamDefinitions = definitions;
    }
}
