/*
 * Exercises the sequence service against stored sequences the assertions expect to exist, such as
 * "default" at value 0, "min_value", the rotating and non-rotating bounded ones, the step-down
 * ones and the pattern ones. Each test drives one service call path: lookup, creation, deletion,
 * listing or repeated nextValue calls. Each nextValue result comes back as a string, which numeric
 * tests parse to long and pattern tests compare as text. Tests that advance the same sequence
 * depend on the stored value persisting between calls inside one test method.
 */
package service;

import com.vmops.model.Sequence;
import com.vmops.persistence.SequenceDAO;
import com.vmops.portal.config.SearchParams;
import com.vmops.service.SequenceService;
import com.vmops.service.exceptions.MaximumBoundException;
import com.vmops.service.exceptions.MinimumBoundException;
import com.vmops.service.external.exception.NoSuchSequenceException;

import common.ServiceTestsBase;
import common.TestUtilityService;

import java.util.ArrayList;
import java.util.List;

import org.junit.Assert;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataIntegrityViolationException;

public class SequenceNumberServiceTest extends ServiceTestsBase {
	SearchParams searchparam;
	@Autowired
	private SequenceDAO sequenceDAO;

	@Autowired
	private SequenceService sequenceService;

	@Autowired
	private TestUtilityService testUtilityService;

	@Test
	public void testExistingSequence() throws Exception {
		String defaultSequenceName = "default";
		// The lookup must return the stored row with its current counter; the test expects
		// "default" untouched at 0.
		Sequence createdOne = sequenceService.findBySequenceName(defaultSequenceName);
		Assert.assertNotNull(createdOne);
		Assert.assertEquals(defaultSequenceName, createdOne.getName());
		Assert.assertEquals(0, createdOne.getValue().longValue());
	}

	@Test(expected = NoSuchSequenceException.class)
	public void testNotExistingSequence() throws NoSuchSequenceException {

		// Lookup of an absent name must throw NoSuchSequenceException rather than return null; the
		// assignment is never reached.
		String notExistsSequenceName = "not_exist";
		Sequence sequence = sequenceService.findBySequenceName(notExistsSequenceName);
	}

	@Test
	public void testCreateNewSequence() throws NoSuchSequenceException {

		String sequenceName = "new_sequence";
		// The name-only constructor is expected to store value 0, so the first nextValue would
		// yield 1, as testNextOnExisting shows for "default".
		Sequence sequence = new Sequence(sequenceName);

		sequenceService.createSequence(sequence);

		Sequence newOne = sequenceService.findBySequenceName(sequenceName);
		Assert.assertNotNull(newOne);
		Assert.assertEquals(0, newOne.getValue().longValue());

		String sequenceName2 = "new_sequence_2";
		// The test expects the stored value to sit one step below the first bound passed (100 - 1
		// = 99), so the first nextValue returns 100.
		sequence = new Sequence(sequenceName2, 100L, Long.MAX_VALUE, true);

		sequenceService.createSequence(sequence);

		newOne = sequenceService.findBySequenceName(sequenceName2);
		Assert.assertNotNull(newOne);
		Assert.assertEquals(99, newOne.getValue().longValue());

		String sequenceName3 = "new_sequence_3";
		// With a step of -1 the expected stored value is 100 - (-1) = 101, one step beyond the
		// upper bound, so the first nextValue returns 100 when counting down.
		sequence = new Sequence(sequenceName3, 1L, 100L, true, -1L);

		sequenceService.createSequence(sequence);

		newOne = sequenceService.findBySequenceName(sequenceName3);
		Assert.assertNotNull(newOne);
		Assert.assertEquals(101, newOne.getValue().longValue());

	}

	@Test(expected = DataIntegrityViolationException.class)
	public void testCreateExisting() throws NoSuchSequenceException {

		// Reusing the name of an existing sequence must fail at the persistence layer; Spring
		// reports the duplicate as DataIntegrityViolationException.
		String sequenceName = "default";
		Sequence sequence = new Sequence(sequenceName);

		sequenceService.createSequence(sequence);
	}

	@Test
	public void testNextOnExisting() throws NoSuchSequenceException, MaximumBoundException, MinimumBoundException {

		String defaultSequenceName = "default";
		// Each call advances the stored counter by one and returns the new value, so "default"
		// goes 0 to 1 to 2.
		long next = Long.parseLong(sequenceService.nextValue(defaultSequenceName));
		Assert.assertEquals(1, next);

		next = Long.parseLong(sequenceService.nextValue(defaultSequenceName));
		Assert.assertEquals(2, next);

		// Reading through the test utility confirms the stored counter equals the last value
		// handed out (2), not the next one.
		Sequence sequence = testUtilityService.getSequence(defaultSequenceName);
		Assert.assertEquals(2, sequence.getValue().longValue());

	}

	@Test(expected = NoSuchSequenceException.class)
	public void testNextOnNonExisting() throws NoSuchSequenceException, MaximumBoundException, MinimumBoundException {
		String notExists = "not_exist";
		long next = Long.parseLong(sequenceService.nextValue(notExists));
	}

	@Test
	public void testNextOnExistingWithMinValue() throws NoSuchSequenceException, MaximumBoundException,
			MinimumBoundException {

		String minValueSequenceName = "min_value";
		// The first call on "min_value" returns 5, so numbering starts at that sequence's lower
		// bound rather than at 1.
		long next = Long.parseLong(sequenceService.nextValue(minValueSequenceName));
		Assert.assertEquals(5, next);
	}

	@Test
	public void testNextOnRotateSequence() throws NoSuchSequenceException, MaximumBoundException, MinimumBoundException {

		String minValueSequenceName = "max_value_rotate";
		long next = Long.parseLong(sequenceService.nextValue(minValueSequenceName));
		Assert.assertEquals(5, next);

		next = Long.parseLong(sequenceService.nextValue(minValueSequenceName));
		Assert.assertEquals(6, next);

		next = Long.parseLong(sequenceService.nextValue(minValueSequenceName));
		Assert.assertEquals(7, next);

		next = Long.parseLong(sequenceService.nextValue(minValueSequenceName));
		Assert.assertEquals(8, next);

		// After 8 the sequence wraps back to 5, so 8 is its upper bound and rotation restarts at
		// the lower bound.
		next = Long.parseLong(sequenceService.nextValue(minValueSequenceName));
		Assert.assertEquals(5, next);

	}

	@Test(expected = MaximumBoundException.class)
	public void testNextOnNonRotateSequence() throws NoSuchSequenceException, MaximumBoundException,
			MinimumBoundException {

		String minValueSequenceName = "max_value_no_rotate";
		long next = Long.parseLong(sequenceService.nextValue(minValueSequenceName));
		Assert.assertEquals(5, next);

		next = Long.parseLong(sequenceService.nextValue(minValueSequenceName));
		Assert.assertEquals(6, next);

		next = Long.parseLong(sequenceService.nextValue(minValueSequenceName));
		Assert.assertEquals(7, next);

		next = Long.parseLong(sequenceService.nextValue(minValueSequenceName));
		Assert.assertEquals(8, next);

		// The same range without rotation has nothing left after 8, so this fifth call throws
		// MaximumBoundException.
		next = Long.parseLong(sequenceService.nextValue(minValueSequenceName));

	}

	@Test
	public void testStepDownSequence() throws NoSuchSequenceException, MaximumBoundException, MinimumBoundException {

		String sequenceName = "step_down_sequence";

		// Counting down starts at the upper bound 8 and moves by -1 each call.
		long next = Long.parseLong(sequenceService.nextValue(sequenceName));
		Assert.assertEquals(8, next);

		next = Long.parseLong(sequenceService.nextValue(sequenceName));
		Assert.assertEquals(7, next);

		next = Long.parseLong(sequenceService.nextValue(sequenceName));
		Assert.assertEquals(6, next);

		next = Long.parseLong(sequenceService.nextValue(sequenceName));
		Assert.assertEquals(5, next);

		// Passing below 5 with rotation enabled wraps back to the upper bound 8.
		next = Long.parseLong(sequenceService.nextValue(sequenceName));
		Assert.assertEquals(8, next);

	}

	@Test(expected = MinimumBoundException.class)
	public void testStepDownSequenceNoRotate() throws NoSuchSequenceException, MaximumBoundException,
			MinimumBoundException {

		String sequenceName = "step_down_sequence_no_rotate";

		long next = Long.parseLong(sequenceService.nextValue(sequenceName));
		Assert.assertEquals(8, next);

		next = Long.parseLong(sequenceService.nextValue(sequenceName));
		Assert.assertEquals(7, next);

		next = Long.parseLong(sequenceService.nextValue(sequenceName));
		Assert.assertEquals(6, next);

		next = Long.parseLong(sequenceService.nextValue(sequenceName));
		Assert.assertEquals(5, next);

		// Without rotation the step below 5 throws MinimumBoundException instead.
		next = Long.parseLong(sequenceService.nextValue(sequenceName));

	}

	@Test
	public void testDeleteExistingSequence() throws NoSuchSequenceException {
		String defaultSequenceName = "default";
		// Passes when deletion completes without an exception; nothing is read back afterwards.
		sequenceService.deleteSequence(defaultSequenceName);

	}

	@Test(expected = NoSuchSequenceException.class)
	public void testDeleteNotExistingSequence() throws NoSuchSequenceException {
		String notExistName = "not_exist";
		sequenceService.deleteSequence(notExistName);

	}

	@Test
	public void testPatternSequence() throws NoSuchSequenceException, MaximumBoundException, MinimumBoundException {

		String sequenceName = "pattern_sequence";
		String next = sequenceService.nextValue(sequenceName);
		// The result is formatted text: the counter (5 to 8, wrapping like the rotate case) sits
		// zero-padded between a fixed leading "B7" and trailing "01".
		Assert.assertEquals("B7000000501", next);

		System.out.println("Next = " + next);

		next = sequenceService.nextValue(sequenceName);
		Assert.assertEquals("B7000000601", next);

		next = sequenceService.nextValue(sequenceName);
		Assert.assertEquals("B7000000701", next);

		next = sequenceService.nextValue(sequenceName);
		Assert.assertEquals("B7000000801", next);

		next = sequenceService.nextValue(sequenceName);
		Assert.assertEquals("B7000000501", next);

	}

	@Test
	public void testPatternSequenceLessLength() throws NoSuchSequenceException, MaximumBoundException,
			MinimumBoundException {

		String sequenceName = "pattern_sequence_less_length";
		String next = sequenceService.nextValue(sequenceName);
		// The numeric part is not cut off when it outgrows the short padded width: 9 gives "B7901"
		// and 10 gives "B71001", so the string lengthens.
		Assert.assertEquals("B7801", next);

		System.out.println("Next = " + next);

		next = sequenceService.nextValue(sequenceName);
		Assert.assertEquals("B7901", next);

		next = sequenceService.nextValue(sequenceName);
		Assert.assertEquals("B71001", next);

		next = sequenceService.nextValue(sequenceName);
		Assert.assertEquals("B71101", next);

		next = sequenceService.nextValue(sequenceName);
		Assert.assertEquals("B71201", next);

	}

	@Test
	public void testfindAll() throws NoSuchSequenceException {
		Sequence s = new Sequence();
		// A random suffix keeps the name from colliding with an existing sequence, which would
		// raise the duplicate-name failure shown in testCreateExisting.
		s.setName("test" + random.nextInt());
		
		sequenceService.createSequence(s);
		List<Sequence> sequenceTypes = new ArrayList<Sequence>();
		sequenceTypes.add(s);
		List<Sequence> sequence = sequenceService.findAll();
		Assert.assertNotNull(sequence);
		// Since one sequence was just created, findAll must return at least one entry.
		Assert.assertTrue(sequence.size() > 0);
	}

	@Test
	public void testfindAllPage() {
		Sequence s = new Sequence();
		s.setName("test" + random.nextInt());
		
		sequenceService.createSequence(s);
		int page = 10;
		int perpage = 10;
		// Page 10 with 10 per page may lie past the stored rows, so only a non-null list is
		// required, not any entries.
		List<Sequence> sequence = sequenceService.findAll(page, perpage);
		Assert.assertNotNull(sequence);
	}

}
