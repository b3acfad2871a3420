package data;

import java.util.Iterator;

/**
 * Walks a test's responses one stimulus at a time and tells whether the response just returned
 * follows a commission error, that is a response to a nontarget that was neither anticipatory nor
 * a hardware error (as Analysis counts commissions).
 */
public class PostCommissionIterator implements Iterator<Response> {
	private final Iterator<Response> responses;
	private final TestPattern pattern;
	private final int anticipatoryTime;
	private int isi = 0;
	private boolean commission, postCommission = false;

	public PostCommissionIterator(Iterator<Response> responses, TestPattern pattern, int anticipatoryTime) {
		this(responses, pattern, anticipatoryTime, false);
	}

	/**
	 * lastCommission: whether the stimulus before the first one was a commission, so a block can go
	 * on from the previous one.
	 */
	public PostCommissionIterator(Iterator<Response> responses, TestPattern pattern, int anticipatoryTime, boolean lastCommission) {
		this.responses = responses;
		this.pattern = pattern;
		this.anticipatoryTime = anticipatoryTime;
		commission = lastCommission;
	}

	public boolean hasNext() {
		return responses.hasNext();
	}

	public Response next() {
		Response r = responses.next();
		// Saved before the update, since post-commission depends on the stimulus before this one.
		// A hardware error clears the commission state, so the response after it is never
		// post-commission.
		boolean previous = commission;
		// A null response (no record for the stimulus) is neither a commission nor a response.
		commission = r != null && !r.isError()
				&& r.errors(anticipatoryTime, pattern.isTarget(isi)).contains(Response.Type.COMMISSION);
		// Only a recorded response can be a post-commission response.
		postCommission = previous && r != null && !r.getTime().isEmpty();
		// Counts every stimulus, null responses included, so isi stays the index passed to
		// pattern.isTarget.
		isi++;
		return r;
	}

	public void remove() {
		throw new UnsupportedOperationException("Can't remove responses.");
	}

	/** Whether the response just returned follows a commission error. */
	public boolean isPostCommission() {
		return postCommission;
	}

	/** Whether the response just returned was a commission error. */
	public boolean getCommission() {
		// After the last next, this is the value to pass as lastCommission to the next block's
		// iterator.
		return commission;
	}
}
