package com.vmops.internal.service;

/**
 * Writes entities as the text of an API response (JSON or XML, by implementation).
 */
public interface APIResponseGeneratorService {

    /**
     * The response for the object, or for each member of a collection of them, under the key the
     * class has in the API (a plural one for a collection): "{}" or an empty document for null.
     * Each object gives its uuid and its plain properties; a property that is itself an object
     * gives its uuid alone unless a path of expand names it. Each entry of expand is a comma
     * separated list of dotted paths, such as "accountType,owner.address".
     *
     * @param className the class of the object or of the collection's members; when the API does
     *        not know it the object's own class serves
     * @param depth the most levels that expanding may nest; a negative number sets no limit
     * @throws com.vmops.service.exceptions.api.ApiException when the API does not know the class
     */
    String mapObject(Object object, String className, int depth, String[] expand);
}
