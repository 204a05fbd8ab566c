package com.vmops.portal.config;

/**
 * Paging of a listing: the 1-based page and the rows per page. With either unset the listing
 * is not paged.
 */
public class SearchParams {

    /**
     * Counts from 1, so with perPage 20 page 1 covers rows 1 to 20 and page 2 covers rows 21 to
     * 40.
     */
    private Integer page;

    private Integer perPage;

    public Integer getPage() {
        return page;
    }

    public void setPage(Integer page) {
        this.page = page;
    }

    public Integer getPerPage() {
        return perPage;
    }

    public void setPerPage(Integer perPage) {
        this.perPage = perPage;
    }
}
