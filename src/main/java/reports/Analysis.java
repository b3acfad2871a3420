/*
 * Scores a run of responses against a stimulus pattern. It counts omissions, commissions, errors,
 * anticipatory, multiple and interrupted responses, and gathers response times into mean/variance
 * summaries. The public constructor walks the responses one stimulus slot at a time. analyze
 * builds one analysis per block, then one per half when there are more than two blocks, then one
 * for the whole test. A static flag carries the commission state from one constructed analysis to
 * the next, so construction order matters. d' and beta are derived from clipped rates passed
 * through a z transform.
 */
package reports;

import data.PostCommissionIterator;
import data.Response;
import data.TestInfo;
import data.TestPattern;
import data.bound;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import util.MeanVariance;
import util.ZTransform;

public class Analysis {
	public final MeanVariance correctResponse, postCommission, commissionTimes;
	public final int commission,
		correctNonresponse,
		omission,
		error,
		target, nontarget,
		anticipatoryTarget, anticipatoryNontarget,
		multiple,
		interrupt,
		omissionBlocks;
	/**
	 * Both stay false unless a constructor or setUsable sets them.
	 */
	private boolean usable = false, valid = false;
	/* Carries the commission state of the previous analysis across block boundaries. */
	private static boolean lastCommission = false;

	/**
	 * Takes ready-made totals; omissionBlocks is fixed at 0 and the result is marked usable and
	 * valid whatever the counts are.
	 */
	Analysis(MeanVariance correctResponse, MeanVariance postCommission, MeanVariance commissionTimes, int commission,
			int correctNonresponse, int omission, int error,
			int target, int nontarget,
			int anticipatoryTarget, int anticipatoryNontarget,
			int multiple, int interrupt) {
		this.correctResponse = correctResponse;
		this.postCommission = postCommission;
		this.commissionTimes = commissionTimes;
		this.commission = commission;
		this.correctNonresponse = correctNonresponse;
		this.omission = omission;
		this.error = error;
		this.target = target;
		this.nontarget = nontarget;
		this.anticipatoryTarget = anticipatoryTarget;
		this.anticipatoryNontarget = anticipatoryNontarget;
		this.multiple = multiple;
		this.interrupt = interrupt;
		omissionBlocks = 0;
		valid = true;
		usable = true;
	}

	/**
	 * Each loop pass is one stimulus slot: isi counts slots and indexes the pattern, and a null
	 * response uses up a slot without touching any counter. The iterator is seeded with the
	 * commission state left by the previous construction.
	 */
	public Analysis(Iterator<Response> responses, TestPattern pattern, int anticipatoryTime) {
		List<Integer> correct = new ArrayList<Integer>();
		PostCommissionIterator pci = new PostCommissionIterator(responses, pattern, anticipatoryTime, lastCommission);
		List<Integer> post = new ArrayList<Integer>();
		List<Integer> commission = new ArrayList<Integer>();
		int correctNonresponse = 0,
			omissions = 0,
			errors = 0,
			targets = 0,
			nontargets = 0,
			anticipatoryTargets = 0,
			anticipatoryNontargets = 0,
			multiple = 0,
			interrupt = 0,
			omissionBlocks = 0,
			omissionRun = 0,
			isi = 0;
		while (pci.hasNext()) {
			Response r = pci.next();
			if (r != null) {
				// An error counts only as an error here; an anticipatory response skips scoring
				// but may still count toward targets or nontargets below.
				if (r.isError())
					errors ++;
				else if (!r.isAnticipatory(anticipatoryTime)) {
					// valid response for this stimulus.
					if (pattern.isTarget(isi)) {
						// omissionRun counts consecutive omissions, and omissionBlocks rises only
						// when the run reaches exactly 3, so a run of 7 omissions adds one block,
						// not two.
						if (r.getTime().isEmpty()) {
							omissions ++;
							omissionRun ++;
							if (omissionRun == 3)
								omissionBlocks ++;
						} else {
							// Only the first time of a response is its reaction time; further
							// presses are tallied as multiple below.
							correct.add(r.getTime().get(0));
							if (pci.isPostCommission())
								post.add(r.getTime().get(0));
						}
					} else {
						if (r.getTime().isEmpty()) {
							correctNonresponse ++;
						} else {
							// A time on a nontarget is a commission; the list's size becomes the
							// commission count.
							commission.add(r.getTime().get(0));
						}
					}
				}
				// Counted for any non-null response, including errors and anticipatory ones.
				if (r.getTime().size() > 1) // multiple responses, one may be valid.
					multiple ++;
				if (r.isInterrupt())
					interrupt ++;
				if (!r.getTime().isEmpty() || r.isInterrupt() || r.isError())
					omissionRun = 0;
				// Interrupted and error responses are left out of the target and nontarget totals.
				if (!r.isInterrupt() && !r.isError()) {
					if (pattern.isTarget(isi)) {
						targets ++;
						if (r.isAnticipatory(anticipatoryTime))
							anticipatoryTargets ++;
					} else {
						nontargets ++;
						if (r.isAnticipatory(anticipatoryTime))
							anticipatoryNontargets ++;						
					}
				}
			}
			isi ++;
		}
		 
		
		// Saves the iterator's final commission state for the next analysis constructed.
		lastCommission = pci.getCommission();
		this.correctResponse = new MeanVariance(correct.iterator());
		this.postCommission = new MeanVariance(post.iterator());
		this.commissionTimes = new MeanVariance(commission.iterator());
		this.commission = commission.size();
		this.correctNonresponse = correctNonresponse;
		omission = omissions;
		error = errors;
		target = targets;
		nontarget = nontargets;
		anticipatoryTarget = anticipatoryTargets;
		anticipatoryNontarget = anticipatoryNontargets;
		this.multiple = multiple;
		this.interrupt = interrupt;
		this.omissionBlocks = omissionBlocks;
		// Usable once more than half the slots were reached: with a pattern of 10, integer
		// division gives 5, so 6 slots are needed. Valid also needs every slot reached with no
		// errors or interrupts.
		if (isi > pattern.size() / 2)
			usable = true;
		if ((isi == pattern.size()) && (error == 0) && (interrupt == 0))
			valid = true;
	}

	public boolean isUsable() {
		return usable;
	}
	
	@bound
	private void setUsable(boolean usable) {
		this.usable = usable;
	}
	
	public boolean isValid() {
		return valid;
	}
	
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Analysis))
			return false;
		Analysis a = (Analysis)o;
		if (!correctResponse.equals(a.correctResponse))
			return false;
		if (commission != a.commission)
			return false;
		if (correctNonresponse != a.correctNonresponse)
			return false;
		if (omission != a.omission)
			return false;
		if (error != a.error)
			return false;
		if (target != a.target)
			return false;
		if (nontarget != a.nontarget)
			return false;
		if (anticipatoryTarget != a.anticipatoryTarget)
			return false;
		if (anticipatoryNontarget != a.anticipatoryNontarget)
			return false;
		if (multiple != a.multiple)
			return false;
		if (interrupt != a.interrupt)
			return false;
		return true;
	}
	
	private static double clip(double v, double min, double max) {
		return Math.min(Math.max(v, min), max);
	}
	
	private static double getZ(double num, double denom) {
		// The ratio is clipped to [0.00001, 0.99999] so the z transform never gets exactly 0 or 1;
		// 0 of 20 becomes 0.00001.
		return ZTransform.z(clip(num / denom, 0.00001, 0.99999));
	}
	
	private double getZF() {
		// Uses the fraction of nontargets that drew no response.
		return getZ(correctNonresponse, nontarget);
	}
	
	private double getZH() {
		// Uses the fraction of targets that were omitted.
		return getZ(omission, target);
	}
	
	public double getDPrime() {
		return getZF() - getZH();
	}
	
	private static double getY(double z) {
		// Gaussian height without the normalising factor, which cancels in getBeta's ratio.
		return Math.exp(z * z / -2);
	}
	
	private double getYH() {
		return getY(getZH());
	}
	
	private double getYF() {
		return getY(getZF());
	}
	
	public double getBeta() {
		return getYH() / getYF();
	}
	
	/**
	 * Builds a sub-pattern starting at offset with block.size() slots and returns that size so the
	 * caller can advance offset.
	 */
	private static int add(List<Analysis> list, List<Response> block, 
			TestPattern pattern, int offset, int anticipatoryTime) {
		TestPattern cur = new TestPattern(pattern, offset, block.size());
		list.add(new Analysis(block.iterator(), cur, anticipatoryTime));
		return block.size();
	}
	
	/**
	 * Order of entries: blocks first, then the two halves when there are more than two blocks,
	 * then the whole test when there is more than one block.
	 */
	public static ArrayList<Analysis> analyze(TestInfo test, int anticipatoryTime) {
		TestPattern pattern = TestPattern.getForTest(test);
		ArrayList<Analysis> list = new ArrayList<Analysis>();
		int offset = 0;
		Iterator<List<Response>> blocks = test.blocks();
		lastCommission = false;
		while (blocks.hasNext())
			offset += add(list, blocks.next(), pattern, offset, anticipatoryTime);
		lastCommission = false;
		if (list.size() > 2) {
			offset = add(list, test.getHalf(0), pattern, 0, anticipatoryTime);
			// Each half is usable only when both its blocks are; reading entries 2 and 3 assumes
			// at least four blocks.
			list.get(list.size() - 1).setUsable(list.get(0).isUsable() && list.get(1).isUsable());
			// The second half starts where the first half ended.
			offset = add(list, test.getHalf(1), pattern, offset, anticipatoryTime);
			list.get(list.size() - 1).setUsable(list.get(2).isUsable() && list.get(3).isUsable());
		}
		lastCommission = false;
		// whole test
		int itemNdx = -1;
		if (list.size() > 1) {
			// Taken before the whole test is added: two blocks give 0, four blocks plus two halves
			// give 4, and a single block gets no whole-test entry.
			itemNdx = list.size() - 2;
			list.add(new Analysis(test.getResponses().iterator(), pattern, anticipatoryTime));
		}
		if (itemNdx == 0) {
			/* entries 0 and 1 are the blocks.
			 * entry 2 is the whole. */
			list.get(2).setUsable(list.get(0).isUsable() && list.get(1).isUsable());
			} else if (itemNdx != -1) {
			/* entries 0 to 3 are the blocks. 
			 * entries 4 and 5 are the halves. 
			 * entry 6 is the whole. */
			int nUsable = 0;
			for (int i = 0; i < 4; ++ i)
				if (list.get(i).isUsable())
					nUsable ++;
			// The whole test is usable when at least 3 of the 4 blocks are.
			list.get(6).setUsable(nUsable >= 3);
		}
		return list;
	}
}
