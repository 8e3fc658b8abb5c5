package kd.epm.eb.algo.olap.cubedata;

import kd.epm.eb.algo.olap.mdx.CellReader;

/**
 * Cube data that answers cell reads.
 */
public interface CubeDataReader extends CellReader {
}
