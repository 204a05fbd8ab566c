package com.vmops.service.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.springframework.beans.factory.annotation.Autowired;

import com.vmops.model.Catalog;
import com.vmops.model.CatalogProductBundle;
import com.vmops.model.CurrencyValue;
import com.vmops.model.EntityBase;
import com.vmops.model.Entitlement;
import com.vmops.model.Product;
import com.vmops.model.ProductBundle;
import com.vmops.model.ProductBundleRevision;
import com.vmops.model.ProvisioningConstraint;
import com.vmops.model.RateCardCharge;
import com.vmops.model.RateCardComponent;
import com.vmops.model.Revision;
import com.vmops.model.SupportedCurrency;
import com.vmops.model.User;
import com.vmops.persistence.CatalogProductBundleDAO;
import com.vmops.persistence.EntitlementDAO;
import com.vmops.persistence.ProvisioningConstraintDAO;
import com.vmops.persistence.RateCardChargeDAO;

/**
 * Reads product bundles out of the price books, for the channel and bundle services. What a price
 * book holds is seen through a {@link View}. Entitlements, provisioning constraints and the
 * bundle entries of catalogs belong to the reference price book's revisions (the entries to the
 * catalog's); charges belong to the reference price book or to a catalog, whose own charges
 * override the reference ones.
 * <p>
 * Of two entries for the same thing, the one of the later revision (see Revision.BY_START) is in
 * force, and of one revision the later one stored; an entry without a revision is older than any
 * revision. Views are read from the session, so that changes not yet written are seen.
 */
public class ProductBundlePriceBook {

    /** Components by id. */
    private static final Comparator<RateCardComponent> BY_ID = new Comparator<RateCardComponent>() {
        @Override
        public int compare(RateCardComponent first, RateCardComponent second) {
            return first.getId().compareTo(second.getId());
        }
    };

    @Autowired
    private EntitlementDAO entitlementDAO;

    @Autowired
    private ProvisioningConstraintDAO provisioningConstraintDAO;

    @Autowired
    private RateCardChargeDAO rateCardChargeDAO;

    @Autowired
    private CatalogProductBundleDAO catalogProductBundleDAO;

    /**
     * What a price book holds at a date: the revisions that have started by the date. A null date
     * gives the planned view, which every revision is part of. One more revision may be added to
     * the view, such as the planned one to a view at a date.
     */
    public static final class View {

        private final Date date;

        private final Revision added;

        /**
         * added is one revision included besides those started by the date, or null for none.
         */
        public View(Date date, Revision added) {
            this.date = date;
            this.added = added;
        }

        /** The view at the date (the planned view for null). */
        public View(Date date) {
            this(date, null);
        }

        /** Whether the revision is part of the view; no revision is part of every view. */
        public boolean includes(Revision revision) {
            // The added revision is matched by id, so any instance of that stored revision counts.
            return revision == null || revision.startsBy(date) || added != null
                    && added.getId().equals(revision.getId());
        }
    }

    /** The bundles that the catalog offers in the view, in the order of their entries. */
    public List<ProductBundle> getCatalogBundles(Catalog catalog, View view) {
        // The set drops a bundle listed by several entries in view and keeps its first position.
        Set<ProductBundle> bundles = new LinkedHashSet<ProductBundle>();
        for (CatalogProductBundle entry : catalogProductBundleDAO.findByCatalog(catalog)) {
            if (view.includes(entry.getRevision())) {
                bundles.add(entry.getProductBundle());
            }
        }
        return new ArrayList<ProductBundle>(bundles);
    }

    /**
     * The entitlements of the bundles in force in the view, by id: for each bundle and product the
     * latest one, unless its removal has taken effect in the view.
     */
    public List<Entitlement> getEntitlements(Collection<ProductBundle> bundles, View view) {
        // Keyed by the pair of bundle and product. A two-element list is equal to another with
        // equal elements.
        Map<List<EntityBase>, Entitlement> latest = new LinkedHashMap<List<EntityBase>, Entitlement>();
        for (Entitlement entitlement : entitlementDAO.findByBundles(bundles)) {
            List<EntityBase> key = key(entitlement.getProductBundle(), entitlement.getProduct());
            Entitlement kept = latest.get(key);
            // Entries outside the view are skipped before comparing, so a later revision not yet
            // in force never hides an earlier one. With >= 0, of one revision the last entry
            // returned wins.
            if (view.includes(entitlement.getRevision())
                    && (kept == null || compareRevisions(entitlement.getRevision(), kept.getRevision()) >= 0)) {
                latest.put(key, entitlement);
            }
        }
        List<Entitlement> inForce = new ArrayList<Entitlement>();
        for (Entitlement entitlement : latest.values()) {
            // Removal is judged on the latest entry only. A removal in a revision outside the view
            // leaves it in force.
            if (entitlement.getRemovedInRevision() == null || !view.includes(entitlement.getRemovedInRevision())) {
                inForce.add(entitlement);
            }
        }
        Collections.sort(inForce, new Comparator<Entitlement>() {
            @Override
            public int compare(Entitlement first, Entitlement second) {
                return first.getId().compareTo(second.getId());
            }
        });
        return inForce;
    }

    /** The provisioning constraints of the bundles in force in the view, by id. */
    public List<ProvisioningConstraint> getProvisioningConstraints(Collection<ProductBundle> bundles, View view) {
        List<ProvisioningConstraint> inForce = new ArrayList<ProvisioningConstraint>();
        for (ProvisioningConstraint constraint : provisioningConstraintDAO.findByBundles(bundles)) {
            if (view.includes(constraint.getRevision()) && (constraint.getRemovedInRevision() == null
                    || !view.includes(constraint.getRemovedInRevision()))) {
                inForce.add(constraint);
            }
        }
        return inForce;
    }

    /**
     * The charges of the bundle's components in force in the view, by component (by id) and then
     * currency (by code): those of the reference price book for a null catalog, else those of the
     * catalog and, where it has none of its own, the reference ones. A catalog's charges come in
     * its supported currencies and in those it has charges in; a currency, when given, is the only
     * one.
     */
    public Map<RateCardComponent, List<RateCardCharge>> getCharges(ProductBundle bundle, Catalog catalog, View view,
            CurrencyValue currency) {
        // The several-bundle form run on one bundle. The result is an empty map when it has no
        // charges in force.
        Map<RateCardComponent, List<RateCardCharge>> charges = getCharges(Collections.singletonList(bundle),
                catalog, view, currency).get(bundle);
        return charges == null ? new LinkedHashMap<RateCardComponent, List<RateCardCharge>>() : charges;
    }

    /** As {@link #getCharges(ProductBundle, Catalog, View, CurrencyValue)} for several bundles, by bundle. */
    public Map<ProductBundle, Map<RateCardComponent, List<RateCardCharge>>> getCharges(
            Collection<ProductBundle> bundles, Catalog catalog, View view, CurrencyValue currency) {
        Map<RateCardComponent, Map<CurrencyValue, RateCardCharge>> own =
                new HashMap<RateCardComponent, Map<CurrencyValue, RateCardCharge>>();
        Map<RateCardComponent, Map<CurrencyValue, RateCardCharge>> reference =
                new HashMap<RateCardComponent, Map<CurrencyValue, RateCardCharge>>();
        // Charges without a catalog are reference ones; the rest are the catalog's own.
        for (RateCardCharge charge : rateCardChargeDAO.findByBundles(bundles, catalog)) {
            if (view.includes(charge.getRevision())
                    && (currency == null || currency.equals(charge.getCurrencyValue()))) {
                keepLatest(charge.getCatalog() == null ? reference : own, charge);
            }
        }
        // Merges the components of both sides in id order. Components with equal ids count as one.
        Set<RateCardComponent> components = new TreeSet<RateCardComponent>(BY_ID);
        components.addAll(reference.keySet());
        components.addAll(own.keySet());
        Map<ProductBundle, Map<RateCardComponent, List<RateCardCharge>>> byBundle =
                new LinkedHashMap<ProductBundle, Map<RateCardComponent, List<RateCardCharge>>>();
        for (RateCardComponent component : components) {
            Map<CurrencyValue, RateCardCharge> ownCharges = valueOrEmpty(own.get(component));
            Map<CurrencyValue, RateCardCharge> referenceCharges = valueOrEmpty(reference.get(component));
            // The catalog's own currencies always count. For example, a catalog that supports USD,
            // with its own charge in EUR and reference charges in USD and JPY, gets EUR and USD,
            // and JPY is dropped.
            Set<CurrencyValue> currencies = new LinkedHashSet<CurrencyValue>(ownCharges.keySet());
            if (catalog == null) {
                currencies.addAll(referenceCharges.keySet());
            } else if (currency != null) {
                currencies.add(currency);
            } else {
                for (SupportedCurrency supported : catalog.getSupportedCurrencies()) {
                    currencies.add(supported.getCurrency());
                }
            }
            List<RateCardCharge> inForce = new ArrayList<RateCardCharge>();
            for (CurrencyValue chargedIn : byCode(currencies)) {
                // The catalog's own charge wins per currency, then the reference one. A currency
                // with neither is skipped.
                RateCardCharge charge = ownCharges.containsKey(chargedIn) ? ownCharges.get(chargedIn)
                        : referenceCharges.get(chargedIn);
                if (charge != null) {
                    inForce.add(charge);
                }
            }
            // A component with no charge in the chosen currencies leaves no entry, and a bundle
            // with none is absent from the result.
            if (!inForce.isEmpty()) {
                // The bundle is reached through the component's rate card, not taken from the
                // input.
                ProductBundle bundle = component.getRateCard().getProductBundle();
                Map<RateCardComponent, List<RateCardCharge>> ofBundle = byBundle.get(bundle);
                if (ofBundle == null) {
                    ofBundle = new LinkedHashMap<RateCardComponent, List<RateCardCharge>>();
                    byBundle.put(bundle, ofBundle);
                }
                ofBundle.put(component, inForce);
            }
        }
        return byBundle;
    }

    /**
     * The bundles as the view shows them, each with its entitlements, provisioning constraints and
     * the charges of the catalog (of the reference price book for null), labelled with the revision
     * shown.
     */
    public List<ProductBundleRevision> getProductBundleRevisions(List<ProductBundle> bundles, Revision shown,
            Catalog catalog, View view) {
        Map<ProductBundle, List<Entitlement>> entitlements = new LinkedHashMap<ProductBundle, List<Entitlement>>();
        Map<ProductBundle, List<ProvisioningConstraint>> constraints =
                new LinkedHashMap<ProductBundle, List<ProvisioningConstraint>>();
        Map<ProductBundle, List<RateCardCharge>> charges = new LinkedHashMap<ProductBundle, List<RateCardCharge>>();
        // Every bundle starts with empty lists, so one with nothing in force still gets its
        // revision.
        for (ProductBundle bundle : bundles) {
            entitlements.put(bundle, new ArrayList<Entitlement>());
            constraints.put(bundle, new ArrayList<ProvisioningConstraint>());
            charges.put(bundle, new ArrayList<RateCardCharge>());
        }
        for (Entitlement entitlement : getEntitlements(bundles, view)) {
            entitlements.get(entitlement.getProductBundle()).add(entitlement);
        }
        for (ProvisioningConstraint constraint : getProvisioningConstraints(bundles, view)) {
            constraints.get(constraint.getProductBundle()).add(constraint);
        }
        for (Map.Entry<ProductBundle, Map<RateCardComponent, List<RateCardCharge>>> entry : getCharges(bundles,
                catalog, view, null).entrySet()) {
            for (List<RateCardCharge> ofComponent : entry.getValue().values()) {
                charges.get(entry.getKey()).addAll(ofComponent);
            }
        }
        List<ProductBundleRevision> revisions = new ArrayList<ProductBundleRevision>();
        // The output follows the order of the input bundles.
        for (ProductBundle bundle : bundles) {
            revisions.add(new ProductBundleRevision(bundle, shown, entitlements.get(bundle), constraints.get(bundle),
                    charges.get(bundle)));
        }
        return revisions;
    }

    /**
     * Gives the catalog, in the revision, a copy of each reference charge of the bundles in force in
     * the planned view, in the catalog's supported currencies, where the catalog has no charge of
     * its own in force there.
     */
    public void copyReferenceCharges(List<ProductBundle> bundles, Catalog catalog, Revision revision, User actor) {
        // Always the planned view, whatever revision the copies go into.
        View planned = new View(null);
        // With the catalog given, a currency that has an own charge yields that charge, so only
        // the gaps yield reference charges here.
        Map<ProductBundle, Map<RateCardComponent, List<RateCardCharge>>> inForce = getCharges(bundles, catalog,
                planned, null);
        for (Map<RateCardComponent, List<RateCardCharge>> ofBundle : inForce.values()) {
            for (Map.Entry<RateCardComponent, List<RateCardCharge>> entry : ofBundle.entrySet()) {
                for (RateCardCharge charge : entry.getValue()) {
                    // Charges with a catalog are already the catalog's own and need no copy.
                    if (charge.getCatalog() == null) {
                        // Once saved, the copies count as the catalog's own in the planned view,
                        // so a repeated call does not copy them again.
                        rateCardChargeDAO.save(new RateCardCharge(entry.getKey(), charge.getCurrencyValue(), catalog,
                                charge.getPrice(), charge.getDescription(), actor, actor, revision));
                    }
                }
            }
        }
    }

    /**
     * Order of two revisions of entries: positive when the first is the later one, 0 for the same
     * revision.
     */
    private static int compareRevisions(Revision first, Revision second) {
        if (first == null || second == null) {
            // A null revision is older than any other: (null, r) gives -1, (r, null) gives 1, and
            // (null, null) gives 0.
            return first == second ? 0 : first == null ? -1 : 1;
        }
        return Revision.BY_START.compare(first, second);
    }

    /** Keeps the charge when it is the latest one of its component and currency. */
    private static void keepLatest(Map<RateCardComponent, Map<CurrencyValue, RateCardCharge>> latest,
            RateCardCharge charge) {
        Map<CurrencyValue, RateCardCharge> ofComponent = latest.get(charge.getRateCardComponent());
        if (ofComponent == null) {
            ofComponent = new LinkedHashMap<CurrencyValue, RateCardCharge>();
            latest.put(charge.getRateCardComponent(), ofComponent);
        }
        RateCardCharge kept = ofComponent.get(charge.getCurrencyValue());
        // Ties go to the later call, as for entitlements.
        if (kept == null || compareRevisions(charge.getRevision(), kept.getRevision()) >= 0) {
            ofComponent.put(charge.getCurrencyValue(), charge);
        }
    }

    private static List<EntityBase> key(ProductBundle bundle, Product product) {
        List<EntityBase> key = new ArrayList<EntityBase>();
        key.add(bundle);
        key.add(product);
        return key;
    }

    /**
     * Gives a fresh empty map when a component has no charges on that side.
     */
    private static Map<CurrencyValue, RateCardCharge> valueOrEmpty(Map<CurrencyValue, RateCardCharge> charges) {
        return charges == null ? new LinkedHashMap<CurrencyValue, RateCardCharge>() : charges;
    }

    /**
     * Currencies in code order, for example EUR before USD.
     */
    private static List<CurrencyValue> byCode(Set<CurrencyValue> currencies) {
        List<CurrencyValue> sorted = new ArrayList<CurrencyValue>(currencies);
        Collections.sort(sorted, new Comparator<CurrencyValue>() {
            @Override
            public int compare(CurrencyValue first, CurrencyValue second) {
                return first.getCurrencyCode().compareTo(second.getCurrencyCode());
            }
        });
        return sorted;
    }
}
