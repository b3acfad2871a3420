package data;

import java.util.Random;

/**
 * Which stimuli of a test are targets. A block has 162 stimuli: an infrequent block holds 36
 * targets, a frequent one 126. Inside a block the targets stand in the order of a fixed-seed
 * shuffle, the same on every run, since stored tests and the device schedule depend on it.
 */
public class TestPattern {
	/**
	 * BLOCK must equal the length block() builds, since the private constructor copies exactly
	 * BLOCK entries per block.
	 */
	private static final int BLOCK = 162, INFREQUENT = 36, FREQUENT = 126;
	// Format 6: H1 infrequent, H2 frequent (the blocks Q1 and Q3 of the standard layout).
	private static final TestPattern SHORT = new TestPattern(block(INFREQUENT, 1), block(FREQUENT, 3));
	// Every other format: Q1, Q2 infrequent, Q3, Q4 frequent.
	private static final TestPattern STANDARD = new TestPattern(block(INFREQUENT, 1), block(INFREQUENT, 2),
			block(FREQUENT, 3), block(FREQUENT, 4));

	private final boolean[] target;
	private final int sections;

	/**
	 * Blocks are laid end to end, one section each: SHORT has 2 sections and 324 stimuli, STANDARD
	 * 4 sections and 648.
	 */
	private TestPattern(boolean[]... blocks) {
		target = new boolean[blocks.length * BLOCK];
		for (int b = 0; b < blocks.length; b++)
			System.arraycopy(blocks[b], 0, target, b * BLOCK, BLOCK);
		sections = blocks.length;
	}

	/**
	 * The window of length stimuli of base starting at offset, as one section; stimuli past the
	 * end of base are nontargets.
	 */
	public TestPattern(TestPattern base, int offset, int length) {
		// Indexes before 0, like those past the end, read as nontargets. For example, offset 600
		// and length 100 on STANDARD give 48 stimuli of Q4, then 52 nontargets.
		target = new boolean[length];
		for (int i = 0; i < length; i++)
			target[i] = base.isTarget(offset + i);
		sections = 1;
	}

	private static boolean[] block(int targets, long seed) {
		boolean[] b = new boolean[BLOCK];
		// The shuffle only moves these entries, so every block holds exactly targets targets.
		for (int i = 0; i < targets; i++)
			b[i] = true;
		// Fisher-Yates with java.util.Random, whose sequence is fixed by its specification.
		Random r = new Random(seed);
		// Changing the loop direction, the nextInt bound or a seed changes every stored pattern.
		for (int i = BLOCK - 1; i > 0; i--) {
			int j = r.nextInt(i + 1);
			boolean t = b[i];
			b[i] = b[j];
			b[j] = t;
		}
		return b;
	}

	public static TestPattern getForTest(TestInfo test) {
		// Only format 6 is short; any other value, known or not, gets the four-block pattern.
		return test.getFormat() == 6 ? SHORT : STANDARD;
	}

	public int size() {
		return target.length;
	}

	public int sections() {
		return sections;
	}

	/** Stimuli outside the pattern (responses past its end) count as nontargets. */
	public boolean isTarget(int i) {
		return i >= 0 && i < target.length && target[i];
	}
}
