package com.citrix.cpbm.platform.bootstrap.service;

import org.apache.log4j.Logger;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.BundleListener;
import org.osgi.framework.Constants;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;

/**
 * The activator of the platform bundle. It keeps the bundle context, through which the platform
 * reaches the services that other bundles (connectors among them) make available, and hands
 * every bundle that starts to the BootstrapService.
 */
public class BootstrapActivator implements BundleActivator, BundleListener {

    private static final Logger LOGGER = Logger.getLogger(BootstrapActivator.class);

    /** The service property that holds the Spring bean name of an OSGi service. */
    public static final String BEAN_NAME_PROPERTY = "org.springframework.osgi.bean.name";

    private static volatile BundleContext bundleContext;

    /** The context of the platform bundle, or null while it is not started. */
    public static BundleContext getBundleContext() {
        return bundleContext;
    }

    /**
     * Keeps the context and listens to the bundles. It asks nothing of the context, which may
     * not answer yet.
     */
    @Override
    public void start(BundleContext context) throws Exception {
        bundleContext = context;
        context.addBundleListener(this);
    }

    @Override
    public void stop(BundleContext context) throws Exception {
        context.removeBundleListener(this);
        bundleContext = null;
    }

    /** Bootstraps a bundle once it has started. */
    @Override
    public void bundleChanged(BundleEvent event) {
        if (event.getType() != BundleEvent.STARTED) {
            return;
        }
        BootstrapService bootstrapService = (BootstrapService) getService(BootstrapService.class.getName(), null);
        if (bootstrapService == null) {
            LOGGER.warn("No bootstrap service to bootstrap bundle " + event.getBundle());
            return;
        }
        bootstrapService.bootStrap(event.getBundle());
    }

    /**
     * The OSGi service of the interface, restricted to the Spring bean of the name when one is
     * given; among several, the one of highest ranking, then of lowest id (the OSGi order). Null
     * when there is none or no context.
     */
    public static Object getService(String interfaceName, String beanName) {
        BundleContext context = bundleContext;
        if (context == null) {
            return null;
        }
        String filter = beanName == null ? null : "(" + BEAN_NAME_PROPERTY + "=" + escapeFilterValue(beanName) + ")";
        ServiceReference<?>[] references;
        try {
            references = context.getServiceReferences(interfaceName, filter);
        } catch (InvalidSyntaxException e) {
            throw new IllegalArgumentException("Bad service filter " + filter, e);
        }
        ServiceReference<?> best = null;
        if (references != null) {
            for (ServiceReference<?> reference : references) {
                if (best == null || ranksBefore(reference, best)) {
                    best = reference;
                }
            }
        }
        return best == null ? null : context.getService(best);
    }

    private static boolean ranksBefore(ServiceReference<?> one, ServiceReference<?> other) {
        int ranking = ranking(one);
        int otherRanking = ranking(other);
        if (ranking != otherRanking) {
            return ranking > otherRanking;
        }
        return id(one) < id(other);
    }

    private static int ranking(ServiceReference<?> reference) {
        Object ranking = reference.getProperty(Constants.SERVICE_RANKING);
        return ranking instanceof Integer ? (Integer) ranking : 0;
    }

    private static long id(ServiceReference<?> reference) {
        Object id = reference.getProperty(Constants.SERVICE_ID);
        return id instanceof Long ? (Long) id : Long.MAX_VALUE;
    }

    /** The value with the characters that an LDAP filter reserves escaped. */
    private static String escapeFilterValue(String value) {
        StringBuilder escaped = new StringBuilder();
        for (char c : value.toCharArray()) {
            if (c == '\\' || c == '*' || c == '(' || c == ')') {
                escaped.append('\\');
            }
            escaped.append(c);
        }
        return escaped.toString();
    }
}
