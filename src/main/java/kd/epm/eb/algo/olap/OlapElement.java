/*
 * A named schema element with a unique name, caption, child lookup through a schema reader and
 * free-form properties.
 */
package kd.epm.eb.algo.olap;

import kd.epm.eb.algo.olap.mdx.SchemaReader;

public interface OlapElement {
    String getName();

    String getUniqueName();

    String getCaption();

    OlapElement lookupChild(SchemaReader schemaReader, String name) throws OlapException;

    Object getProperty(String name);

    void setProperty(String name, Object value);
}
