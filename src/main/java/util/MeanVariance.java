package util;

import java.util.Iterator;

/**
 * Count, mean and sample variance of a series of times; with no values the mean and variance are
 * 0, with one value the variance is 0.
 */
public class MeanVariance {
	public final int n;
	public final double mean, variance, stddev;

	public MeanVariance(Iterator<Integer> values) {
		int count = 0;
		double m = 0, s = 0;
		// Welford's running update.
		while (values.hasNext()) {
			double x = values.next();
			count++;
			double d = x - m;
			m += d / count;
			// s sums the squared deviations in one pass. For 2 then 4: m goes 2, 3 and s goes 0,
			// 2·1 = 2, so the variance is 2/1 = 2.
			s += d * (x - m);
		}
		n = count;
		mean = m;
		// This is the sample variance (divide by n − 1). Fewer than two values give 0 instead of a
		// division by zero.
		variance = count > 1 ? s / (count - 1) : 0;
		stddev = Math.sqrt(variance);
	}

	/** A norm given by its mean and standard deviation; n is 0. */
	public MeanVariance(double mean, double stddev) {
		n = 0;
		this.mean = mean;
		this.stddev = stddev;
		variance = stddev * stddev;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof MeanVariance))
			return false;
		MeanVariance v = (MeanVariance)o;
		// stddev is not compared: it follows from variance.
		return n == v.n && Double.compare(mean, v.mean) == 0 && Double.compare(variance, v.variance) == 0;
	}

	@Override
	public int hashCode() {
		return 31 * (31 * n + Double.hashCode(mean)) + Double.hashCode(variance);
	}
}
