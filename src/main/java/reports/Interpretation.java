/*
 * Turns one finished test's per-block analysis into report text: a validity rating with notes, a
 * normality rating with notes, pattern notes, and a combined score used in the summary line. All
 * of the work happens in the constructor. checkValidity gathers validity notes and decides whether
 * the norms are consulted at all, and only when it returns true do checkNorms and the score
 * computation run, both reading z-scores from zscore against the per-measure norm tables that
 * loadNorms fills. The getters only read the stored results, and getSummary combines the validity
 * priority, the normality and matchesADHD into one sentence. isUsable is a static pre-check that
 * repeats the format, age and timing rules and adds a count of usable responses.
 */
package reports;

import data.Norms;
import data.Response;
import data.TestInfo;

import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import util.MeanVariance;

/**
 * Instances are built once and then only read: there are no setters, so every result is fixed when
 * the constructor returns, though the note lists are handed out directly.
 */
public class Interpretation {
    
    /**
     * Supplies the format, age, timing settings, sex, visual or auditory mode, date and raw
     * responses; read during the constructor and by loadNorms.
     */
    private final TestInfo test;
    
    /**
     * One entry per block, with the whole-test totals in the last entry; checkEffort and
     * checkNorms read the last element as the totals, and index i is both the block number and the
     * column used in each norms table.
     */
    private final Analysis[] analysis;
    
    /**
     * Ordered by priority so that a rating can only move upward through setValidity; getSummary
     * switches on the same numbers.
     */
    public static enum Validity {

        VALID(0, "Valid", "green", ""),

        CAUTION(1, "Caution", "orange", "CAUTION: "),

        WARNING(2, "Warning", "red", "WARNING: "),

        ABORTED(3, "Aborted", "red", "");

        public final int priority;

        public final String name;

        public final String color;
        
        /**
         * Prefix that addValidityNote puts in front of each note; it is empty for VALID and
         * ABORTED, so those notes appear unprefixed.
         */
        public final String lead;

        Validity(int priority, String name, String color, String lead) {
            this.priority = priority;
            this.name = name;
            this.color = color;
            this.lead = lead;
        }
    }

    /**
     * Starts at VALID and only rises, so the highest priority of any note added wins.
     */
    private Validity validity;
    
    /**
     * Filled in the order the checks run; on an aborted test the raw-data notice comes after all
     * abort reasons.
     */
    private final List<String> validityNotes;

    /**
     * Uses the same priority scheme as Validity, but is set once by checkNorms instead of being
     * raised step by step.
     */
    public static enum Normality {

        NORMAL(0, "Normal", "green"),

        BORDERLINE(1, "Borderline", "orange"),

        ABNORMAL(2, "Not normal", "red");

        public final int priority;

        public final String name;

        public final String color;

        Normality(int priority, String name, String color) {
            this.priority = priority;
            this.name = name;
            this.color = color;
        }
    }

    /**
     * Stays NORMAL when checkNorms does not run or returns before classifying, as when the norms
     * fail to load.
     */
    private Normality normality;
    
    private final List<String> normNotes;
    
    /**
     * Sum of three z-scores computed in the constructor; stays 0 when the validity checks fail or
     * the norms are missing.
     */
    private double adhdScore;
    
    private final List<String> patternNotes;
    
    /**
     * First index is the measure (0 response time, 1 variability, 2 commission rate, 3 omission
     * rate, 4 d-prime, as zscore uses them), second is the analysis block; filled by loadNorms.
     */
    private final MeanVariance[][] norms;
    
    /**
     * The order matters: checkValidity must come first because it decides whether the norm checks
     * run, and it can already load the norms through checkEffort; checkNorms then reloads them
     * before classifying.
     */
    public Interpretation(TestInfo test, Analysis[] analysis) {
        this.validity = Validity.VALID;
        this.validityNotes= new ArrayList<String>();
        this.normality = Normality.NORMAL;
        this.normNotes = new ArrayList<String>();
        this.patternNotes = new ArrayList<String>();
        this.norms = new MeanVariance[5][];
        this.test = test;
        this.analysis = analysis;
        // On failure the raw-data notice is appended after the abort reasons, and normality,
        // patterns and score keep their initial values.
        if (!checkValidity()) {
            validityNotes.add("Only raw data summary pages are available, such "
                    + "as the Tabulated Data, Raw Data, and Response Time "
                    + "Histogram pages. For more information, please see the "
                    + "T.O.V.A. Clinical Guide and the T.O.V.A. User's Guide.");
            return;
        }
        checkNorms();
        // In format 1 the first four analysis blocks are quarters, so the three entries used for
        // the score start at index 4. In other formats they start at 0. Fewer than three such
        // entries, or norms that failed to load, leave the score at 0, which is not below -1.8,
        // so matchesADHD() is false.
        int b = test.getFormat() == 1 ? 4 : 0;
        // norms[4] is the last table loadNorms assigns, so a null here means no load ever reached
        // the last table.
        if (analysis.length - b < 3 || norms[4] == null) {
            adhdScore = 0;
        } else {
            // Adds the response-time z of block b, the d-prime z of block b+1 and the variability
            // z of block b+2; for example -1.0 + -0.5 + -0.5 = -2.0 is below -1.8, so
            // matchesADHD() is true, while -1.0 + 0 + -0.5 = -1.5 is not.
            adhdScore = zscore(b + 0, 0) + zscore(b + 1, 4) + zscore(b + 2, 1);
        }
    }
    
    /**
     * Raises the rating only to a strictly higher priority, so a CAUTION after a WARNING leaves
     * WARNING in place; the null check covers an unset rating.
     */
    private void setValidity(Validity v) {
        if (validity == null || validity.priority < v.priority) {
            validity = v;
        }
    }
    
    /**
     * Every validity note goes through here, so the rating always reflects the most severe note
     * and each note carries that level's lead text.
     */
    private void addValidityNote(Validity v, String note) {
        setValidity(v);
        validityNotes.add(v.lead + note);
    }
    
    /**
     * Builds a comma-separated label list that starts as null: addQ(null, "Q1") gives "Q1", then
     * addQ("Q1", "Q3") gives "Q1, Q3". Null means no block qualified, which the callers test for.
     */
    private static String addQ(String old, String q) {
        if (old == null) {
            return q;
        } else {
            return old + ", " + q;
        }
    }
    
    /**
     * Returns "s" when the list holds two or more labels, detected by the comma addQ inserts; "Q2"
     * gives "" and "Q2, Q4" gives "s".
     */
    private static String plural(String qs) {
        return qs.indexOf(',') < 0 ? "" : "s";
    }
        
    /**
     * Applies the same format, age, mode and timing rules as checkValidity without recording
     * notes, then requires at least half the block length in responses that are present and are
     * neither errors nor interrupts. It reads the raw responses, not analysis blocks, and needs no
     * Interpretation instance.
     */
    public static boolean isUsable(TestInfo test) {
        if (test.getFormat() == 1) {
            if (test.getAge() < 5.5) {
                return false;
            }
        } else if (test.getFormat() == 6) {
            if (test.getAge() >= 5.5) {
                return false;
            }
            if (!test.isVisual()) {
                return false;
            }
        } else {
            return false;
        }
        // Any one of the three timing values differing from 2000, 200 or 300 ms rules the test
        // out, matching the three ABORTED checks in checkValidity.
        if (test.getIsi() != 2000 || test.getOnTime() != 200 || test.getOffTime() != 300) {
            return false;
        }
        List<Response> responses = test.getResponses();
        // Counts down from half the block length; for example a block length of 324 needs 162
        // qualifying responses, and the method returns true as soon as the 162nd is seen.
        int totalTrials = test.getBlockLength() / 2;
        for (Response r : responses) {
            if (r == null || r.isError() || r.isInterrupt()) {
                continue;
            }
            totalTrials--;
            if (totalTrials == 0) {
                return true;
            }
        }
        // Reached when the responses ran out before the count hit zero.
        return false;
    }
    
    /**
     * Collects every abort reason before returning, so a test with several problems lists them
     * all, and only then returns false on ABORTED. For a test that is not aborted it adds CAUTION
     * and WARNING notes, runs checkEffort, falls back to a single all-clear note, and returns true
     * so the norm checks follow.
     */
    private boolean checkValidity() {
        // (7 + 1) / 2 gives 4 quarters for format 1 and (3 + 1) / 2 gives 2 halves for format 6;
        // other formats keep the format 1 values and are aborted below.
        int testLength = 7;
        String groupPrefix = "Q";
        if (test.getFormat() == 6) {
            testLength = 3;
            groupPrefix = "H";
        } else if (test.getFormat() != 1) {
            addValidityNote(Validity.ABORTED, "Test format " + test.getFormat()
                    + " was used, which currently has no matching normative "
                    + "study.");
        }
        if (test.getIsi() != 2000) {
            addValidityNote(Validity.ABORTED, "An inter-stimulus interval of "
                    + test.getIsi() + " ms was used, which currently has no "
                    + "matching normative study.");
        }
        if (test.getOnTime() != 200) {
            addValidityNote(Validity.ABORTED, "A stimulus on time of "
                    + test.getOnTime() + " ms was used, which currently has no "
                    + "matching normative study.");
        }
        if (test.getOffTime() != 300) {
            addValidityNote(Validity.ABORTED, "A stimulus off time of "
                    + test.getOffTime() + " ms was used, which currently has no "
                    + "matching normative study.");
        }
        if (test.getFormat() == 1 && test.getAge() < 5.5) {
            addValidityNote(Validity.ABORTED, "There is currently no matching "
                    + "normative study using Test Format 1 (standard 21.6 "
                    + "minute test format) on subjects less than 5.5 years old.");
        }
        if (test.getFormat() == 6 && test.getAge() >= 5.5) {
            addValidityNote(Validity.ABORTED, "There is currently no matching "
                    + "normative study using Test Format 6 (11 minute test "
                    + "format) on subjects aged 5.5 years or older.");
        }
        if (test.getFormat() == 6 && !test.isVisual()) {
            addValidityNote(Validity.ABORTED, "There is currently no matching "
                    + "normative study using Test Format 6 (11 minute test "
                    + "format) with the T.O.V.A.-A. auditory test.");
        }
        int totalQs = (testLength + 1) / 2;
        // Only blocks that exist are examined, so a stopped test with fewer entries than totalQs
        // gets fewer checks and is treated as not completed below.
        int totalCompleted = Math.min(totalQs, analysis.length);
        int totalIsis = 0;
        int goodQs = 0;
        boolean shortQs = false;
        String interruptedQs = null;
        String noCorrectResponseQs = null;
        String anticipatoryQs = null;
        String reason = null;
        for (int i = 0; i < totalCompleted; i++) {
            int isis = analysis[i].target + analysis[i].nontarget;
            // Blocks with more than 162 trials are skipped entirely and contribute nothing to the
            // totals, flags or goodQs.
            if (isis > 162) {
                continue;
            }
            // If a block has both an interrupt and an error, or several blocks are flagged, reason
            // holds the text that was set last.
            if (analysis[i].interrupt > 0) {
                reason = "a user interrupt";
                interruptedQs = addQ(interruptedQs, groupPrefix + (i + 1));
            }
            if (analysis[i].error > 0) {
                reason = "a hardware error";
                interruptedQs = addQ(interruptedQs, groupPrefix + (i + 1));
            }
            totalIsis += isis;
            // Any counted block with other than exactly 162 trials marks the test as short, which
            // switches the interruption wording from "interrupted" to "stopped".
            if (isis != 162) {
                shortQs = true;
            }
            // Only blocks with at least 81 trials count as good and are tested for low correct
            // responses and anticipatory errors.
            if (isis >= 81) {
                goodQs++;
                // Integer percentages truncate: 8 correct responses out of 36 targets gives 800 /
                // 36 = 22, under 25, so the block is listed.
                if ((100L * analysis[i].correctResponse.n) / analysis[i].target < 25) {
                    noCorrectResponseQs = addQ(noCorrectResponseQs, groupPrefix + (i + 1));
                }
                // With 162 trials, 17 anticipatory responses give 1700 / 162 = 10 and are not
                // flagged, while 18 give 11 and are.
                if ((100 * (analysis[i].anticipatoryTarget + analysis[i].anticipatoryNontarget) / (analysis[i].target + analysis[i].nontarget)) > 10) {
                    anticipatoryQs = addQ(anticipatoryQs, groupPrefix + (i + 1));
                }
            }
        }
        // With no good blocks the note reports the trials summed from blocks of at most 162 trials
        // against totalQs * 162, for example 40 out of 648 for format 1.
        if (goodQs == 0) {
            addValidityNote(Validity.ABORTED, "There was a lack of usable test "
                    + "data (only " + totalIsis + " usable trials out of " 
                    + (totalQs * 162) + ").");
        }
        // Any earlier ABORTED note, including format or timing ones, stops here, so none of the
        // interruption, time-of-day, error-rate or effort checks run on an aborted test.
        if (validity == Validity.ABORTED) {
            return false;
        }
        if (reason != null && interruptedQs != null) {
            // The "interrupted" wording needs every expected block present and each at exactly 162
            // trials; otherwise the "stopped" wording is used.
            if (totalCompleted >= totalQs && !shortQs) {
                addValidityNote(Validity.CAUTION, "This test was interrupted "
                        + "in quarter" + plural(interruptedQs) + " "
                        + interruptedQs + " because of " + reason + "."
                        + "  Although the data prior to the interruption are "
                        + "valid, all data after the interruption in " 
                        + interruptedQs + " must be interpreted with caution.");
            } else {
                addValidityNote(Validity.CAUTION, "This test was stopped in "
                        + "quarter " + interruptedQs + " because of " + reason + "."
                        + "  Although the data prior to the interruption are "
                        + "valid, the partial data in " + interruptedQs + " "
                        + "must be interpreted with caution.");
            }
        }
        // Hours 6 through 13 pass, so 13:59 is accepted while 14:00 and 5:59 are flagged; the time
        // shown uses the default locale's short format.
        int hour = test.getDate().get(Calendar.HOUR_OF_DAY);
        if (hour < 6 || hour > 13) {
            DateFormat time = DateFormat.getTimeInstance(DateFormat.SHORT);
            addValidityNote(Validity.CAUTION, "This TOVA was administered at "
                    + time.format(test.getDate().getTime()) + ", which does not "
                    + "conform to the conditions of the TOVA normative studies. "
                    + "Given the sensitivity of the TOVA, diurnal effects may "
                    + "have impacted performance. Since the TOVA normative "
                    + "studies were conducted between 6:00am and 1:00pm, we "
                    + "recommend readminstering the TOVA during these hours. "
                    + "If this is not feasible, future TOVA administrations "
                    + "for this subject should be performed during the same "
                    + "general time period as this test.");
        }
        if (noCorrectResponseQs != null) {
            addValidityNote(Validity.WARNING, "There are less than 25% correct "
                    + "responses in quarter" + plural(noCorrectResponseQs) + " "
                    + noCorrectResponseQs + ". This is an unusual pattern of "
                    + "performace, which will unpredictably affect the "
                    + "calculation of the standard scores.");
        }
        if (anticipatoryQs != null) {
            addValidityNote(Validity.WARNING, "There are more than 10% "
                    + "anticpatory errors in quarter" + plural(anticipatoryQs)
                    + " " + anticipatoryQs + ". This unusually high number of "
                    + "anticipatory errors will impact the standard scores for "
                    + "omissions and commissions.");
        }
        // Runs last so its effort notes follow the other validity notes; it may load the norms
        // before checkNorms does.
        checkEffort();
        // The all-clear note appears only when no note at all was added, and validity is still
        // VALID in that case.
        if (validityNotes.isEmpty()) {
            validityNotes.add("The test was completed with no interruptions or "
                    + "excessive errors, and administered at the appropriate "
                    + "time of day (6:00am - 1:00pm), matching the conditions "
                    + "of the TOVA normative studies.");
        }
        return true;
    }
    
    /**
     * Looks in the whole-test totals for response patterns that point to unusual effort and adds
     * CAUTION or WARNING notes; with fewer than three analysis entries it adds nothing.
     */
    private void checkEffort() {
        if (analysis.length < 3) {
            return;
        }
        Analysis total = analysis[analysis.length - 1];
        boolean excessiveOmissions = total.omission > 6;
        // The variability z-score of the whole test, negative when worse than the norm, is below
        // -4. checkNorms runs after this, so the norms are loaded here.
        boolean excessiveVariance = loadNorms() && zscore(analysis.length - 1, 1) < -4;
        // The commission and post-commission tests each need more than three events, so a few
        // stray responses cannot trigger them; commission responses count as slow when their mean
        // is not faster than correct responses, and post-commission responses as fast when their
        // mean is not slower.
        boolean slowCommission = total.commission > 3 && total.commissionTimes.mean >= total.correctResponse.mean;
        boolean fastPostCommission = total.postCommission.n > 3 && total.postCommission.mean <= total.correctResponse.mean;
        if (slowCommission && fastPostCommission) {
            addValidityNote(Validity.CAUTION, "This subject's pattern "
                    + "performance is unusual, and may reflect either 1. some "
                    + "effort to exagerate symptoms, 2. affective instability, "
                    + "or 3. disorganization or confusion during the test.");
        }
        // The exaggeration notes apply only to subjects older than 17 with both more than six
        // omissions and a variability z below -4; the WARNING is added on top of the CAUTION only
        // when the commission pattern above also holds.
        if (test.getAge() > 17 && excessiveOmissions && excessiveVariance) {
            addValidityNote(Validity.CAUTION, "This subject's pattern of "
                    + "performance is very unusual. If the potential exists "
                    + "for secondary gain, a deliberate effort to exaggerate "
                    + "symptoms should be considered.");
            if (slowCommission && fastPostCommission) {
                addValidityNote(Validity.WARNING, "This subject's pattern of "
                        + "performance is not seen in normal or clinical "
                        + "samples. If the potential exists for secondary gain, "
                        + "a deliberate effort to exagerate symptoms must be "
                        + "considered.");
            }
        }
    }
    
    /**
     * Fills norms[0] through norms[4] in order, one table per measure, for the subject's mode,
     * format, age and sex. An IOException stops the loop and returns false, leaving tables from
     * earlier iterations in place.
     */
    private boolean loadNorms() {
        try {
            for (int i = 0; i < 5; i++) {
                norms[i] = Norms.getNorms(i, test.isVisual(), test.getFormat(), test.getAge(), test.getSubject().isMale());
            }
            return true;
        } catch (IOException ex) {
            return false;
        }
    }
    
    /**
     * Converts block b's value for measure m into a z-score against norms[m][b], signed so that
     * worse than the norm gives a negative number. For measures 0 to 3 larger raw values are
     * worse, so the difference is norm minus value: a mean response time of 400 ms against a norm
     * of 350 with deviation 50 gives (350 - 400) / 50 = -1.0. norms[m] must already be loaded.
     */
    private double zscore(int b, int m) {
        Analysis a = analysis[b];
        MeanVariance norm = norms[m][b];
        double value = 0;
        switch (m) {
            case 0: value = a.correctResponse.mean; break;
            case 1: value = a.correctResponse.stddev; break;
            // Commission and omission measures are percentages of nontargets and targets; for
            // example 3 commissions in 120 nontargets gives 2.5.
            case 2: value = 100.0 * a.commission / a.nontarget; break;
            case 3: value = 100.0 * a.omission / a.target; break;
            // d-prime returns early with value minus mean, because a higher d-prime is better and
            // must give a positive z.
            case 4: value = a.getDPrime(); return (value - norm.mean) / norm.stddev;
        }
        return (norm.mean - value) / norm.stddev;
    }
    
    /**
     * Returns null when no block was borderline or abnormal, so callers can skip the sentence;
     * with both lists set it gives, for example, "borderline in Q1 and abnormal in Q3, Q4".
     */
    private String normalityPhrase(String borderlineQs, String abnormalQs) {
        String phrase = "";
        if (borderlineQs == null && abnormalQs == null) {
            return null;
        }
        if (borderlineQs != null) {
            phrase = "borderline in " + borderlineQs;
            if (abnormalQs != null) {
                phrase += " and ";
            }
        }
        if (abnormalQs != null) {
            phrase += "abnormal in " + abnormalQs;
        }
        return phrase;
    }
    
    /**
     * Field initializers run before the constructor body, and checkNorms runs inside the
     * constructor, so changing these thresholds afterwards does not alter an existing result.
     */
    public double Z_ABNORMAL = -1.333;
    
    /**
     * A z-score above -1.333 but at most -1 is borderline; for example -1.2 is borderline and -1.4
     * is abnormal.
     */
    public double Z_BORDERLINE = -1;
    
    /**
     * Grades each quarter or half on variability, response time, commissions and omissions, sets
     * the overall normality and its notes, and builds pattern notes from the set of blocks that
     * departed from the norm. It reads the norms through zscore, so a failed load returns before
     * any of this and leaves normality at NORMAL.
     */
    private void checkNorms() {
        if (!loadNorms()) {
            // if we couldn't load the norms...
            return;
        }
        int totalQs;
        String groupPrefix;
        if (test.getFormat() == 1) {
            totalQs = 4;
            groupPrefix = "Q";
        } else if (test.getFormat() == 6) {
            totalQs = 2;
            groupPrefix = "H";
        } else {
            // we only check Adult and Child format
            return;
        }
        // Children under 12.5 years also have commission and omission findings counted in the
        // block mask, and only non-children can get the low-error-count caution.
        boolean isChild = test.getAge() < 12.5;
        String borderlineVariance = null;
        String abnormalVariance = null;
        String borderlineRespTime = null;
        String abnormalRespTime = null;
        String borderlineCommission = null;
        String abnormalCommission = null;
        String borderlineOmission = null;
        String abnormalOmission = null;
        String multiples = null;
        String quickResponses = null;
        String slowResponses = null;
        int impulsiveQs = 0;
        int slowQs = 0;
        // A test with fewer analysis entries than expected blocks grades only the entries present.
        int totalCompleted = Math.min(totalQs, analysis.length);
        // quarterBit is the bit for quarter i (1, 2, 4, 8), so impulsiveQs ends up as a 4-bit mask
        // of quarters that were not within normal limits; it indexes quarterPatterns, which has
        // exactly 16 entries.
        for (int i = 0, quarterBit = 1; i < totalCompleted; i++, quarterBit <<= 1) {
            boolean varNormal = false;
            boolean respTimeNormal = false;
            boolean commissionNormal = false;
            boolean omissionNormal = false;
            boolean qFast = false;
            boolean qSlow = false;
            double z;
            // Each measure is graded into the same three bands; the four Normal flags record only
            // whether the block fell outside both bands.
            z = zscore(i, 1);
            if (z <= Z_ABNORMAL) {
                abnormalVariance = addQ(abnormalVariance, groupPrefix + (i + 1));
            } else if (z <= Z_BORDERLINE) {
                borderlineVariance = addQ(borderlineVariance, groupPrefix + (i + 1));
            } else {
                varNormal = true;
            }
            z = zscore(i, 0);
            if (z <= Z_ABNORMAL) {
                abnormalRespTime = addQ(abnormalRespTime, groupPrefix + (i + 1));
            } else if (z <= Z_BORDERLINE) {
                borderlineRespTime = addQ(borderlineRespTime, groupPrefix + (i + 1));
            } else {
                respTimeNormal = true;
                // A normal response time at least one deviation better than the norm marks the
                // block as fast.
                if (z >= 1) {
                    qFast = true;
                }
            }
            z = zscore(i, 2);
            if (z <= Z_ABNORMAL) {
                abnormalCommission = addQ(abnormalCommission, groupPrefix + (i + 1));
            } else if (z <= Z_BORDERLINE) {
                borderlineCommission = addQ(borderlineCommission, groupPrefix + (i + 1));
            } else {
                commissionNormal = true;
                // A commission rate at least one deviation better than the norm sets qSlow, which
                // is combined with a poor response time below.
                if (z >= 1) {
                    qSlow = true;
                }
            }
            z = zscore(i, 3);
            if (z <= Z_ABNORMAL) {
                abnormalOmission = addQ(abnormalOmission, groupPrefix + (i + 1));
            } else if (z <= Z_BORDERLINE) {
                borderlineOmission = addQ(borderlineOmission, groupPrefix + (i + 1));
            } else {
                omissionNormal = true;
            }
            // Integer percentage of targets with multiple responses: 16 multiples in 150 targets
            // gives 1600 / 150 = 10 and is not flagged, while 17 gives 11 and is.
            if ((100 * analysis[i].multiple / analysis[i].target) > 10) {
                multiples = addQ(multiples, groupPrefix + (i + 1));
            }
            // This block's bit is set whenever variability or response time is not normal; for
            // example problems only in Q2 and Q4 give 2 | 8 = 10, selecting the 1010 entry of
            // quarterPatterns.
            if (!varNormal || !respTimeNormal) {
                impulsiveQs |= quarterBit;
            }
            if (isChild && (!commissionNormal || !omissionNormal)) {
                impulsiveQs |= quarterBit;
            }
            // Fast responding combined with commissions outside the normal band is listed as a
            // speed-over-accuracy block.
            if (qFast && !commissionNormal) {
                quickResponses = addQ(quickResponses, groupPrefix + (i + 1));
            }
            if (qSlow && !respTimeNormal) {
                slowResponses = addQ(slowResponses, groupPrefix + (i + 1));
            }
            // Counts blocks where response time is the only measure outside the normal band.
            if (!respTimeNormal && varNormal && commissionNormal && omissionNormal) {
                slowQs++;
            }
        }
        // Findings are appended with a leading space, so p stays empty when every measure was
        // normal in every block.
        String p = "";
        String phrase = normalityPhrase(borderlineVariance, abnormalVariance);
        if (phrase != null) {
            p += " Inconsistency (response time variability) was " + phrase
                    + ". This finding is important, since inconsistancy is "
                    + "the TOVA's most sensitive measure.";
        }
        phrase = normalityPhrase(borderlineRespTime, abnormalRespTime);
        if (phrase != null) {
            p += " Response time was " + phrase + ".";
        }
        phrase = normalityPhrase(borderlineCommission, abnormalCommission);
        if (phrase != null) {
            p += " Impulsivity (commission errors) was "  + phrase + ".";
        }
        phrase = normalityPhrase(borderlineOmission, abnormalOmission);
        if (phrase != null) {
            p += " Inattention (omission errors) was " + phrase + ".";
        }
        if (multiples != null) {
            p += " There were an unusually high number of multiple responses "
                    + "made in " + multiples + ". Although this may simply "
                    + "represent an idiosynchratic response set, it might be "
                    + "caused by an underlying neurological condition and may "
                    + "warrant further investigation.";
        }
        // Any abnormal block on any measure makes the test ABNORMAL; otherwise any borderline
        // block makes it BORDERLINE; only a test with no flag on any measure is NORMAL.
        if (abnormalVariance == null && abnormalRespTime == null
                && abnormalCommission == null && abnormalOmission == null) {
            if (borderlineVariance == null && borderlineRespTime == null
                    && borderlineCommission == null && borderlineOmission == null) {
                normality = Normality.NORMAL;
                normNotes.add("The overall performance was normal.");
                normNotes.add("NOTE: While this finding does not suggest an "
                        + "attention disorder, the clinician must take into "
                        + "account factors that may produce a false negative "
                        + "result, including use of psychostimulant(s) such as "
                        + "caffeine and nicotine or unusually strong "
                        + "motivation." + (test.isVisual() ? " Since some "
                        + "attention problems may be primarily auditory, "
                        + "consider administering a T.O.V.A.-A. (auditory) "
                        + "test.)" : ""));
            } else {
                normality = Normality.BORDERLINE;
                normNotes.add("The overall performance was borderline.");
            }
        } else {
            normality = Normality.ABNORMAL;
            normNotes.add("The overall performance was not within normal limits.");
        }
        if (p != null) {
            normNotes.add(p);
        }
        Analysis total = analysis[analysis.length - 1];
        // For subjects 12.5 or older, an abnormal commission or omission score backed by fewer
        // than 5 total errors of that kind adds the caution about small error counts.
        if (!isChild && ((abnormalCommission != null && total.commission < 5) 
                || (abnormalOmission != null && total.omission < 5))) {
            normNotes.add("Caution: In the TOVA normative sample, teenagers and "
                    + "adults made few or no omission and commission errors. Thus, "
                    + "only a few errors may result in a significantly low "
                    + "standard score. However, these few errors may not be "
                    + "clinically significant. The clinician should review the "
                    + "actual number of errors (see the Comparison to the Normative "
                    + "Sample page) and interpret these results cautiously.");
        }
        // Null entries, such as for no flagged block or all four, add nothing; format 6 has only
        // two blocks, so its mask runs from 0 to 3.
        if (quarterPatterns[impulsiveQs] != null) {
            patternNotes.add(quarterPatterns[impulsiveQs]);
        }
        // A mask with exactly one bit set means one block alone was flagged.
        if (impulsiveQs == 1 || impulsiveQs == 2 || impulsiveQs == 4 
                || impulsiveQs == 8) {
            patternNotes.add("Only one quarter in this test was not within normal "
                    + "limits. This may represent the consequence of an external "
                    + "distraction. The examiner should note the occurrence of "
                    + "significant distractions during TOVA administration.");
        }
        if (quickResponses != null) {
            patternNotes.add("In " + quickResponses + " impulsivity "
                    + "(commission errors) were high and the response time was "
                    + "fast. The subject may have adopted a response strategy "
                    + "that emphasied responding as quickly as possible, "
                    + "resulting in high commission errors. Consider retesting "
                    + "after instructing the subject to equally balance speed "
                    + "and accuracy.");
        }
        // The comparison is with the exact string addQ builds when all four quarters qualify, so
        // that case adds no note.
        if (slowResponses != null && !slowResponses.equals("Q1, Q2, Q3, Q4")) {
            patternNotes.add("In " + slowResponses + " impulsivity "
                    + "(commission errors) were low and the response time was "
                    + "slow. The subject may have adopted a cautious response "
                    + "strategy to minimize errors, resulting in a slow "
                    + "Response Time. Consider retesting after instructing the "
                    + "subject to equally balance accuracy and speed.");
        }
        // Needs four such blocks, which only the four-quarter format can reach.
        if (slowQs == 4) {
            patternNotes.add("The response time for all four quarters was slower "
                    + "than average. This may represent depression, sluggish "
                    + "cognitive tempo, or an excessively cautious approach to "
                    + "taking the test.");
        }
        // The totals entry supplies the episode count; 1 gives "was 1 episode" and 3 gives "were 3
        // episodes".
        int ob = analysis[analysis.length - 1].omissionBlocks;
        if (ob > 0) {
            patternNotes.add("There " + (ob > 1 ? "were " + ob + " episodes" : "was 1 episode") + " where three or more omission errors "
                    + "occurred in a row. Assuming compliance with test "
                    + "instructions, this may represent 1. falling sleep (e.g., "
                    + "narcolepsy), 2. the occurrence of seizures, 3. a "
                    + "significant external distraction, or 4. severe "
                    + "distractibility.");
        }
        // Keeps the pattern section from being empty whenever classification was reached.
        if (patternNotes.isEmpty()) {
            patternNotes.add("There were no discernible response patterns in "
                    + "this T.O.V.A. test.");
        }
    }
    
    /**
     * Only VALID counts; CAUTION and WARNING tests return false even though their norm results
     * exist.
     */
    public boolean isValid() {
        if (validity == Validity.VALID) {
            return true;
        }
        return false;
    }
    
    public String getValidity() {
        return validity.name;
    }
    
    public String getValidityColor() {
        return validity.color;
    }
    
    /**
     * Returns the internal list itself, so additions made by a caller show up in later calls.
     */
    public List<String> getValidityNotes() {
        return validityNotes;
    }

    public boolean isNormal() {
        if (normality == Normality.NORMAL) {
            return true;
        }
        return false;
    }
    
    public String getNormal() {
        return normality.name;
    }
    
    public String getNormalColor() {
        return normality.color;
    }
    
    public List<String> getNormNotes() {
        return normNotes;
    }
    
    public double getADHDScore() {
        return adhdScore;
    }
    
    /**
     * Lower scores are worse; -1.8 is the cut-off, and the default score of 0 never matches.
     */
    public boolean matchesADHD() {
        return adhdScore < -1.8;
    }
    
    public List<String> getPatternNotes() {
        return patternNotes;
    }
    
    public String getSummary() {
            // The cases follow Validity.priority: 0 is VALID, 1 is CAUTION, 2 is WARNING and 3 is
            // ABORTED. Valid, caution or warning results that look normal but match the ADHD
            // profile return null.
            switch (validity.priority) {
                case 0: // VALID
                    if (isNormal()) {
                        if (matchesADHD()) {
                            return null;
                        } else {
                            return "The results of this TOVA test are valid and within normal limits.";
                        }
                    } else {
                        if (matchesADHD()) {
                            return "The results of this TOVA test are valid and not within normal limits, and are suggestive of an attention problem including ADHD.";
                        } else {
                            return "The results of this TOVA test are valid and not within normal limits, and are suggestive of an attention problem.";
                        }
                    }
                case 1: // CAUTION
                    if (isNormal() && !matchesADHD()) {
                        return "The results of this TOVA test are within normal limits, but must be interpreted with caution (see Test and Response Validity above).";
                    } else if (isNormal() && matchesADHD()) {
                        return null;
                    } else if (!isNormal() && matchesADHD()) {
                        return "The results of this TOVA test are not within normal limits and are suggestive of an attention problem including ADHD, but must be interpreted with caution (see Test and Response Validity above).";
                    } else {
                        return "The results of this TOVA test are not within normal limits and are suggestive of an attention problem, but must be interpreted with caution (see Test and Response Validity above).";
                    }
                // Here the text for a result that is not normal does not change with matchesADHD.
                case 2: // WARNING
                    if (isNormal() && !matchesADHD()) {
                        return "While the results of this TOVA test are within normal limits, the overall validity of this test is in question (see Test and response Validity above).";
                    } else if (isNormal() && matchesADHD()) {
                        return null;
                    } else {
                        return "While the results of this TOVA test are not within normal limits, the overall validity of this test is in question (see Test and response Validity above).";
                    }
                // Covers priority 3 and is the only branch that ignores normality and the score.
                default: // ABORTED
                    return "The results of this TOVA test are not valid and cannot be interpreted (see Test and Response Validity above).";
            }
    }
    
    /**
     * Indexed by the block mask from checkNorms, with bit 0 for Q1, so each binary comment reads
     * Q4 down to Q1 from left to right. Its 16 entries cover every 4-bit mask, and a null entry
     * adds no pattern note.
     */
    public static final String[] quarterPatterns = new String[] {
        null, // 0000  
        // 0001
        "Only Quarter 1 is not within normal limits. In some cases, this "
        + "represents difficulty adjusting to test conditions and may not be "
        + "indicative of an attention problem.",
        // 0010
        "Only Quarter 2 is not within normal limits. This may represent "
        + "difficulty maintaining performance during conditions of low arousal.",
        // 0011
        "Only Half 1 (infrequent stimuli) is not within normal limits and "
        + "may represent poor task performance under conditions of low arousal.",
        // 0100
        "Only Quarter 3 is not within normal limits. This may represent "
        + "difficulty adapting to changing task conditions.",
        // 0101
        "Only Quarter 1 and Quarter 3 are not within normal limits and may "
        + "represent poor task performance under both low and high arousal "
        + "novel conditions.",
        null, // 0110
        null, // 0111
        // 1000
        "Only Quarter 4 is not within normal limits. This may represent "
        + "difficulty maintaining performance during conditions of high "
        + "arousal, or, a general decline in performance after 15 minutes "
        + "of a task.",
        null, // 1001
        // 1010
        "Only Quarter 2 and Quarter 4 are not within normal limits and may "
        + "represent a general decline in performance after about 5 minutes "
        + "of a task under both low and high arousal conditions.",
        // 1011
        "Only Quarter 3 is within normal limits. This may represent poor "
        + "adaptation under conditions of low arousal and a positive but "
        + "only brief (about 5 minutes) response to increased arousal.",
        // 1100
        "Only Half 2 (frequent stimuli) is not within normal limits and "
        + "may represent poor task performance under conditions of high "
        + "arousal.",
        // 1101
        "Only Quarter 2 is within normal limits. This may represent slow "
        + "adaptation under conditions of low arousal with decline in "
        + "performance under conditions of high arousal.",
        // 1110
        "Only Quarter 1 is within normal limits. This may represent a "
        + "limited span of attention (i.e., about 5 minutes) regardless of "
        + "arousal condition.",
        null, // 1111
    };
}
