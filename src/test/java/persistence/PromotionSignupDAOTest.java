/*
 * Tests PromotionSignupDAO. createEntity first saves a new campaign promotion and a token for it,
 * then builds an unsaved signup pointing at that token. It records company and email in the
 * closure for validate. updateEntity changes company and email and stores the new values for
 * validateUpdate. The finder tests obtain an entity through initializeEntity and expect the DAO to
 * return an equal signup by its token and by its email.
 */
package persistence;

import com.vmops.model.CampaignPromotion;
import com.vmops.model.PromotionSignup;
import com.vmops.model.PromotionToken;
import com.vmops.persistence.CampaignPromotionDAO;
import com.vmops.persistence.PromotionSignupDAO;
import com.vmops.persistence.PromotionTokenDAO;

import java.util.Currency;
import java.util.Date;

import javax.annotation.PostConstruct;

import junit.framework.Assert;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

public class PromotionSignupDAOTest extends DAOTestBase<PromotionSignup> {

	@Autowired
	private CampaignPromotionDAO cmpdao;

	@Autowired
	private PromotionTokenDAO tokendao;

	@Autowired
	private PromotionSignupDAO dao;


	@PostConstruct
	public void init() {
		setDao(dao);
	}

	@Override
	protected PromotionSignup createEntity() throws Exception {
		// Only the name gets a random suffix; company and email are constants that validate
		// compares through closure.
		PromotionSignup promotionSignup = new PromotionSignup("test" + random.nextInt(), "Examplecorp", "PromotionSignUp@examplecorp.example");
		promotionSignup.setCreateBy(getRootUser());
		promotionSignup.setCurrency(Currency.getInstance("USD"));
		promotionSignup.setPhone("9999999999");
		CampaignPromotion campaignPromotion = new CampaignPromotion();
		campaignPromotion.setCode("USD" + random.nextInt());
		campaignPromotion.setCreateBy(getRootUser());
		campaignPromotion.setUpdateBy(getRootUser());
		campaignPromotion.setStartDate(new Date());	
		// The campaign and token are saved before the signup is returned, so the signup refers to
		// stored rows, and each code gets its own random suffix.
		cmpdao.save(campaignPromotion);
		PromotionToken promotionToken = new PromotionToken(campaignPromotion, "USD" + random.nextInt());
		promotionToken.setCreateBy(getRootUser());
		tokendao.save(promotionToken);
		promotionSignup.setPromotionToken(promotionToken);
		closure.put("company",promotionSignup.getCompany());
		closure.put("email",promotionSignup.getEmail());
		return promotionSignup;
	}

	@Override
	protected PromotionSignup copyEntity(PromotionSignup entity) throws Exception {
		PromotionSignup promotionSignup = new PromotionSignup(entity.getName(), entity.getCompany(), entity.getEmail());
		promotionSignup.setCampaignPromotion(entity.getCampaignPromotion());
		promotionSignup.setCreateBy(entity.getCreateBy());
		promotionSignup.setPhone(entity.getPhone());
		// The copy keeps the same token reference, so original and copy point at one saved token.
		promotionSignup.setPromotionToken(entity.getPromotionToken());
		return promotionSignup;
	}

	@Override
	protected void updateEntity(PromotionSignup entity) throws Exception {
		entity.setCompany("Examplecorp2");
		entity.setEmail("PromotionSignUp2@examplecorp.example");
		closure.put("company",entity.getCompany());
		closure.put("email",entity.getEmail());
	}

	@Override
	protected void validate(PromotionSignup entity) throws Exception {		
		Assert.assertEquals(closure.get("company"), entity.getCompany() );
		Assert.assertEquals(closure.get("email"), entity.getEmail() );
		Assert.assertNotNull(entity.getName());

	}

	@Override
	protected void validateUpdate(PromotionSignup entity) throws Exception {
		Assert.assertEquals( closure.get("company"), entity.getCompany());
		Assert.assertEquals( closure.get("email"), entity.getEmail());
		Assert.assertNotNull( entity.getName());
	}

	@Test
	public void testfindByToken() throws Exception {
		PromotionSignup promotionSignup = initializeEntity();
		PromotionToken token = promotionSignup.getPromotionToken();
		// The signup from initializeEntity must equal what findByToken returns for its token.
		PromotionSignup returnedPromotionSignup = dao.findByToken(token);
		Assert.assertNotNull(returnedPromotionSignup);
		Assert.assertEquals(promotionSignup, returnedPromotionSignup);
	}

	@Test
	public void testfindByEmail() throws Exception {
		PromotionSignup promotionSignup = initializeEntity();
		String email = promotionSignup.getEmail();
		PromotionSignup returnedPromotionSignup = dao.findByEmail(email);
		Assert.assertNotNull(returnedPromotionSignup);
		Assert.assertEquals(promotionSignup, returnedPromotionSignup);
	}

}
