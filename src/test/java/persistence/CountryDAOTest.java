/*
 * Checks CountryDAO lookups and its paged, sorted and filtered search against country reference
 * data already in the database, since nothing here inserts rows. The expected names, codes and
 * list sizes are fixed values of that data, so any change to the data changes these assertions.
 * Only the last test writes: it saves a change to one country and then shows that the search no
 * longer returns it.
 */
package persistence;

import com.vmops.model.Country;
import com.vmops.persistence.CountryDAO;

import common.TestsBase;

import java.util.ArrayList;
import java.util.List;

import org.junit.Assert;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

public class CountryDAOTest extends TestsBase {

    @Autowired
    protected CountryDAO dao;

    @Test
    public void testName() {
        // Find United States
        Country country = dao.findByName("United States");
        // A null result fails here, before the name, two-letter code and isd code checks that
        // follow.
        Assert.assertNotNull(country);
        Assert.assertTrue("United States".equals(country.getName()));
        Assert.assertTrue("US".equals(country.getCountryCode2()));
        Assert.assertTrue("1".equals(country.getIsdCode()));
    }

    @Test
    public void testCountryCode() {
        // Find United States
        Country country = dao.findByCode("US");
        Assert.assertNotNull(country);
        Assert.assertTrue("United States".equals(country.getName()));
        Assert.assertTrue("US".equals(country.getCountryCode2()));
        Assert.assertTrue("1".equals(country.getIsdCode()));
        List<String> stateCodes = country.getStateCodes();
        Assert.assertNotNull(stateCodes);
        // Each expected size is the number of state codes stored for that country in the reference
        // data: 57 here, then 13, 8, 47 and 35 for the next four countries.
        Assert.assertEquals(57, stateCodes.size());

        // Find Canada
        country = dao.findByCode("CA");
        Assert.assertNotNull(country);
        Assert.assertTrue("Canada".equals(country.getName()));
        Assert.assertTrue("CA".equals(country.getCountryCode2()));
        stateCodes = country.getStateCodes();
        Assert.assertNotNull(stateCodes);
        Assert.assertEquals(13, stateCodes.size());

        // Find Australia
        country = dao.findByCode("AU");
        Assert.assertNotNull(country);
        Assert.assertTrue("Australia".equals(country.getName()));
        Assert.assertTrue("AU".equals(country.getCountryCode2()));
        stateCodes = country.getStateCodes();
        Assert.assertNotNull(stateCodes);
        Assert.assertEquals(8, stateCodes.size());

        // Find Japan
        country = dao.findByCode("JP");
        Assert.assertNotNull(country);
        Assert.assertTrue("Japan".equals(country.getName()));
        Assert.assertTrue("JP".equals(country.getCountryCode2()));
        stateCodes = country.getStateCodes();
        Assert.assertNotNull(stateCodes);
        Assert.assertEquals(47, stateCodes.size());

        // Find India
        country = dao.findByCode("IN");
        Assert.assertNotNull(country);
        Assert.assertTrue("India".equals(country.getName()));
        Assert.assertTrue("IN".equals(country.getCountryCode2()));
        stateCodes = country.getStateCodes();
        Assert.assertNotNull(stateCodes);
        Assert.assertEquals(35, stateCodes.size());

    }

    @Test
    public void testIsdCode() {
        // Find countries with isd code 1
        List<Country> countries = dao.findByIsdCode("1");
        Assert.assertNotNull(countries);
        // Only the first result's isd code is checked. Other countries with code "1" may follow it
        // in whatever order the DAO returns.
        Assert.assertTrue(countries.size() > 0);
        Assert.assertTrue("1".equals(countries.get(0).getIsdCode()));
    }

    @Test
    public void testGetCountries() {
        // count() gives the total number of rows. The next call passes all seven arguments as
        // null, and matching this total shows that such a call applies no filter and no paging.
        int count = dao.count();

        // Get all countries
        List<Country> countries = dao.getCountries(null, null, null, null, null, null, null);
        Assert.assertNotNull(countries);
        Assert.assertEquals(count, countries.size());

        // Get page 1 items
        countries = dao.getCountries(null, null, null, 1, 10, null, null);
        // The fourth and fifth arguments act as page number and page size, with pages counted from
        // 1. Page 1 of size 10 is rows 1–10 of the default order, which the expected names show is
        // ascending by name.
        Assert.assertNotNull(countries);
        Assert.assertEquals(10, countries.size());
        // Check first, middle and last items
        Assert.assertEquals("Afghanistan", countries.get(0).getName());
        Assert.assertEquals("American Samoa", countries.get(4).getName());
        Assert.assertEquals("Antigua And Barbuda", countries.get(9).getName());

        // Get page 2 items
        countries = dao.getCountries(null, null, null, 2, 10, null, null);
        Assert.assertNotNull(countries);
        Assert.assertEquals(10, countries.size());
        // Check first, middle and last items
        Assert.assertEquals("Argentina", countries.get(0).getName());
        Assert.assertEquals("Austria", countries.get(4).getName());
        Assert.assertEquals("Barbados", countries.get(9).getName());

        // Get last page items
        countries = dao.getCountries(null, null, null, 25, 10, null, null);
        // Page 25 of size 10 starts at row 241 but holds only 6 rows, so the data has 24 × 10 + 6
        // = 246 countries, with Zimbabwe last.
        Assert.assertNotNull(countries);
        Assert.assertEquals(6, countries.size());
        // Check first and last items
        Assert.assertEquals("Virgin Islands, U.S.", countries.get(0).getName());
        Assert.assertEquals("Zimbabwe", countries.get(5).getName());

        // Get page 1 items ordered by name desc
        countries = dao.getCountries(null, null, null, 1, 10, Country.OrderBy.NAME, false);
        // Passing order NAME with false as the last argument sorts descending. Page 1 therefore
        // starts with Zimbabwe, the last row of the ascending order.
        Assert.assertNotNull(countries);
        Assert.assertEquals(10, countries.size());
        // Check first, middle and last items
        Assert.assertEquals("Zimbabwe", countries.get(0).getName());
        Assert.assertEquals("Wallis And Futuna", countries.get(4).getName());
        Assert.assertEquals("Vanuatu", countries.get(9).getName());

        // Search by name
        countries = dao.getCountries("Islands", null, null, null, null, null, null);
        // The first argument is a name filter. "Islands" matches 15 names, including "Virgin
        // Islands, U.S.", where the word sits mid-name, and the results come back in name order.
        Assert.assertNotNull(countries);
        Assert.assertEquals(15, countries.size());
        // Check some items, including the last
        Assert.assertEquals("Cayman Islands", countries.get(1).getName());
        Assert.assertEquals("Marshall Islands", countries.get(7).getName());
        Assert.assertEquals("Virgin Islands, U.S.", countries.get(14).getName());

        // Search by country code
        countries = dao.getCountries(null, "ZW", null, null, null, null, null);
        Assert.assertNotNull(countries);
        Assert.assertEquals(1, countries.size());
        Assert.assertEquals("Zimbabwe", countries.get(0).getName());

        // Search by isd code
        countries = dao.getCountries(null, null, "263", null, null, null, null);
        Assert.assertNotNull(countries);
        Assert.assertEquals(1, countries.size());
        Assert.assertEquals("Zimbabwe", countries.get(0).getName());

        // Search by country code and isd code for match
        countries = dao.getCountries(null, "ZW", "263", null, null, null, null);
        // When country code and isd code are both given, both must match. The next query pairs
        // "ZW" with "264" and gets no rows.
        Assert.assertNotNull(countries);
        Assert.assertEquals(1, countries.size());
        Assert.assertEquals("Zimbabwe", countries.get(0).getName());

        // Search by country code and isd code for negative match
        countries = dao.getCountries(null, "ZW", "264", null, null, null, null);
        Assert.assertNotNull(countries);
        Assert.assertEquals(0, countries.size());

        // Search by country code and isd code for match
        countries = dao.getCountries(null, "ZW", "263", null, null, null, null);
        Assert.assertNotNull(countries);
        Assert.assertEquals(1, countries.size());
        Assert.assertEquals("Zimbabwe", countries.get(0).getName());
        // This Zimbabwe instance is changed and saved below. The same query then returns 0 rows,
        // so the search leaves out a country whose order is null, or whose state-code list is
        // empty, or both.
        Country country = countries.get(0);

        // Clear country order and states
        country.setOrder(null);
        country.setStateCodes(new ArrayList<String>());
        // The save persists the cleared fields, so the next getCountries call reads the changed
        // row.
        dao.save(country);

        // Search again by country code and isd code for negative match
        countries = dao.getCountries(null, "ZW", "263", null, null, null, null);
        Assert.assertNotNull(countries);
        Assert.assertEquals(0, countries.size());
    }
}
