/*
 * Tests CurrencyValueDAO through the DAOTestBase hooks, using the base's closure map to record the
 * expected field values. createEntity and updateEntity each copy every field they set into
 * closure, and validate and validateUpdate read those entries back and compare them with the
 * entity they receive. A hook that changes a field without refreshing closure would therefore fail
 * validation. Random suffixes make most string fields differ from one run to the next, and two
 * extra tests run the DAO's finders on a newly created currency.
 */
package persistence;

import com.vmops.model.CurrencyValue;
import com.vmops.persistence.CurrencyValueDAO;

import java.math.BigDecimal;
import java.util.List;

import javax.annotation.PostConstruct;

import junit.framework.Assert;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

public class CurrencyValueDAOTest extends DAOTestBase<CurrencyValue> {

    @Autowired
    private CurrencyValueDAO dao;

    @PostConstruct
    public void init() {
        setDao(dao);
    }

    @Override
    protected CurrencyValue createEntity() throws Exception {
        
        // Only XDR is looked up. If a row with that code already exists, the new entity takes XSU
        // instead; otherwise it takes XDR.
        String code = "XDR";
        CurrencyValue found = dao.findByCurrencyCode(code);
        if (found != null) {
        	code = "XSU";
        }

        CurrencyValue currencyvalue = new CurrencyValue();
        currencyvalue.setCurrencyCode(code);
        // new BigDecimal(double) keeps the exact binary value of the double 5.3, which has many
        // more digits than 5.3. The checks compare doubleValue, which turns that value back into
        // 5.3.
        currencyvalue.setConversionFactor(new BigDecimal(5.3));
        currencyvalue.setActive(true);
		currencyvalue.setAltSign("SIGN" + Integer.toString(random.nextInt(1000)));
		currencyvalue.setCurrencyName("MONEY" + Integer.toString(random.nextInt(1000)));       
        currencyvalue.setFlag("FLAG");
        currencyvalue.setFractionalUnit("UNIT" + Integer.toString(random.nextInt(1000)));
        currencyvalue.setFractionalUnitActive(true);
        currencyvalue.setLongCurrencyName("CURRENCY" + Integer.toString(random.nextInt(1000)));
        currencyvalue.setNumberToBasic(Integer.toString(random.nextInt(1000)));
        currencyvalue.setRank(10);
        currencyvalue.setSign("SIGN" + Integer.toString(random.nextInt(1000)));

        dao.save(currencyvalue);
        dao.flush();
         
        // The expected values are recorded after save and flush. Autoboxing stores them as Double,
        // Boolean, Integer or String objects, and validate must compare each one against the same
        // wrapper type.
        closure.put("currencyCode", currencyvalue.getCurrencyCode());
        // Stored as a Double so that validate compares the numeric value only. BigDecimal.equals
        // also compares scale, so it treats 5.3 and 5.30 as unequal.
        closure.put("conversionFactor", currencyvalue.getConversionFactor().doubleValue());
        closure.put("active", currencyvalue.isActive());
        closure.put("altSign", currencyvalue.getAltSign());
        closure.put("currencyName", currencyvalue.getCurrencyName());
        closure.put("flag", currencyvalue.getFlag());
        closure.put("fractionalUnit", currencyvalue.getFractionalUnit());        
        closure.put("isFractionalUnitActive", currencyvalue.isFractionalUnitActive());
        closure.put("longCurrencyName",currencyvalue.getLongCurrencyName());
        closure.put("numberToBasic", currencyvalue.getNumberToBasic());
        closure.put("rank", currencyvalue.getRank());
        closure.put("sign", currencyvalue.getSign());

        return currencyvalue;

    }

    @Override
    protected CurrencyValue copyEntity(CurrencyValue currencyvalue) throws Exception {

    	// Copies all twelve fields that createEntity sets, and shares the same BigDecimal instance
    	// for the conversion factor; no id is copied.
    	CurrencyValue newcurrencyvalue = new CurrencyValue();

    	newcurrencyvalue.setActive(currencyvalue.isActive());
    	newcurrencyvalue.setAltSign(currencyvalue.getAltSign());
    	newcurrencyvalue.setCurrencyCode(currencyvalue.getCurrencyCode());
    	newcurrencyvalue.setCurrencyName(currencyvalue.getCurrencyName());
    	newcurrencyvalue.setFlag(currencyvalue.getFlag());
    	newcurrencyvalue.setFractionalUnit(currencyvalue.getFractionalUnit());
    	newcurrencyvalue.setFractionalUnitActive(currencyvalue.isFractionalUnitActive());
    	newcurrencyvalue.setLongCurrencyName(currencyvalue.getLongCurrencyName());
    	newcurrencyvalue.setNumberToBasic(currencyvalue.getNumberToBasic());
    	newcurrencyvalue.setRank(currencyvalue.getRank());
    	newcurrencyvalue.setSign(currencyvalue.getSign());
    	newcurrencyvalue.setConversionFactor(currencyvalue.getConversionFactor());

        return newcurrencyvalue;
    
    }

    @Override
    protected void updateEntity(CurrencyValue currencyvalue) throws Exception {

    	// Every field except the currency code changes: for example, active goes from true to
    	// false and rank from 10 to 9.
    	currencyvalue.setConversionFactor(new BigDecimal(5.5));
        currencyvalue.setActive(false);
		currencyvalue.setAltSign("SIGN" + Integer.toString(random.nextInt(1000)));
		currencyvalue.setCurrencyName("MONEY" + Integer.toString(random.nextInt(1000)));       
        currencyvalue.setFlag("FLAGNEW");
        currencyvalue.setFractionalUnit("UNIT" + Integer.toString(random.nextInt(1000)));
        currencyvalue.setFractionalUnitActive(false);
        currencyvalue.setLongCurrencyName("CURRENCY" + Integer.toString(random.nextInt(1000)));
        currencyvalue.setNumberToBasic(Integer.toString(random.nextInt(1000)));
        currencyvalue.setRank(9);
        currencyvalue.setSign("SIGN" + Integer.toString(random.nextInt(1000)));

        // closure is refreshed before the save, so validateUpdate compares against these new
        // values. currencyCode is unchanged, so the row keeps the code chosen at creation.
        closure.put("currencyCode", currencyvalue.getCurrencyCode());
        closure.put("conversionFactor", currencyvalue.getConversionFactor().doubleValue());
        closure.put("active", currencyvalue.isActive());
        closure.put("altSign", currencyvalue.getAltSign());
        closure.put("currencyName", currencyvalue.getCurrencyName());
        closure.put("flag", currencyvalue.getFlag());
        closure.put("fractionalUnit", currencyvalue.getFractionalUnit());        
        closure.put("isFractionalUnitActive", currencyvalue.isFractionalUnitActive());
        closure.put("longCurrencyName",currencyvalue.getLongCurrencyName());
        closure.put("numberToBasic", currencyvalue.getNumberToBasic());
        closure.put("rank", currencyvalue.getRank());
        closure.put("sign", currencyvalue.getSign());

        dao.save(currencyvalue);
        dao.flush();
    }

    @Override
    protected void validate(CurrencyValue currencyvalue) throws Exception {

        boolean expected = false;
        // Only the id and currency code must be non-null; the field-by-field comparison with
        // closure follows.
        if ((currencyvalue.getId() != null) && (currencyvalue.getCurrencyCode() != null) ) 
            expected = true;
        Assert.assertEquals(expected, true);

        Assert.assertEquals(closure.get("currencyCode"), currencyvalue.getCurrencyCode());
        // Each actual value is boxed to the same wrapper type as the stored entry, because
        // assertEquals on objects uses equals, and a Double never equals a Boolean or an Integer.
        Assert.assertEquals(closure.get("conversionFactor"), Double.valueOf(currencyvalue.getConversionFactor().doubleValue()));
        Assert.assertEquals(closure.get("active"), Boolean.valueOf(currencyvalue.isActive()));
        Assert.assertEquals(closure.get("altSign"), currencyvalue.getAltSign());
        Assert.assertEquals(closure.get("currencyName"), currencyvalue.getCurrencyName());
        Assert.assertEquals(closure.get("flag"), currencyvalue.getFlag());
        Assert.assertEquals(closure.get("fractionalUnit"), currencyvalue.getFractionalUnit());        
        Assert.assertEquals(closure.get("isFractionalUnitActive"), Boolean.valueOf(currencyvalue.isFractionalUnitActive()));
        Assert.assertEquals(closure.get("longCurrencyName"),currencyvalue.getLongCurrencyName());
        Assert.assertEquals(closure.get("numberToBasic"), currencyvalue.getNumberToBasic());
        Assert.assertEquals(closure.get("rank"), Integer.valueOf(currencyvalue.getRank()));
        Assert.assertEquals(closure.get("sign"), currencyvalue.getSign());
    }

    @Override
    protected void validateUpdate(CurrencyValue currencyvalue) throws Exception {
    	
        // Runs the same comparisons as validate, minus the id check, against the entries that
        // updateEntity wrote.
        Assert.assertEquals(closure.get("currencyCode"), currencyvalue.getCurrencyCode());
        Assert.assertEquals(closure.get("conversionFactor"), Double.valueOf(currencyvalue.getConversionFactor().doubleValue()));
        Assert.assertEquals(closure.get("active"), Boolean.valueOf(currencyvalue.isActive()));
        Assert.assertEquals(closure.get("altSign"), currencyvalue.getAltSign());
        Assert.assertEquals(closure.get("currencyName"), currencyvalue.getCurrencyName());
        Assert.assertEquals(closure.get("flag"), currencyvalue.getFlag());
        Assert.assertEquals(closure.get("fractionalUnit"), currencyvalue.getFractionalUnit());        
        Assert.assertEquals(closure.get("isFractionalUnitActive"), Boolean.valueOf(currencyvalue.isFractionalUnitActive()));
        Assert.assertEquals(closure.get("longCurrencyName"),currencyvalue.getLongCurrencyName());
        Assert.assertEquals(closure.get("numberToBasic"), currencyvalue.getNumberToBasic());
        Assert.assertEquals(closure.get("rank"), Integer.valueOf(currencyvalue.getRank()));
        Assert.assertEquals(closure.get("sign"), currencyvalue.getSign());

    }
    
    @Test
    public void TestfindByCurrencyCode() throws Exception {

    	CurrencyValue currencyvalue = createEntity();
    	// createEntity has already saved and flushed this instance. The lookup then uses whichever
    	// code it chose, XDR or XSU.
    	dao.save(currencyvalue);
        dao.flush();
        CurrencyValue found = dao.findByCurrencyCode(currencyvalue.getCurrencyCode());
    	Assert.assertTrue(found.equals(currencyvalue));

    }
    
    @Test
    public void TestfindAllActiveCurrencies() throws Exception {

    	CurrencyValue currencyvalue = createEntity();
    	dao.save(currencyvalue);
        dao.flush();
        // The entity was created with active set to true, so the list has at least that currency
        // to include.
        List<CurrencyValue> list = dao.findAllActiveCurrencies();
        
    	Assert.assertTrue(list.size() > 0);

    }
    
}
