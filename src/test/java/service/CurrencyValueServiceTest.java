/*
 * Checks the currency value service against stored data: finding a currency by code, listing all
 * values, and listing active ones after saving an active record.
 */
package service;

import com.vmops.model.CurrencyValue;
import com.vmops.persistence.CurrencyValueDAO;
import com.vmops.service.CurrencyValueService;

import common.ServiceTestsBase;

import java.util.List;

import junit.framework.Assert;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

public class CurrencyValueServiceTest extends ServiceTestsBase {

	@Autowired
	CurrencyValueService service;

	@Autowired
	CurrencyValueDAO currencyDAO;

	@Test
	public void testLocateCurrencyByCode() {
		CurrencyValue cv = service.locateBYCurrencyCode("USD");
		// A missing USD record makes cv null, so this line throws NullPointerException instead of
		// failing an assertion.
		Assert.assertEquals(cv.getCurrencyCode(), "USD");
		Assert.assertNotNull(cv.getConversionFactor());
	}

	@Test
	public void testfindAllCurrencyCodes() {
		List<CurrencyValue> cvList = service.getCurrencyValues();
		Assert.assertTrue(cvList != null);
		Assert.assertTrue(cvList.size() > 0);
	}

	@Test
	public void testListActiveCurrencies() {
	  CurrencyValue currencyValue = new CurrencyValue();
	  currencyValue.setActive(true);
	  currencyValue.setCurrencyCode("USD");
	  currencyValue.setCurrencyName("US DOLLAR");
	  // Saving an active record first makes the non-empty assertion hold whatever the seed data
	  // marks as active.
	  currencyDAO.save(currencyValue);
		List<CurrencyValue> cvList = service.listActiveCurrencies();
		Assert.assertTrue(cvList != null);
		Assert.assertTrue(cvList.size() > 0);
	}
}
