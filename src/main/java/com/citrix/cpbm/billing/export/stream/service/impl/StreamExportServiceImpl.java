/*
 * Keeps the billing export configuration as a map from stream name to a template instance.
 * initialize builds that map and swaps it in whole through a volatile field, so a reader sees
 * either the old map or the new one, never a half-built one. getStreamConfiguration gives each run
 * a fresh instance copied from its template, and process writes that run's result as formatted XML
 * into a uniquely named file and then marks the instance complete.
 */
package com.citrix.cpbm.billing.export.stream.service.impl;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.text.StrSubstitutor;
import org.springframework.beans.factory.annotation.Autowired;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.citrix.cpbm.billing.export.model.StreamConfigurationInstance;
import com.citrix.cpbm.billing.export.model.StreamResult;
import com.citrix.cpbm.billing.export.stream.service.StreamExportService;
import com.citrix.cpbm.platform.bootstrap.service.CustomizationResourceService;
import com.vmops.service.DateTimeService;

/**
 * Reads the billing export configuration: a {@code <stream>} element per stream, with its
 * {@code name}, the output {@code directory} (system properties such as
 * {@code ${java.io.tmpdir}} are replaced) and an optional {@code filePrefix} (the stream name by
 * default). Results are written with JAXB.
 */
public class StreamExportServiceImpl implements StreamExportService {

    @Autowired
    private CustomizationResourceService customizationResourceService;

    @Autowired
    private DateTimeService dateTimeService;

    /** The configured streams by name; each run gets a copy. */
    private volatile Map<String, StreamConfigurationInstance> streamDefinitions =
            new HashMap<String, StreamConfigurationInstance>();

    /**
     * Holds one JAXBContext per result class, because building a context is costly and one context
     * can be shared across threads.
     */
    private final ConcurrentMap<Class<?>, JAXBContext> contexts = new ConcurrentHashMap<Class<?>, JAXBContext>();

    @Override
    public void initialize() {
        Map<String, StreamConfigurationInstance> definitions = new HashMap<String, StreamConfigurationInstance>();
        InputStream config = customizationResourceService.getBillingExportConfig();
        // Without a configuration resource the map stays empty, and every stream lookup then
        // returns null.
        if (config != null) {
            try {
                NodeList streams = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(config)
                        .getElementsByTagName("stream");
                for (int i = 0; i < streams.getLength(); i++) {
                    StreamConfigurationInstance definition = define((Element) streams.item(i));
                    definitions.put(definition.getStreamName(), definition);
                }
            } catch (Exception e) {
                // A parse failure or an invalid stream element stops initialization, and the map
                // from before stays in place. Two elements with the same name leave only the later
                // one.
                throw new IllegalStateException("The billing export configuration cannot be read", e);
            }
        }
        streamDefinitions = definitions;
    }

    private static StreamConfigurationInstance define(Element stream) {
        String name = stream.getAttribute("name");
        // An absent attribute reads as empty and so fails the blank check. A placeholder such as
        // ${java.io.tmpdir} is replaced by that system property's value.
        String directory = StrSubstitutor.replaceSystemProperties(stream.getAttribute("directory"));
        if (StringUtils.isBlank(directory)) {
            throw new IllegalStateException("Stream " + name + " has no output directory");
        }
        String prefix = StringUtils.defaultIfEmpty(stream.getAttribute("filePrefix"), name);
        return new StreamConfigurationInstance(name, new File(directory), prefix);
    }

    @Override
    public StreamConfigurationInstance getStreamConfiguration(String streamName) {
        StreamConfigurationInstance definition = streamDefinitions.get(streamName);
        if (definition == null) {
            return null;
        }
        // Each run gets a new instance, so one run's complete flag never reaches the template or
        // any other run.
        return new StreamConfigurationInstance(definition.getStreamName(), definition.getOutputDirectory(),
                definition.getFilePrefix());
    }

    /**
     * The file is named after the prefix and the business date, with a unique suffix so that no
     * run overwrites another.
     */
    @Override
    public void process(StreamResult result, StreamConfigurationInstance configuration) {
        File directory = configuration.getOutputDirectory();
        // Creates the missing directories, parents included. A path that exists as a plain file,
        // or that cannot be created, stops the export.
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IllegalStateException("Cannot create the export directory " + directory);
        }
        String day = new SimpleDateFormat("yyyyMMdd").format(dateTimeService.getCurrentDate());
        try {
            // createTempFile puts a random number between the prefix and the suffix, so files are
            // named prefix-yyyyMMdd-number.xml and a second run on the same day creates a new
            // file. The prefix given to it must be at least three characters long.
            File file = File.createTempFile(configuration.getFilePrefix() + "-" + day + "-", ".xml", directory);
            Marshaller marshaller = context(result.getClass()).createMarshaller();
            marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
            marshaller.marshal(rootElement(result), file);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot write the export of " + configuration.getStreamName(), e);
        } catch (JAXBException e) {
            throw new IllegalStateException("Cannot write the export of " + configuration.getStreamName(), e);
        }
        // Reached only after marshalling succeeds, so a failed write leaves the run incomplete.
        configuration.markComplete();
    }

    private JAXBContext context(Class<?> type) throws JAXBException {
        JAXBContext context = contexts.get(type);
        if (context == null) {
            context = JAXBContext.newInstance(type);
            // Two threads may each build a context at the same time; putIfAbsent keeps only the
            // first one in the cache, while each thread still returns the context it built.
            contexts.putIfAbsent(type, context);
        }
        return context;
    }

    /** The result itself when its class names its root element, otherwise the result wrapped in one. */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static Object rootElement(StreamResult result) {
        Class type = result.getClass();
        if (type.isAnnotationPresent(XmlRootElement.class)) {
            return result;
        }
        // A class without @XmlRootElement gets an element named after its simple class name with a
        // lowercase first letter: a class named WeeklyUsage is written as weeklyUsage.
        return new JAXBElement(new QName(StringUtils.uncapitalize(type.getSimpleName())), type, result);
    }
}
