/*
 * Holds three BigInteger values and a ByteKey; equality and hashing use only the three numbers, so
 * two instances that differ only in params compare equal.
 */
package unnamed;

import java.math.BigInteger;

public final class KeyParams {
    public final BigInteger alpha;
    public final BigInteger gamma;
    public final BigInteger beta;
    public final ByteKey params;

    /**
     * The arguments come in gamma, beta, alpha order, unlike the field order, so callers must pass
     * them that way.
     */
    public KeyParams(BigInteger gamma, BigInteger beta, BigInteger alpha, ByteKey params) {
        this.alpha = alpha;
        this.gamma = gamma;
        this.beta = beta;
        this.params = params;
    }

    @Override
    public final boolean equals(Object object) {
        if (object instanceof KeyParams) {
            KeyParams other = (KeyParams) object;
            return other.gamma.equals(gamma) && other.beta.equals(beta) && other.alpha.equals(alpha);
        }
        return false;
    }

    @Override
    public final int hashCode() {
        return gamma.hashCode() ^ beta.hashCode() ^ alpha.hashCode();
    }
}
