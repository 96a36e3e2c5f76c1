/*
 * Holds three BigInteger values with value equality and a matching hash, where extra may be null.
 * Both equals and hashCode read primeOne and primeTwo directly, so those two must be set before
 * either method is called.
 */
package unnamed;

import java.math.BigInteger;

public final class BigTriple {
    public BigInteger primeOne;
    public BigInteger primeTwo;
    public BigInteger extra;

    @Override // java.lang.Object
    public final boolean equals(Object obj) {
        if (!(obj instanceof BigTriple)) {
            return false;
        }
        BigTriple bigTriple = (BigTriple) obj;
        // extra is compared null-safely, so two triples with a null extra count as equal on that
        // field.
        BigInteger bigInteger = this.extra;
        BigInteger bigInteger2 = bigTriple.extra;
        if (bigInteger != null) {
            if (!bigInteger.equals(bigInteger2)) {
                return false;
            }
        } else if (bigInteger2 != null) {
            return false;
        }
        return bigTriple.primeTwo.equals(this.primeTwo) && bigTriple.primeOne.equals(this.primeOne);
    }

    @Override // java.lang.Object
    public final int hashCode() {
        // XOR makes the hash ignore field order: swapping primeOne and primeTwo gives the same
        // hash, while equals still tells the two triples apart.
        int iHashCode = this.primeTwo.hashCode() ^ this.primeOne.hashCode();
        BigInteger bigInteger = this.extra;
        return iHashCode ^ (bigInteger != null ? bigInteger.hashCode() : 0);
    }
}
