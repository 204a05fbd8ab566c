/*
 * Exercises ServiceConfigurationDAO through the DAOTestBase hooks, building a configuration for
 * account type 4 and service 6000 from the preloaded test data. validate also runs the DAO's
 * findByTargetTypeId query for that same account type.
 */
package persistence;

import com.vmops.model.AccountConfigurationServiceConfigMetadata;
import com.vmops.model.AccountType;
import com.vmops.model.Service;
import com.vmops.model.ServiceConfiguration;
import com.vmops.model.ServiceConfigurer;
import com.vmops.persistence.AccountTypeDAO;
import com.vmops.persistence.ServiceConfigurationDAO;
import com.vmops.persistence.ServiceDAO;

import java.util.Date;
import java.util.List;

import junit.framework.Assert;

import org.junit.Before;
import org.springframework.beans.factory.annotation.Autowired;

import utils.ConnectorServiceUtils;

public class ServiceConfigurationDAOTest  extends DAOTestBase<ServiceConfiguration>{

	@Autowired
    private ServiceConfigurationDAO serviceConfigurationDAO;

	@Autowired
	private AccountTypeDAO accountTypeDAO;

	@Autowired
	private ServiceDAO serviceDAO;

	@Before
	public void init() {
		setDao(serviceConfigurationDAO);
	}

	/**
	 * Create entity for testing.
	 */
	@Override
	protected ServiceConfiguration createEntity() throws Exception {
		AccountType accountType = accountTypeDAO.find(4L);
		Service service= serviceDAO.find(6000L);
		// Takes the first entry of the service's account configuration metadata; next() throws
		// NoSuchElementException if that collection is empty, and validate later requires the
		// chosen entry to be named domain.
		AccountConfigurationServiceConfigMetadata accountConfigServiceConfigMetadata = service.getAccountConfigServiceConfigMetadata().iterator().next();
		ServiceConfiguration serviceConfiguration = new ServiceConfiguration();
		serviceConfiguration.setCreatedAt(new Date());
		serviceConfiguration.setName(accountConfigServiceConfigMetadata.getName());
		serviceConfiguration.setService(accountConfigServiceConfigMetadata.getService());
		serviceConfiguration.setServiceConfigMetadata(accountConfigServiceConfigMetadata);
		// The account type acts as the configurer, which is why testLocalDAOMethods queries by
		// account type 4.
		serviceConfiguration.setServiceConfigurer(accountType);
		// Concatenating with the empty string turns the random number into the text value that is
		// stored.
		serviceConfiguration.setValue("" + ConnectorServiceUtils.getRandomNumber());

		return serviceConfiguration;
	}

	/**
	 *
	 * Copy entity. This will be used to prepare copy of property to be
	 * updated.
	 *
	 * @param entity
	 *            the entity to copy
	 */
	@Override
	protected ServiceConfiguration copyEntity(ServiceConfiguration entity)
			throws Exception {
		ServiceConfiguration serviceConfiguration = new ServiceConfiguration();
		serviceConfiguration.setCreatedAt(entity.getCreatedAt());
		// Copying id, uuid and version makes the copy describe the same stored row as the source
		// instead of a new one.
		serviceConfiguration.setId(entity.getId());
		serviceConfiguration.setName(entity.getName());
		serviceConfiguration.setService(entity.getService());
		serviceConfiguration.setServiceConfigMetadata(entity.getServiceConfigMetadata());
		serviceConfiguration.setUpdatedAt(entity.getUpdatedAt());
		serviceConfiguration.setUuid(entity.getUuid());
		serviceConfiguration.setValue(entity.getValue());
		serviceConfiguration.setVersion(entity.getVersion());
		return serviceConfiguration;

	}

	/**
	 * Validate entity.
	 *
	 * @param entity
	 *            the entity to validate
	 */
	@Override
	protected void validate(ServiceConfiguration entity) throws Exception {
		Assert.assertTrue("domain".equals(entity.getName()));
		testLocalDAOMethods(entity);
	}

	/**
	 * Test methods defined in local interface.
	 */
	private void testLocalDAOMethods(ServiceConfiguration entity) {
		// Only checks that a list comes back; an empty list still passes.
		List<ServiceConfiguration> list =  serviceConfigurationDAO.findByTargetTypeId((ServiceConfigurer) accountTypeDAO.find(4L));
		Assert.assertNotNull(list);
	}

	/**
	 *  Update entity.
	 */
	@Override
	protected void updateEntity(ServiceConfiguration entity) throws Exception {
		// validateUpdate expects exactly this string.
		entity.setValue("1001");
	}

	/**
	 * Validate entity after update operation.
	 */
	@Override
	protected void validateUpdate(ServiceConfiguration entity) throws Exception {
		Assert.assertTrue("1001".equals(entity.getValue()));
	}
}
