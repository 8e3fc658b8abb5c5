package kd.epm.eb.algo.olap.cubedata;

import kd.epm.eb.algo.olap.Cube;
import kd.epm.eb.algo.olap.OlapConfig;
import kd.epm.eb.algo.olap.OlapException;
import kd.epm.eb.algo.olap.impl.MetadataAPIImpl;
import kd.epm.eb.algo.olap.impl.Stats;

/**
 * The cube data of every cube below the big-cube size: the same as BigCubeData.
 */
public class NewCubeData extends BigCubeData {

    public NewCubeData(MetadataAPIImpl metadataApi, Cube cube, OlapConfig config, Stats stats) throws OlapException {
        super(metadataApi, cube, config, stats);
    }
}
