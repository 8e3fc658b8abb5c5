package kd.epm.eb.algo.olap.config;

import java.util.Properties;

/**
 * The English resource table.
 */
public class Config_EN extends Properties {
    private static final long serialVersionUID = 1L;
}
