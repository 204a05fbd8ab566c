/*
 * Checks the country service against seeded reference data: listing all countries and looking one
 * up by name, two-letter code and dialing code, with expected values taken from the stored
 * records.
 */
package service;

import com.vmops.model.Country;
import com.vmops.persistence.CountryDAO;
import com.vmops.service.CountryService;

import common.ServiceTestsBase;

import java.util.List;

import junit.framework.Assert;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

public class CountryServiceTest extends ServiceTestsBase {

	@Autowired
	CountryService service;

	@Autowired
	CountryDAO countryDAO;

	@Test
	public void testGetCountries() {
		// With every argument null, the call must return more than 200 countries, so the test
		// needs a fully seeded country table.
		List<Country> countries = service.getCountries(null, null, null,
				null, null, null, null);
		Assert.assertNotNull(countries);
		Assert.assertTrue(countries.size() > 200);
	}

	@Test
	public void testLocateCountryByName() {
		Country usa = service.locateCountryByName("United States");
		Assert.assertNotNull(usa);
		Assert.assertTrue(usa.getCountryCode2().equals("US"));
		Assert.assertTrue(usa.getCountryCode3().equals("USA"));
	}

	@Test
	public void testLocateCountryByCode() {
		Country usa = service.locateCountryByCode("US");
		Assert.assertNotNull(usa);
		Assert.assertTrue(usa.getName().equals("United States"));
	}
	
	@Test
	public void testLocateCountryByIsdCode() {
		List<Country> countries = service.locateCountryByIsdCode("1");
		Assert.assertNotNull(countries);
		Assert.assertTrue(countries.size()>0);
		// Only the first match is checked, since several countries may share a dialing code.
		Assert.assertTrue("1".equals(countries.get(0).getIsdCode()));
	}

}
