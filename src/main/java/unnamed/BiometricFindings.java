/*
 * Keeps a fixed snapshot of policy findings and compares their acknowledgement identifiers, each
 * produced by computeAck, with a caller-owned list of accepted identifiers. allAcknowledged only
 * reads that list. pruneAcknowledgements rewrites the list in place, merging in every current
 * identifier and keeping the total at 64 or fewer.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/** Immutable list of current biometric policy findings. */
public final class BiometricFindings {
    public static final BiometricFindings EMPTY = new BiometricFindings(
            Collections.<PolicyAcknowledgement>emptyList());

    public final List<PolicyAcknowledgement> findings;

    public BiometricFindings(List<PolicyAcknowledgement> findings) {
        // Copying first means later changes to the caller's list never reach this object, and the
        // wrapper blocks changes through the public field.
        this.findings = Collections.unmodifiableList(
                new ArrayList<PolicyAcknowledgement>(findings));
    }

    public final List<String> sortedIds() {
        ArrayList<String> ids = new ArrayList<String>(findings.size());
        for (PolicyAcknowledgement finding : findings) ids.add(finding.computeAck());
        Collections.sort(ids);
        return Collections.unmodifiableList(ids);
    }

    public final boolean hasFindings() { return !findings.isEmpty(); }

    public final boolean allAcknowledged(ArrayList<String> represented) {
        // With no findings the answer is true even for a null list; otherwise a null or empty list
        // cannot cover any finding.
        if (!hasFindings()) return true;
        if (represented == null || represented.isEmpty()) return false;
        Set<String> acknowledged = new HashSet<String>(represented);
        for (PolicyAcknowledgement finding : findings) {
            if (!acknowledged.contains(finding.computeAck())) return false;
        }
        return true;
    }

    /** Merges current findings into the list, dropping the oldest-sorted stale ones above 64. */
    public final void pruneAcknowledgements(ArrayList<String> represented) {
        if (represented == null) {
            throw new IllegalArgumentException("Invalid acknowledgement collection");
        }
        // Duplicates collapse here, so the limit counts distinct identifiers, and it is checked
        // before represented is touched.
        Set<String> current = new HashSet<String>();
        for (PolicyAcknowledgement finding : findings) current.add(finding.computeAck());
        if (current.size() > 64) {
            throw new IllegalArgumentException("Too many current biometric findings");
        }

        // The TreeSet both sorts and deduplicates, so the list written back is in natural string
        // order with each identifier once.
        TreeSet<String> retained = new TreeSet<String>(represented);
        retained.addAll(current);
        // Each pass drops the first non-current identifier in sorted order. Example: 63 stale plus
        // 2 current gives 65, so the smallest stale one goes and 64 remain.
        while (retained.size() > 64) {
            String removable = null;
            for (String identifier : retained) {
                if (!current.contains(identifier)) {
                    removable = identifier;
                    break;
                }
            }
            if (removable == null) {
                throw new IllegalArgumentException("Too many current biometric findings");
            }
            retained.remove(removable);
        }
        // Every throw comes before this point, so a failed call leaves represented unchanged.
        represented.clear();
        represented.addAll(retained);
    }
}
