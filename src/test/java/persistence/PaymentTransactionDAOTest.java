/*
 * Tests PaymentTransactionDAO via DAOTestBase without a closure map, checking fixed constants
 * instead. createEntity builds an IN_PROGRESS authorization for the default tenant with status
 * code 1, and validate expects that state. updateEntity moves it to COMPLETED with the current
 * time, and validateUpdate checks the state.
 */
package persistence;

import com.vmops.model.billing.PaymentTransaction;
import com.vmops.persistence.billing.PaymentTransactionDAO;

import java.util.Date;

import javax.annotation.PostConstruct;

import junit.framework.Assert;

import org.springframework.beans.factory.annotation.Autowired;

public class PaymentTransactionDAOTest extends DAOTestBase<PaymentTransaction> {

	@Autowired
	private PaymentTransactionDAO paymentTransactionDAO;

	@PostConstruct
	public void init() {
		// @PostConstruct runs after injection, so paymentTransactionDAO is set when it is handed
		// to the base class.
		setDao(paymentTransactionDAO);
	}

	@Override
	protected PaymentTransaction createEntity() throws Exception {
		PaymentTransaction paymentTransaction = new PaymentTransaction(getDefaultTenant(),1, PaymentTransaction.State.IN_PROGRESS, PaymentTransaction.Type.AUTHORIZATION);
		return paymentTransaction;
	}

	@Override
	protected PaymentTransaction copyEntity(PaymentTransaction entity) throws Exception {
		// Passes the four constructor values through, then copies amount, transacted amount and
		// transaction time with setters.
		PaymentTransaction paymentTransaction = new PaymentTransaction(entity.getTenant(),entity.getStatusCode(), entity.getState(), entity.getType());
		paymentTransaction.setAmount(entity.getAmount());
		paymentTransaction.setTransactedAmount(entity.getTransactedAmount());
		paymentTransaction.setTransactionTime(entity.getTransactionTime());
		return paymentTransaction;
	}

	@Override
	protected void validate(PaymentTransaction entity) throws Exception {
		Assert.assertEquals(PaymentTransaction.State.IN_PROGRESS, entity.getState() );
	}

	@Override
	protected void updateEntity(PaymentTransaction entity) throws Exception {
		entity.setState(PaymentTransaction.State.COMPLETED);
		// The new transaction time is written, but validateUpdate asserts only the state.
		Date date = new Date();
		entity.setTransactionTime(date);
	}

	@Override
	protected void validateUpdate(PaymentTransaction entity) throws Exception {
		Assert.assertEquals(PaymentTransaction.State.COMPLETED, entity.getState() );
	}

}
