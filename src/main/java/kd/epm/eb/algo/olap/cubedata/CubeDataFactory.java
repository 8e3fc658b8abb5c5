/*
 * Chooses the ICubeData implementation for a cube. Checks run in a fixed order: a coordinate space
 * too large for a long selects BigCubeData, then the FOREAS flag selects NewCubeData, then
 * onlyRollupCubes selects OnlyRollupCubeData, and otherwise NewCubeData is used.
 */
package kd.epm.eb.algo.olap.cubedata;

import java.math.BigInteger;

import kd.epm.eb.algo.olap.Dimension;
import kd.epm.eb.algo.olap.OlapConfig;
import kd.epm.eb.algo.olap.OlapException;
import kd.epm.eb.algo.olap.impl.CubeImpl;
import kd.epm.eb.algo.olap.impl.DimensionImpl;
import kd.epm.eb.algo.olap.impl.MetadataAPIImpl;
import kd.epm.eb.algo.olap.impl.Stats;

public class CubeDataFactory {

    public static ICubeData createCubeData(MetadataAPIImpl metadataApi, CubeImpl cube, OlapConfig config, Stats stats)
            throws OlapException {
        if (hasUseBigCube(cube)) {
            return new BigCubeData(metadataApi, cube, config, stats);
        }

        if (config.FOREAS) {
            return new NewCubeData(metadataApi, cube, config, stats);
        }

        if (config.onlyRollupCubes) {
            return new OnlyRollupCubeData(metadataApi, cube, config);
        }

        return new NewCubeData(metadataApi, cube, config, stats);
    }

    private static final BigInteger MAX_LONG_VALUE = BigInteger.valueOf(Long.MAX_VALUE);

    /**
     * Multiplies max(real count, member count) + 1 over all dimensions in BigInteger and reports
     * true once the product reaches Long.MAX_VALUE; for example, three dimensions of 2,000,000
     * members give about 8.0e18 and stay below it.
     */
    private static boolean hasUseBigCube(CubeImpl cube) {
        if (cube == null || cube.getDimensions() == null || cube.getDimensions().length == 0) {
            return false;
        }
        BigInteger size = BigInteger.ZERO;
        for (Dimension dimension : cube.getDimensions()) {
            BigInteger maxValue = BigInteger.valueOf(
                    Math.max(((DimensionImpl) dimension).getRealMemberCount(), ((DimensionImpl) dimension).getMemberCount())
                            + 1);
            // size starts at zero, so the first factor replaces it; every factor is at least 1 for
            // non-negative counts, so later factors multiply.
            if (size.compareTo(BigInteger.ZERO) == 0) {
                size = maxValue;
            } else {
                size = size.multiply(maxValue);
            }
        }
        return size.compareTo(MAX_LONG_VALUE) >= 0;
    }
}
