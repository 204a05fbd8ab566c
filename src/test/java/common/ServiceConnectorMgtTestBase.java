/*
 * Test base that adds the connector-management beans to the inherited Spring context and supplies
 * a helper for building service instances. The helper fills a new instance with generated configs
 * drawn from the service's own metadata. It adds the instance to the service's instance set and
 * saves the service through the DAO. It then returns the instance as read back by UUID through the
 * configuration manager, not the local object it built.
 */
package common;

import com.citrix.cpbm.platform.admin.service.ConnectorConfigurationManager;
import com.citrix.cpbm.platform.admin.service.ConnectorManagementService;
import com.vmops.model.Channel;
import com.vmops.model.ChannelSettingServiceConfigMetadata;
import com.vmops.model.Service;
import com.vmops.model.ServiceConfigurationMetadata;
import com.vmops.model.ServiceInstance;
import com.vmops.model.ServiceInstanceConfig;
import com.vmops.persistence.ServiceDAO;

import java.util.HashSet;
import java.util.Random;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.ContextConfiguration;

/**
 * With inheritLocations set, this context file is loaded together with the locations declared on
 * ServiceTestsBase and its parents.
 */
@ContextConfiguration(inheritLocations = true, locations = { "classpath:/applicationContext-connector-mgt.xml" })
public class ServiceConnectorMgtTestBase extends ServiceTestsBase {

    @Autowired
    protected ConnectorManagementService connectorManagementService;

    @Autowired
    protected ConnectorConfigurationManager connectorConfigurationManager;

    @Autowired
    protected ServiceDAO serviceDAO;

    // Builds an instance with one config per service config metadata and one per channel-setting
    // metadata, saves it through the owning service, then reads it back by UUID. Any failure is
    // thrown on, wrapped in an IllegalStateException.
    protected ServiceInstance addServiceInstance(Service service) {
        ServiceInstance instance = new ServiceInstance();
        // The channel becomes the configurer of every channel-setting config below. It is looked
        // up before the try block, so a failure here is not wrapped in IllegalStateException.
        Channel channel = channelDAO.find(8L);
        try {
            // Names and descriptions get a suffix from 0 to 99, while the code gets a full random
            // long.
            Random random = new Random();
            instance.setDescription("Service desc" + random.nextInt(100));
            instance.setName(service.getServiceName() + "_instance" + random.nextInt(100));
            instance.setCode("TestCodeTestCode" + random.nextLong());
            instance.setService(service);
            Set<ServiceConfigurationMetadata> configList = service.getServiceConfigurationMetadata();
            Set<ServiceInstanceConfig> config = new HashSet<ServiceInstanceConfig>();
            Set<ChannelSettingServiceConfigMetadata> channelSettingServiceConfigMetadatas = service
                    .getChannelSettingServiceConfigMetadata();
            // The counter runs across both loops, so numbering continues. With two service
            // metadata entries the names are a_ins1, b_ins2, then c_chn_3 for the first channel
            // setting.
            int j = 0;
            boolean isEncrypted = true;
            for (ServiceConfigurationMetadata sc : configList) {
                j++;
                ServiceInstanceConfig insConfig = new ServiceInstanceConfig();
                // The flag is set on the metadata object held in the service's own set, so the
                // change is visible through the service as well.
                sc.setIsEncrypted(isEncrypted);
                insConfig.setName(sc.getName() + "_ins" + j);
                insConfig.setServiceConfigMetadata(sc);
                insConfig.getServiceConfigMetadata().setIsEncrypted(isEncrypted);
                insConfig.setValue("Insst value " + j);
                insConfig.setService(service);
                insConfig.setServiceConfigMetadata(sc);
                insConfig.setServiceInstance(instance);
                // Configs built from service metadata name the service as configurer; those from
                // channel-setting metadata name the channel instead.
                insConfig.setServiceInstanceConfigurer(service);
                config.add(insConfig);
            }

            for (ChannelSettingServiceConfigMetadata channelSettingServiceConfigMetadata : channelSettingServiceConfigMetadatas) {
                j++;
                ServiceInstanceConfig insConfig = new ServiceInstanceConfig();
                channelSettingServiceConfigMetadata.setIsEncrypted(isEncrypted);
                insConfig.setName(channelSettingServiceConfigMetadata.getName() + "_chn_" + j);
                insConfig.setServiceConfigMetadata(channelSettingServiceConfigMetadata);
                insConfig.getServiceConfigMetadata().setIsEncrypted(isEncrypted);
                insConfig.setValue("chn value " + j);
                insConfig.setService(service);
                insConfig.setServiceConfigMetadata(channelSettingServiceConfigMetadata);
                insConfig.setServiceInstance(instance);
                insConfig.setServiceInstanceConfigurer(channel);
                config.add(insConfig);

            }
            instance.setServiceInstanceConfig(config);
            // The instance is added to the service's collection before the service is saved,
            // because only the service is passed to the DAO.
            service.getServiceInstances().add(instance);
            serviceDAO.save(service);
            ServiceInstance in1 = connectorConfigurationManager.getInstance(instance.getUuid());
            System.out.println("addServiceinstance saving instance " + in1);
            return in1;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        } catch (Throwable t) {
            throw new IllegalStateException(t);
        }
    }

}
