/*
 * Packs a coordinate array into one BigInteger as a mixed-radix number, with each dimension's
 * member count as its radix, so coordinate spaces beyond a long can still be keyed.
 */
package kd.epm.eb.algo.olap.impl;

import java.math.BigInteger;

import kd.epm.eb.algo.olap.Dimension;

/**
 * convert coord into a single BigInteger.
 */
public class BigCoordy {
    private int[] cards;
    private BigInteger cart;

    public BigCoordy(Dimension[] dims) {
        cards = new int[dims.length];
        cart = BigInteger.valueOf(1L);
        for (int i = 0; i < cards.length; i++) {
            // The radix is the real member count, or the member count when the real count is zero.
            cards[i] = ((DimensionImpl) dims[i]).getRealMemberCount();
            if (cards[i] == 0) {
                cards[i] = ((DimensionImpl) dims[i]).getMemberCount();
            }
            cart = cart.multiply(BigInteger.valueOf(cards[i]));
        }
    }

    /**
     * Horner-style fold, in which the first radix is never used: with cards [3,4,5] and coords
     * [2,1,3] it yields (2*4+1)*5+3 = 48.
     */
    public BigInteger getCoord(int[] coords) {
        BigInteger l = BigInteger.valueOf(coords[0]);
        for (int i = 1; i < coords.length; i++) {
            l = l.multiply(BigInteger.valueOf(cards[i])).add(BigInteger.valueOf(coords[i]));
        }
        return l;
    }
}
