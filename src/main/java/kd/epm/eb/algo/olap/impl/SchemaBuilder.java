package kd.epm.eb.algo.olap.impl;

import kd.epm.eb.algo.olap.def.CubeDef;
import kd.epm.eb.algo.olap.def.SchemaDef;

public class SchemaBuilder {

    /**
     * A schema holding the first cube of the definition, with its measures. The dimensions are
     * built by DimensionBuilder.
     */
    public static SchemaImpl buildSchema(SchemaDef def) {
        CubeDef cubeDef = def.cubes[0];
        CubeImpl cube = new CubeImpl(cubeDef);
        cube.measures = new MemberImpl[cubeDef.measures.length];
        for (int i = 0; i < cube.measures.length; i++) {
            MemberImpl measure = new MemberImpl();
            measure.name = cubeDef.measures[i].name;
            measure.memberType = 2;
            measure.setProperty("aggregator", cubeDef.measures[i].aggregator);
            cube.measures[i] = measure;
        }
        return new SchemaImpl(cube);
    }
}
