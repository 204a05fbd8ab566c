package com.vmops.portal.config;

/**
 * Options for a listing query. Holds nothing yet: no query reads any option so far.
 */
public class SearchParams {
}
