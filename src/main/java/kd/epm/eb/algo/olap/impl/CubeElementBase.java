/*
 * Base for named cube elements: it gives a caption that falls back to the name, and a small map of
 * arbitrary properties.
 */
package kd.epm.eb.algo.olap.impl;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Name, caption and properties of an element of a cube.
 */
public abstract class CubeElementBase implements Serializable {
    private static final long serialVersionUID = 1L;

    protected String name;
    protected String caption;
    private final Map<String, Object> properties = new HashMap<String, Object>(4);

    public String getName() {
        return name;
    }

    public String getCaption() {
        // Falls back to the name, so the result is null only when both caption and name are null.
        return caption == null ? getName() : caption;
    }

    public Object getProperty(String name) {
        return properties.get(name);
    }

    /**
     * Putting a name again replaces its value. A stored null reads back the same as an absent
     * name.
     */
    public void setProperty(String name, Object value) {
        properties.put(name, value);
    }
}
