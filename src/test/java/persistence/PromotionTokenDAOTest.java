/*
 * Tests PromotionTokenDAO. createEntity saves a fresh campaign promotion and returns an unsaved
 * token with a random code linked to it, recording the code in the closure. updateEntity replaces
 * the code with INR for validateUpdate. The finder tests look the token up by code and list the
 * tokens of its campaign.
 */
package persistence;

import com.vmops.model.CampaignPromotion;
import com.vmops.model.PromotionToken;
import com.vmops.persistence.CampaignPromotionDAO;
import com.vmops.persistence.PromotionTokenDAO;

import java.util.Date;
import java.util.List;

import javax.annotation.PostConstruct;

import junit.framework.Assert;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

public class PromotionTokenDAOTest extends DAOTestBase<PromotionToken> {

	@Autowired
	private CampaignPromotionDAO cmpdao;

	@Autowired
	private PromotionTokenDAO dao;


	@PostConstruct
	public void init() {
		setDao(dao);
	}


	@Override
	protected PromotionToken copyEntity(PromotionToken entity) throws Exception {
		// The copy shares campaign and code but not the creator that createEntity sets.
		PromotionToken promotionToken = new PromotionToken(entity.getCampaignPromotion(), entity.getCode());
		return promotionToken;
	}

	@Override
	protected PromotionToken createEntity() throws Exception {
		PromotionToken promotionToken = new PromotionToken();
		// The prefix is joined to a random int, so a draw of 57 gives USD57 and a negative draw
		// gives codes such as USD-3.
		promotionToken.setCode("USD" + random.nextInt());
		CampaignPromotion campaignPromotion = new CampaignPromotion();
		campaignPromotion.setCode("USD" + random.nextInt());
		campaignPromotion.setCreateBy(getRootUser());
		campaignPromotion.setUpdateBy(getRootUser());
		campaignPromotion.setStartDate(new Date());	
		cmpdao.save(campaignPromotion);
		promotionToken.setCampaignPromotion(campaignPromotion);
		promotionToken.setCreateBy(getRootUser());
		closure.put("code",promotionToken.getCode());
		return promotionToken;
	}

	@Override
	protected void updateEntity(PromotionToken entity) throws Exception {
		// A fixed code, so validateUpdate compares against INR.
		entity.setCode("INR");
		closure.put("code",entity.getCode());
	}

	@Override
	protected void validate(PromotionToken entity) throws Exception {
		Assert.assertEquals(closure.get("code"),entity.getCode());
		Assert.assertNotNull(entity.getCode());
	}

	@Override
	protected void validateUpdate(PromotionToken entity) throws Exception {
		Assert.assertEquals(closure.get("code"), entity.getCode() );
		Assert.assertNotNull(entity.getCode());
	}

	@Test
	public void testfindByCode() throws Exception {
		PromotionToken promotionToken = initializeEntity();
		String promotionCode = promotionToken.getCode();
		PromotionToken returnedPromotionToken = dao.findByCode(promotionCode);
		Assert.assertNotNull(returnedPromotionToken);
		Assert.assertEquals(promotionToken, returnedPromotionToken);
	}

	@Test
	public void testfindAllByCampaign() throws Exception {
		PromotionToken promotionToken = initializeEntity();
		CampaignPromotion campaignPromotion = promotionToken.getCampaignPromotion();
		// Each createEntity call makes its own campaign, so if the token comes from there, the
		// list holds only this token, which the size check of 1 expects.
		List<PromotionToken> listPromotionTokens = dao.findAllByCampaign(campaignPromotion);
		Assert.assertNotNull(listPromotionTokens);
		Assert.assertEquals(1, listPromotionTokens.size());
		PromotionToken promotionTokenFound = listPromotionTokens.get(0);
		Assert.assertNotNull(promotionTokenFound);
		Assert.assertEquals(promotionToken, promotionTokenFound);
	}

}
