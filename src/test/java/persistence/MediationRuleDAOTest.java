/*
 * Exercises MediationRuleDAO through the DAOTestBase hooks. createEntity builds a rule from rows
 * already in the database: a product, service instance 1, and the usage type of rule 1. It records
 * the expected product, operator, instance and usage type in the shared closure map, and validate
 * compares against them. updateEntity switches the operator to EXCLUDE and records that for
 * validateUpdate. The DAO reaches the base class through an overridden getDAO instead of setDao.
 * One extra test queries rules by usage type, instance and revision.
 */
package persistence;

import com.vmops.model.MediationRule;
import com.vmops.model.Revision;
import com.vmops.model.ServiceInstance;
import com.vmops.model.ServiceUsageType;
import com.vmops.persistence.GenericDAO;
import com.vmops.persistence.MediationRuleDAO;
import com.vmops.persistence.ProductDAO;
import com.vmops.persistence.RevisionDAO;
import com.vmops.persistence.ServiceInstanceDao;
import com.vmops.persistence.ServiceResourceTypeDAO;

import java.math.BigDecimal;
import java.util.List;

import junit.framework.Assert;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

public class MediationRuleDAOTest extends DAOTestBase<MediationRule> {
    @Autowired
    private MediationRuleDAO dao;

    @Autowired
    private ProductDAO productDAO;
    
    @Autowired
    private RevisionDAO revisionDAO;
    
    @Autowired
    private ServiceInstanceDao serviceInstanceDao;

    @Autowired
    private ServiceResourceTypeDAO serviceResourceTypeDAO;
    
    @Override
    public GenericDAO<MediationRule> getDAO() {
    	return dao;
    }

    @Override
    protected MediationRule createEntity() throws java.lang.Exception {
        MediationRule mediationRule = new MediationRule();
        mediationRule.setConversionFactor(new BigDecimal(1));
        mediationRule.setCreatedBy(getPortalUser());
        mediationRule.setOperator(MediationRule.Operator.COMBINE);
        // random.nextInt(28) yields 0 to 27, so the product id lies in 1 to 28; a draw of 27, for
        // example, loads product 28.
        mediationRule.setProduct(productDAO.find(new Long(random.nextInt(28) + 1)));
        mediationRule.setServiceInstance(serviceInstanceDao.find(1L));
        // The usage type is borrowed from the existing rule with id 1 rather than built here, so
        // this step depends on that rule being present.
        mediationRule.setServiceUsageType(dao.find(1L).getServiceUsageType());
        mediationRule.setVersion(0L);
        // These keys, including "servuceUsageType", must match the ones validate reads exactly.
        closure.put("product", mediationRule.getProduct());
        closure.put("operator", mediationRule.getOperator());
        closure.put("serviceInstance", mediationRule.getServiceInstance());
        closure.put("servuceUsageType", mediationRule.getServiceUsageType());
        return mediationRule;
    }

    @Override
    protected MediationRule copyEntity(MediationRule entity) throws Exception {
        // Copies the same fields createEntity sets but writes nothing to closure, so validate
        // still checks against the values recorded by createEntity.
        MediationRule mediationRule = new MediationRule();
        mediationRule.setConversionFactor(entity.getConversionFactor());
        mediationRule.setCreatedBy(entity.getCreatedBy());
        mediationRule.setOperator(entity.getOperator());
        mediationRule.setProduct(entity.getProduct());
        mediationRule.setServiceInstance(entity.getServiceInstance());
        mediationRule.setServiceUsageType(entity.getServiceUsageType());
        mediationRule.setVersion(entity.getVersion());
        return mediationRule;
    }

    @Override
    protected void validate(MediationRule entity) throws Exception {
        Assert.assertEquals(closure.get("product"), entity.getProduct());
        Assert.assertEquals(closure.get("operator"), entity.getOperator());
        Assert.assertEquals(closure.get("serviceInstance"), entity.getServiceInstance());
        Assert.assertEquals(closure.get("servuceUsageType"), entity.getServiceUsageType());
    }

    @Override
    protected void updateEntity(MediationRule entity) throws Exception {
        // Only the operator changes, from COMBINE to EXCLUDE, and overwriting the closure entry
        // makes validateUpdate expect the new value.
        entity.setOperator(MediationRule.Operator.EXCLUDE);
        closure.put("operator", MediationRule.Operator.EXCLUDE);
    }

    @Override
    protected void validateUpdate(MediationRule entity) throws Exception {
        Assert.assertEquals(closure.get("operator"), entity.getOperator());
    }
    
    @Test
    public void testFindAllMediationRulesWithDifferentRevisions() {
    	// We prepopulated 3 rows in mediation_rules table with different revision id.
    	// This test is to query those rows.   
    	
    	// Initialize parameters for next step.
        ServiceInstance serviceInstance = serviceInstanceDao.find(1L);
        // Scans the service's usage types for id 4; if none matches, serviceUsageType stays null
        // and is passed to the query as is.
        List<ServiceUsageType> serviceUsageTypeList = serviceInstance.getService().getServiceUsageTypes();
        ServiceUsageType serviceUsageType = null;
        for (ServiceUsageType t : serviceUsageTypeList) {
        	if (t.getId().longValue() == 4) {
        		serviceUsageType = t;
        		break;
        	}
        }
        
        Revision revision = revisionDAO.find(1L);
        List<MediationRule> mediationRules = dao.findAllMediationRules(serviceUsageType, serviceInstance, revision);

        // Currently we pre-populated 3 rows of data. 
        Assert.assertNotNull(mediationRules);
        Assert.assertEquals(3, mediationRules.size());
        
        // The same usage type and instance are queried under revision 2 after revision 1, and each
        // revision must yield three rules.
        revision = revisionDAO.find(2L);
        mediationRules = dao.findAllMediationRules(serviceUsageType, serviceInstance, revision);

        // Currently we pre-populated 3 rows of data. 
        Assert.assertNotNull(mediationRules);
        Assert.assertEquals(3, mediationRules.size());
        

    }
    
}
