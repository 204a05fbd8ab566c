/*
 * Exercises RevisionDAO through the DAOTestBase hooks and a set of query tests against catalog 3
 * of the preloaded data. createEntity records the expected catalog and start date in closure, and
 * validate and validateUpdate compare the stored dates with them at one-second precision.
 */
package persistence;

import com.vmops.model.Revision;
import com.vmops.persistence.RevisionDAO;
import com.vmops.portal.config.SearchParams;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import junit.framework.Assert;

import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

public class RevisionDAOTest extends DAOTestBase<Revision>{
	
	@Autowired
	private RevisionDAO dao;

	@Before
	public void init() {
		setDao(dao);
	}


	@Override
	protected Revision createEntity() throws Exception {
		Calendar cal = Calendar.getInstance();
		// Calendar is lenient by default, so a day past the end of April rolls into May; for
		// example the 28th plus 5 gives day 33, which becomes 3 May 2012. The time of day,
		// milliseconds included, stays that of the call.
		cal.set(2012, Calendar.APRIL, cal.get(Calendar.DATE) + (int)(Math.random()*10));
		// The catalog is null, so validate expects a null catalog on the stored revision.
		Revision revision = new Revision(null, cal.getTime(), cal.getTime(), getRootUser());
		closure.put("catalog", revision.getCatalog());
		closure.put("startDate",revision.getStartDate());
		return revision;
	}

	@Override
	protected Revision copyEntity(Revision revision) throws Exception {
		Revision newChargeRevision = new Revision(revision.getCatalog(), revision.getStartDate(), revision.getCreatedAt(), revision.getCreatedBy()); 
		return newChargeRevision;
	}

	@Override
	protected void updateEntity(Revision revision) throws Exception {
		revision.setStartDate(new Date());
		closure.put("startDate", revision.getStartDate());
	}

	@Override
	protected void validate(Revision revision) throws Exception {
		Date startDate = (Date) closure.get("startDate");
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// Formatting and reparsing drops the milliseconds, e.g. 10:15:30.456 becomes 10:15:30.000,
		// so the assertion holds only if the stored start date also has no millisecond part.
		Date formattedDate = sdf.parse(sdf.format(startDate));
		Assert.assertEquals(formattedDate.getTime(), revision.getStartDate().getTime());
		Assert.assertEquals(closure.get("catalog"),revision.getCatalog());
	}

	@Override
	protected void validateUpdate(Revision revision) throws Exception {
		// Integer division by 1000 compares whole seconds; 1335744000456 and 1335744000000 both
		// give 1335744000.
		Assert.assertEquals(((Date)closure.get("startDate")).getTime()/1000,revision.getStartDate().getTime()/1000);
	}
	
	
	/**
	 * API Testing Start
	 */
	@Test
	public void testGetChargeRevisionsHistory(){
		// Both history tests expect two revisions for catalog 3 up to now, so a null and an empty
		// SearchParams must give the same result count.
		List<Revision> chargeRevHistory = dao.getHistoryRevisions(catalogDAO.find(3L), new Date(), null);
		Assert.assertEquals(2, chargeRevHistory.size());
	}
	
	@Test
	public void testGetChargeRevisionsHistoryWithSearchParams(){
		List<Revision> chargeRevHistory = dao.getHistoryRevisions(catalogDAO.find(3L), new Date(), new SearchParams());
		Assert.assertEquals(2, chargeRevHistory.size());
	}
	
	@Test
	public void testHasDefaultPlanndedRevisionDate(){
		Date plannedChargeRevisionDate = dao.getReferencePriceBookPlanndedRevisionDate();
		Assert.assertEquals(null, plannedChargeRevisionDate);
	}
	
	@Test
	public void testGetCurrentChargeRevision(){
		Revision revision = dao.getCurrentRevision(catalogDAO.find(3L).getChannel());
		Assert.assertNotNull(revision);
		// The current revision starts 30 April 2012 at midnight, local time.
		Calendar cal = new GregorianCalendar(2012, Calendar.APRIL, 30);
		Assert.assertEquals(revision.getStartDate().getTime(), cal.getTimeInMillis());
	}

	@Test
	public void testLocateAllCatalogChargeRevision(){
		List<Revision> revisions = dao.locateAllCatalogRevisions(catalogDAO.find(3L));
		Assert.assertNotNull(revisions);
		Assert.assertEquals(3, revisions.size());
	}
	
	@Test
	public void testGetAllChargeRevisions(){
		List<Revision> revisions = dao.getAllRevisions(catalogDAO.find(3L));
		Assert.assertNotNull(revisions);
		Assert.assertEquals(3, revisions.size());
	}
}
