/*
 * Builds a cube's data in the constructor and keeps it with the evaluation context over it, from
 * which evaluators and the raw cube data are handed out.
 */
package kd.epm.eb.algo.olap;

import java.sql.SQLException;

import kd.epm.eb.algo.olap.cubedata.ICubeData;
import kd.epm.eb.algo.olap.def.CubeDef;
import kd.epm.eb.algo.olap.impl.BuildContext;
import kd.epm.eb.algo.olap.impl.CubeBuilder;
import kd.epm.eb.algo.olap.impl.CubeEvaluateContext;
import kd.epm.eb.algo.olap.impl.MetadataAPIImpl;
import kd.epm.eb.algo.olap.impl.SchemaImpl;
import kd.epm.eb.algo.olap.impl.SchemaReaderImpl;
import kd.epm.eb.algo.olap.impl.Stats;
import kd.epm.eb.algo.olap.mdx.Evaluator;

/**
 * A built cube: its data and the context its cells are evaluated in.
 */
public class Database {
    private final ICubeData cubeData;
    private final CubeEvaluateContext context;

    public Database(SchemaImpl schema, CubeDef cubeDef, BuildContext buildContext, OlapConfig config, Stats stats)
            throws OlapException, SQLException {
        SchemaReaderImpl schemaReader = new SchemaReaderImpl(schema, null);
        MetadataAPIImpl metadataApi = new MetadataAPIImpl(schemaReader);
        try {
            // The data is built first, since the evaluate context is made over it and afterBuild
            // then receives that context.
            cubeData = CubeBuilder.buildCubeData(metadataApi, buildContext, schema, schema.getCube(), cubeDef, config, stats);
            context = new CubeEvaluateContext(schemaReader, cubeData, config);
            // Runs with no MDX query and no link members.
            cubeData.afterBuild(context, metadataApi, null, null);
        } finally {
            // Runs on success and on failure alike, so the table manager is closed either way.
            buildContext.getTableManager().close();
        }
    }

    /**
     * An evaluator at the first root of each dimension; push a tuple to read another cell.
     */
    public Evaluator createEvaluator() {
        return context.createEvaluator();
    }

    public ICubeData getCubeData() {
        return cubeData;
    }
}
