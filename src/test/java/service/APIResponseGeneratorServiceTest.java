/*
 * Verifies that the JSON and XML API response generators render domain objects the same way,
 * including null input, single objects, lists and requested expansions of related objects. Each
 * test renders one object through both services, converts the XML back to JSON with XMLSerializer
 * and then reads values by dotted property paths. The helpers at the end parse JSON text into
 * dynamic beans so PropertyUtils can walk those paths, wrapping any lookup failure in
 * ApiException.
 */
package service;

import com.vmops.internal.service.APIResponseGeneratorService;
import com.vmops.internal.service.SubscriptionService;
import com.vmops.model.AccountType;
import com.vmops.model.Subscription;
import com.vmops.model.Tenant;
import com.vmops.model.billing.AccountStatement;
import com.vmops.persistence.billing.AccountStatementDAO;
import com.vmops.service.TenantService;
import com.vmops.service.exceptions.api.ApiException;

import common.ServiceTestsBase;

import java.util.List;

import javax.annotation.Resource;

import junit.framework.Assert;

import net.sf.json.JSON;
import net.sf.json.JSONObject;
import net.sf.json.JSONSerializer;
import net.sf.json.xml.XMLSerializer;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.collections.CollectionUtils;
import org.codehaus.jettison.json.JSONException;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

public class APIResponseGeneratorServiceTest extends ServiceTestsBase {

    @Resource(name = "xmlApiResponseGeneratorService")
    private APIResponseGeneratorService xmlApiResponseGeneratorService;

    @Resource(name = "jsonApiResponseGeneratorService")
    private APIResponseGeneratorService jsonApiResponseGeneratorService;

    @Autowired
    private TenantService tenantService;

    @Autowired
    private AccountStatementDAO accountStatementDAO;

    @Autowired
    private SubscriptionService subscriptionService;

    @Test
    public void testBrowseNullObject() {
        // A null object renders as an empty JSON object from the JSON service, while the XML
        // service's output reads back through XMLSerializer as the JSON null value.
        Tenant t = null;
        String response = jsonApiResponseGeneratorService.mapObject(
                t, "xyz", -1, new String[]{""});
        JSONObject dummyObj = new JSONObject();
        Assert.assertEquals(dummyObj.toString(), response);

        String xmlResponse = xmlApiResponseGeneratorService.mapObject(
                t, "xyz", -1, new String[]{""});

        XMLSerializer xmls = new XMLSerializer();
        JSON json = xmls.read(xmlResponse);
        Assert.assertEquals("null", json.toString());
    }

    @Test
    public void TestBrowseObjectBlankExpandString() {
        Tenant tenant = getDefaultTenant();
        String response = jsonApiResponseGeneratorService.mapObject(
                tenant, tenant.getClass().getCanonicalName(), -1, new String[]{""});
        // The tenant is rendered under the root key account; with an empty expand entry only its
        // own fields, such as uuid, are checked.
        String uuid = (String) getObjectValueFromJsonString(response, "account", "uuid");
        String expected = "dfc84388-d44d-4d8e-9d6a-a62c1c16b7e4";
        Assert.assertEquals(expected, uuid);

        String xmlResponse = xmlApiResponseGeneratorService.mapObject(
                tenant, tenant.getClass().getCanonicalName(), -1, new String[]{""});

        // Reading the XML back through XMLSerializer yields JSON text, so the same path lookup
        // serves both formats.
        XMLSerializer xmls = new XMLSerializer();
        JSON json = xmls.read(xmlResponse);
        uuid = (String) getObjectValueFromJsonString(json.toString(), "account", "uuid");
        Assert.assertEquals(expected, uuid);
    }

    @Test
    public void TestBrowseObjectSingleExpandString() {
        Tenant tenant = getDefaultTenant();
        AccountType tenantAccountType = tenant.getAccountType();
        // The tenant's account type is replaced with the object accountTypeDAO.resurrect returns
        // for the same id, and the rendered name must equal that object's name.
        AccountType newAccountType = accountTypeDAO.resurrect(tenantAccountType.getId());
        tenant.setAccountType(newAccountType);
        String response = jsonApiResponseGeneratorService.mapObject(
                tenant, tenant.getClass().getCanonicalName(), -1, new String[]{"accountType"});
        String accountTypeFromResponse = (String) getObjectValueFromJsonString(response, "account", "accountType.name");
        Assert.assertNotNull(accountTypeFromResponse);
        Assert.assertEquals(newAccountType.getName(),accountTypeFromResponse);

        String xmlResponse = xmlApiResponseGeneratorService.mapObject(
                tenant, tenant.getClass().getCanonicalName(), -1, new String[]{"accountType"});

        XMLSerializer xmls = new XMLSerializer();
        JSON json = xmls.read(xmlResponse);
        // The converted text is also searched for the tenant's uuid as a quick check that the XML
        // conversion kept the tenant.
        Assert.assertTrue(json.toString().contains(tenant.getUuid()));
        accountTypeFromResponse = (String) getObjectValueFromJsonString(json.toString(), "account", "accountType.name");
        Assert.assertNotNull(accountTypeFromResponse);
        Assert.assertEquals(newAccountType.getName(),accountTypeFromResponse);
    }

    @Test
    public void TestBrowseObjectTwoExpandString() {
        Tenant tenant = getDefaultTenant();
        String response = jsonApiResponseGeneratorService.mapObject(
                tenant, tenant.getClass().getCanonicalName(), -1, new String[]{"accountType,address"});
        String street1 = (String) getObjectValueFromJsonString(response, "account", "address.street1");
        // The expected street is the stored address value of the default tenant.
        Assert.assertEquals("vpo soda", street1);

        String xmlResponse = xmlApiResponseGeneratorService.mapObject(
                tenant, tenant.getClass().getCanonicalName(), -1, new String[]{"accountType,address"});

        XMLSerializer xmls = new XMLSerializer();
        JSON json = xmls.read(xmlResponse);
        Assert.assertTrue(json.toString().contains(tenant.getUuid()));
        street1 = (String) getObjectValueFromJsonString(json.toString(), "account", "address.street1");
        Assert.assertEquals("vpo soda", street1);
    }

    @Test
    public void TestBrowseObjectNestedExpandString() {
        Tenant tenant = getDefaultTenant();
        String response = jsonApiResponseGeneratorService.mapObject(
                tenant, tenant.getClass().getCanonicalName(), -1, new String[]{"accountType,owner.address"});
        String street1 = (String) getObjectValueFromJsonString(response, "account", "owner.address.street1");
        Assert.assertEquals("vpo soda", street1);

        String xmlResponse = xmlApiResponseGeneratorService.mapObject(
                tenant, tenant.getClass().getCanonicalName(), -1, new String[]{"accountType,owner.address"});

        XMLSerializer xmls = new XMLSerializer();
        JSON json = xmls.read(xmlResponse);
        Assert.assertTrue(json.toString().contains(tenant.getUuid()));
        street1 = (String) getObjectValueFromJsonString(json.toString(), "account", "owner.address.street1");
        Assert.assertEquals("vpo soda", street1);
    }

    @Test
    public void TestBrowseObjectListModel() {
        // The list call with 1 and 2 as its first arguments is expected to return exactly two
        // tenants, which both renderings must keep.
        List<Tenant> tenantList = tenantService.list(1, 2, null, null, true, null, null, null, null, null, null, null, null);
        String response = jsonApiResponseGeneratorService.mapObject(
                tenantList, Tenant.class.getCanonicalName(), -1, new String[]{""});
        // A list renders under the plural root key accounts rather than account.
        List<?> accounts = getObjectValueFromAListOfJsonStringObjects(response, "accounts");
        Assert.assertTrue(CollectionUtils.isNotEmpty(accounts));
        Assert.assertEquals(2,accounts.size());

        String xmlResponse = xmlApiResponseGeneratorService.mapObject(
                tenantList, Tenant.class.getCanonicalName(), -1, new String[]{""});

        XMLSerializer xmls = new XMLSerializer();
        JSON json = xmls.read(xmlResponse);
        accounts = getObjectValueFromAListOfJsonStringObjects(json.toString(), "accounts");
        Assert.assertTrue(CollectionUtils.isNotEmpty(accounts));
        Assert.assertEquals(2,accounts.size());
    }

    @Test
    public void testBrowseObjectAccountStatement() throws JSONException {
        // Statement 41000 must exist in the stored data; the assertNotNull below stops the test
        // before mapObject if it does not.
        AccountStatement accountStatement =  accountStatementDAO.find(41000L);

        Assert.assertNotNull(accountStatement);
       String response = jsonApiResponseGeneratorService.mapObject(
               accountStatement, accountStatement.getClass().getCanonicalName(), -1, new String[]{""});

        Assert.assertNotNull(response);
        // Jettison is used here instead of the bean helpers: the outer object is parsed, then its
        // accountStatement member is turned back into text and parsed again to read uuid and
        // state.
        org.codehaus.jettison.json.JSONObject object = new org.codehaus.jettison.json.JSONObject(response);
        org.codehaus.jettison.json.JSONObject object2 = new org.codehaus.jettison.json.JSONObject(object.get("accountStatement").toString());
        Assert.assertEquals("6d30f94b-a715-4baf-915a-eb4145b3cbda", object2.get("uuid"));
        Assert.assertEquals("POSTED", object2.get("state"));


        String xmlResponse = xmlApiResponseGeneratorService.mapObject(
               accountStatement, accountStatement.getClass().getCanonicalName(), -1, new String[]{""});

        Assert.assertNotNull(xmlResponse);
        XMLSerializer xmls = new XMLSerializer();
        JSON json = xmls.read(xmlResponse);
        object = new org.codehaus.jettison.json.JSONObject(json.toString());
        object2 = new org.codehaus.jettison.json.JSONObject(object.get("accountStatement").toString());
        Assert.assertEquals("6d30f94b-a715-4baf-915a-eb4145b3cbda", object2.get("uuid"));
        Assert.assertEquals("POSTED", object2.get("state"));
    }

    @Test
    public void testConfigDataJsonProperties() {
        Subscription subscription = subscriptionService.locateSubscriptionById(1L);
        // The configuration data is saved as a JSON string holding a username key, then the
        // subscription is reloaded so the rendered copy reflects the update.
        String configData = "{\"username\":\"cpbm\",\"account\":\"examplecorp\"}";
        subscription.setConfigurationData(configData);
        subscriptionService.updateSubscription(subscription);
        subscription = subscriptionService.locateSubscriptionById(1L);
        String response = jsonApiResponseGeneratorService.mapObject(
                subscription, Subscription.class.getCanonicalName(), -1, new String[]{""});

        // Reading configurationData.username only succeeds if the service renders the stored
        // string as a nested JSON object rather than as plain text.
        String userName = (String)getObjectValueFromJsonString(response, "subscription", "configurationData.username");
        Assert.assertEquals("cpbm", userName);
         response = xmlApiResponseGeneratorService.mapObject(
                subscription, Subscription.class.getCanonicalName(), -1, new String[]{""});
        JSON json = new XMLSerializer().read(response);
        userName = (String) getObjectValueFromJsonString(json.toString(), "subscription", "configurationData.username");
        Assert.assertEquals("cpbm", userName);

    }




    /**
     * Parses the text as a JSON object, turns it into a dynamic bean, resolves the list named by
     * jsonListName and reads a dotted property path from the element at index. The text must be a
     * JSON object because the cast happens before the try; a missing path or an index outside the
     * list is wrapped in ApiException.
     */
    public Object getObjectValueFromAListOfJsonStringObjects(
            String createdAccountJsonString, String jsonListName, String property, int index) {
        JSONObject json = (JSONObject) JSONSerializer.toJSON(createdAccountJsonString);
        Object bean = JSONObject.toBean(json);
        try {
            List list = (List) PropertyUtils.getNestedProperty(bean, jsonListName);
            Object accountObject = list.get(index);
            return PropertyUtils.getNestedProperty(accountObject, property);
        } catch (Exception e) {
            throw new ApiException("Failed", e);
        }
    }

    /**
     * Same parsing as above but returns the whole list; a path that resolves to something other
     * than a list fails the cast inside the try and is wrapped in ApiException.
     */
    public List getObjectValueFromAListOfJsonStringObjects(String createdAccountJsonString, String jsonListName) {
        JSONObject json = (JSONObject) JSONSerializer.toJSON(createdAccountJsonString);
        Object bean = JSONObject.toBean(json);
        try {
            return (List) PropertyUtils.getNestedProperty(bean, jsonListName);
        } catch (Exception e) {
            throw new ApiException("Failed", e);
        }
    }

    /**
     * Resolves jsonName on the root to pick the wrapper object, then the dotted property path
     * inside it; for example jsonName account with property address.street1 reads the street of
     * the rendered tenant's address.
     */
    public Object getObjectValueFromJsonString(String createdAccountJsonString, String jsonName, String property) {
        JSONObject json = (JSONObject) JSONSerializer.toJSON(createdAccountJsonString);
        Object bean = JSONObject.toBean(json);
        try {
            Object targetObject = PropertyUtils.getNestedProperty(bean, jsonName);
            return PropertyUtils.getNestedProperty(targetObject, property);
        } catch (Exception e) {
            throw new ApiException("Failed", e);
        }
    }

    /**
     * Reads a dotted property path from an existing bean, wrapping any lookup failure in
     * ApiException.
     */
    public Object getPropertyValueForAObject(Object bean, String property) {
        try {
            return PropertyUtils.getNestedProperty(bean, property);
        } catch (Exception e) {
            throw new ApiException("Failed", e);
        }
    }
}
