/*
 * Fakes subscription lifecycle handling. provision attaches a VirtualMachine handle only to one
 * fixed subscription UUID, validate always returns false, and destroy and update do nothing.
 */
package common;

import com.citrix.cpbm.platform.spi.SubscriptionLifecycleHandler;
import com.vmops.model.Subscription;
import com.vmops.model.SubscriptionHandle;

public class MockSubscriptionLifecycleHandler implements SubscriptionLifecycleHandler {

    public void provision(Subscription subscription) {
        // A null subscription or any other UUID is left untouched; the handle records the
        // subscription's creator.
        if (subscription != null && "6f8b7220-4b2c-49b7-a185-8b5e46ec2861".equals(subscription.getUuid())){
            subscription.addHandle(new SubscriptionHandle(subscription, "test", "003fa8ee-fba3-467f-a517-fd806dae8a80", "VirtualMachine", subscription.getCreatedBy()));
        }
    }

    @Override
    public void destroy(Subscription subscription) {
        
    }

    @Override
    public boolean validate(Subscription subscription) {
        return false;
    }

    public void update(Subscription subscription) {
    }

}
