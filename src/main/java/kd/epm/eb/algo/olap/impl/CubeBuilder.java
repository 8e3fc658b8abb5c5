/*
 * Static build steps behind Engine. buildSchema optionally checks the definition, creates the
 * schema object, builds dimensions when any are defined, and then registers member scopes and
 * member expressions through a MetadataAPI over the schema. buildDatabase wraps the schema and the
 * first cube definition. buildCubeData picks a storage implementation, streams the cube's table
 * row by row, resolves each row to one member per dimension plus measure values, adds complete
 * rows, and then finishes storage and fetchers. Stats items and log lines record timings for each
 * phase.
 */
package kd.epm.eb.algo.olap.impl;

import java.sql.SQLException;
import java.util.Map;

import kd.epm.eb.algo.olap.Database;
import kd.epm.eb.algo.olap.MemberScopeBuilder;
import kd.epm.eb.algo.olap.MetadataAPI;
import kd.epm.eb.algo.olap.OlapConfig;
import kd.epm.eb.algo.olap.OlapException;
import kd.epm.eb.algo.olap.cubedata.CubeDataFactory;
import kd.epm.eb.algo.olap.cubedata.ICubeData;
import kd.epm.eb.algo.olap.dbsource.Table;
import kd.epm.eb.algo.olap.dbsource.TableManager;
import kd.epm.eb.algo.olap.def.AbstractCubeDimensionDef;
import kd.epm.eb.algo.olap.def.CubeDef;
import kd.epm.eb.algo.olap.def.DimensionMembersDef;
import kd.epm.eb.algo.olap.def.DimensionUsageDef;
import kd.epm.eb.algo.olap.def.MemberExpressionDef;
import kd.epm.eb.algo.olap.def.MemberScopeDef;
import kd.epm.eb.algo.olap.def.SchemaDef;
import kd.epm.eb.algo.olap.def.ScopedExpressionDef;

import org.apache.log4j.Logger;

/**
 * build a cube
 */
public class CubeBuilder {
    private static Logger logger = Logger.getLogger(CubeBuilder.class);

    public static TableManager getTableManager(SchemaDef def, Map params, OlapConfig config, Stats stats)
            throws OlapException, SQLException {
        // A null config is replaced by a default OlapConfig.
        return new TableManager(def, params, config == null ? new OlapConfig() : config, stats);
    }

    public static SchemaImpl buildSchema(final BuildContext buildContext, final SchemaDef def,
                                         final boolean checkSchemaDef, final Stats stats)
            throws OlapException, SQLException {
        // Engine.buildWithoutCheck passes false here, so def.check is skipped on that path.
        if (checkSchemaDef) {
            logger.info("checking schema define...");
            def.check();
        }

        logger.info("building schema object...");
        Stats.StatItem item = stats.createStatItem("build schema include:parseSchema,build dimensions,build addtional");
        final SchemaImpl schema = SchemaBuilder.buildSchema(def);
        logger.info("schema building succeeded.");

        logger.info("preparing connection & table Manager.");

        // Taken after SchemaBuilder has run, so the logged cost covers only dimension building and
        // the additional step.
        final long time = System.currentTimeMillis();

        Stats.StatItem item2 = stats.createStatItem("build dimensions");
        // With no dimension definitions, the schema keeps only what SchemaBuilder created.
        if (def.dimensions != null) {
            DimensionBuilder.build(buildContext, schema, def, stats);
        }
        item2.close();

        buildAddtional(schema);
        item.close();

        logger.info("build schema cost " + (System.currentTimeMillis() - time) + " ms.");
        return schema;
    }

    public static void buildAddtional(final SchemaImpl schema) {
        // Scopes and expressions are registered through one API instance over this schema, with
        // scopes added first.
        final MetadataAPI api = new MetadataAPIImpl(new SchemaReaderImpl(schema, null));
        buildMemberScope(api, schema);
        buildMemberExpressions(api, schema);
    }

    private static void buildMemberScope(final MetadataAPI api, final SchemaImpl schema) {
        MemberScopeDef[] defs = schema.getCube().getDef().memberScopes;
        if (defs == null) {
            return;
        }
        for (MemberScopeDef def : defs) {
            buildMemberScope(api, def);
        }
    }

    /**
     * Builds one scope per definition, adding each item as a dimension and expression pair before
     * registering the result.
     */
    private static void buildMemberScope(final MetadataAPI api, final MemberScopeDef def) {
        MemberScopeBuilder builder = api.getMemberScopeBuilder();
        builder.setName(def.getName());
        for (DimensionMembersDef item : def.getItems()) {
            builder.addExpression(item.getDimension(), item.getExpression());
        }
        api.addMemberSope(builder.build());
    }

    private static void buildMemberExpressions(final MetadataAPI api, final SchemaImpl schema) throws OlapException {
        MemberExpressionDef[] mes = schema.getCube().getDef().memberExpressions;
        if (mes == null) {
            return;
        }
        for (MemberExpressionDef me : mes) {
            buildMemberExpression(api, me);
        }
    }

    /**
     * A default expression takes precedence: when expressionDef is set, the scoped list is
     * ignored; when neither is set, nothing is registered.
     */
    private static void buildMemberExpression(final MetadataAPI api, final MemberExpressionDef me) throws OlapException {
        String uniqueName = me.getUniqueName();
        if (me.getExpressionDef() != null) {
            // default member expression
            String expression = me.getExpressionDef().getText();
            api.addDefaultMemberExpression(uniqueName, expression, me.getLeafFeature());
        } else if (me.getScopedExpressionList() != null) {
            for (ScopedExpressionDef se : me.getScopedExpressionList()) {
                api.addScopedMemberExpression(uniqueName, se.getScopeName(), se.getExpression()
                        .getText(), se.getLeafFeature());
            }
        }
    }

    public static Database buildDatabase(final BuildContext buildContext, final SchemaImpl schema,
                                         final SchemaDef def, final OlapConfig config, final Stats stats)
            throws OlapException, SQLException {
        // Only the first cube definition is used; an empty cubes array throws
        // ArrayIndexOutOfBoundsException.
        return new Database(schema, def.cubes[0], buildContext, config, stats);
    }

    public static ICubeData buildCubeData(final MetadataAPIImpl metadataApi, final BuildContext buildContext,
                                          final SchemaImpl schema, final CubeImpl cube, final CubeDef cubeDef, final OlapConfig config, final Stats stats) throws OlapException, SQLException {

        logger.info("building cube '" + cubeDef.name + "'...");

        // Storage is chosen from the cube's dimension sizes and config before any row is read.
        final ICubeData data = CubeDataFactory.createCubeData(metadataApi, cube, config, stats);

        // input
        Stats.StatItem statItem = stats.createStatItem("build cube data");
        long begin = System.currentTimeMillis();
        // The table acquired here must be closed and released, which the finally block below does.
        final Table table = buildContext.getTableManager().getTable(cubeDef.table);
        long inputCost = System.currentTimeMillis() - begin;

        final int dimCount = cube.dims.length;
        final DimensionFetch[] cdfs = new DimensionFetch[dimCount];

        // Rows later call fetch on every slot, so each cube dimension definition is expected to be
        // a DimensionUsageDef that gets a fetcher here.
        for (int i = 0; i < dimCount; i++) {
            final AbstractCubeDimensionDef cd = cubeDef.dimensions[i];
            if (cd instanceof DimensionUsageDef) {
                // Copies memberCount and mapOrderToMember from the dimension returned by name
                // lookup into the cube's dimension before its fetcher is built.
                DimensionImpl dim2 = (DimensionImpl) cube.getDimension(cube.dims[i].getName());
                cube.dims[i].memberCount = dim2.memberCount;
                cube.dims[i].mapOrderToMember = dim2.mapOrderToMember;
                final DimensionBuildResult dbr = buildContext.getDimensionResult(cd.name);
                cdfs[i] = new DimensionUsageFetch(dbr, cube.dims[i], (DimensionUsageDef) cd, buildContext.config);
            }
        }

        final int measureCount = cube.measures.length;
        final MeasureFetch[] mfs = new MeasureFetch[measureCount];
        for (int i = 0; i < measureCount; i++) {
            // Measures pair up by index with cubeDef.measures.
            mfs[i] = new MeasureFetch(cube.measures[i], cubeDef.measures[i]);
        }

        logger.info("fetching cube data...");

        int recordCount = 0;
        int errorCount = 0;

        // buffer
        final MemberImpl[] members = new MemberImpl[dimCount];
        begin = System.currentTimeMillis();
        boolean hasNext;
        long nextBegin;
        long nextCost = 0L;
        long iterateCost;
        try {
            // nextCost adds up only the time spent in table.next, and iterateCost covers the whole
            // loop.
            while (true) {
                nextBegin = System.currentTimeMillis();
                hasNext = table.next();
                nextCost += System.currentTimeMillis() - nextBegin;
                if (!hasNext) {
                    break;
                }
                recordCount++;
                // fetch dimension keys
                boolean error = false;
                for (int i = 0; i < dimCount; i++) {
                    MemberImpl member = cdfs[i].fetch(table);
                    // A row with any unresolved dimension is skipped and counted as an error: 1000
                    // rows with 3 misses report rows=1000 and errorRows=3.
                    if (member == null) {
                        error = true;
                        errorCount++;
                        break;
                    }
                    members[i] = member;
                }

                if (error) {
                    // if can't find some member, then escape this record.
                    continue;
                }

                // fetch measures
                final Object[] values = new Object[measureCount];
                // Measures are read only for rows whose dimensions all resolved.
                for (int i = 0; i < measureCount; i++) {
                    values[i] = mfs[i].fetch(table);
                }

                data.addRecord(members, values); // add members & values into cube data.
            }
            iterateCost = System.currentTimeMillis() - begin;

            begin = System.currentTimeMillis();
            // Sequence: finish adding records, then close and release the table (also when reading
            // fails), then finish every dimension fetcher, then finish building the data.
            data.finishAddRecord(stats);
        } finally {
            // Runs even when reading or finishAddRecord throws; in that case the fetchers and
            // finishBuildData below are not reached.
            table.close();
            buildContext.getTableManager().releaseTable(cubeDef.table);
        }

        // Fetchers are finished only after the table is closed and released, and before storage is
        // finalised.
        for (int i = 0; i < dimCount; i++) {
            cdfs[i].finish();
        }
        data.finishBuildData(stats);
        // Covers finishAddRecord, table close and release, fetcher finish and finishBuildData.
        long finishCost = System.currentTimeMillis() - begin;
        // build cube data complete.

        statItem.append("Cost[input,iterate(next),finish]=[").append(inputCost).append(",").append(iterateCost)
                .append("(").append(nextCost).append("),").append(finishCost).append("]").append(",rows=").append(
                        recordCount);
        // Gives a summary such as
        // "Cost[input,iterate(next),finish]=[12,340(300),55],rows=1000,errorRows=3", where the
        // error part appears only when some rows were skipped.
        if (errorCount > 0) {
            statItem.append(",errorRows=").append(errorCount);
        }
        statItem.close();

        return data;
    }

}
